package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A suggestion category: its type ("users", "tags" or "klips"), the title that names it in the
 * suggest* calls, and the title shown to the user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Suggestion implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;

	private String title;

	private String localizedTitle;

	public Suggestion() {

	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocalizedTitle() {
		return localizedTitle;
	}

	@JsonProperty("localizedtitle")
	public void setLocalizedTitle(String localizedTitle) {
		this.localizedTitle = localizedTitle;
	}

	@Override
	public String toString() {
		return "Suggestion{ type = " + type + ", title = " + title + ", localizedTitle = " + localizedTitle + '}';
	}
}
