/*
 * Preview is a Frame subtype that adds no fields of its own. Its constructors pass straight
 * through to Frame, and toString labels Frame's values under the name Preview.
 */
package com.solbera.model.domain;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Preview extends Frame {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * A no-argument constructor for Jackson, which ignores unknown JSON keys here as well.
	 */
	public Preview() {
	}
	
	public Preview(String klipId, int index, String path) {
		super(klipId, index, path);
	}

	public Preview(String klipId, int index) {
		super(klipId, index);
	}

	@Override
	public String toString() {
		return "Preview [getIndex=" + getIndex() + ", getKlipId=" + getKlipId() + ", getPath=" + getPath() + "]";
	}
	
}
