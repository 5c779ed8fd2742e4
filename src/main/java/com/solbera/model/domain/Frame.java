/*
 * Identifies one frame of a klip by klip id and index, with an optional path. The no-argument
 * constructor lets Jackson build it, and unknown keys are ignored.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Frame implements Serializable {
	private static final long serialVersionUID = 1L;

	private String klipId;
	private int index;
	private String path;
	
	public Frame() {
		
	}
	/**
	 * The url argument is stored as path.
	 */
	public Frame(String klipId, int index, String url) {
		this.klipId = klipId;
		this.index = index;
		this.path = url;
	}
	/**
	 * Leaves path null until setPath is called.
	 */
	public Frame(String klipId, int index) {
		this.klipId = klipId;
		this.index = index;
	}
	
	public String getKlipId() {
		return klipId;
	}
	public void setKlipId(String klipId) {
		this.klipId = klipId;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	
	
}
