/*
 * Holds a photo's uid, size and path. Fields without annotations bind to JSON by bean property
 * name, and unknown keys are ignored.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Photo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;
    private PhotoSize size;
    private String path; 

    /**
     * A no-argument constructor lets Jackson instantiate the object before calling the setters.
     */
    public Photo() {
	}
    
	/**
	 * path is left null with this constructor.
	 */
	public Photo(String uid, PhotoSize photoSize) {
		this.uid = uid;
		this.size = photoSize;
	}

	public Photo(String uid, PhotoSize photoSize, String path) {
		this.uid = uid;
		this.size = photoSize;
		this.path = path;
	}

	public PhotoSize getSize() {
		return size;
	}

	public void setSize(PhotoSize size) {
		this.size = size;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		// Produces output such as "Photo{ uid = a, size = …, path = null}".
		final StringBuilder sb = new StringBuilder("Photo{");
		sb.append(" uid = ").append(uid);
		sb.append(", size = ").append(size);
		sb.append(", path = ").append(path);
		sb.append('}');
		return sb.toString();
	}
}
