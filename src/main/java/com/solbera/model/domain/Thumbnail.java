/*
 * A Frame that sorts by index. Its constructors pass straight to Frame, and toString shows the
 * index, klip id and path.
 */
package com.solbera.model.domain;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Class representing a thumbnail.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Thumbnail extends com.solbera.model.domain.Frame implements Comparable<Thumbnail> {
	
	private static final long serialVersionUID = 1L;
	
	public Thumbnail() { super(); }
	
	public Thumbnail(String id, int index, String path) {
		super(id, index, path);
	}
	
	public Thumbnail(String id, int index) {
		super(id, index);
	}

	@Override
	public int compareTo(Thumbnail otherThumbnail) {
		// Subtracts the indexes, so index 3 against 5 gives -2 and sorting puts lower indexes
		// first.
		return this.getIndex() - otherThumbnail.getIndex(); 
	}

	@Override
	public String toString() {
		return "Thumbnail [getIndex=" + getIndex() + ", getKlipId=" + getKlipId()
				+ ", getPath=" + getPath() + "]";
	}
	
	
}
