package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The suggestion categories offered to the caller.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Suggestions implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Suggestion> suggestions;

	public Suggestions() {

	}

	public List<Suggestion> getSuggestions() {
		// Null when the JSON has no "suggestions" key.
		return suggestions;
	}

	public void setSuggestions(List<Suggestion> suggestions) {
		this.suggestions = suggestions;
	}

	@Override
	public String toString() {
		return "Suggestions{ suggestions = " + suggestions + '}';
	}
}
