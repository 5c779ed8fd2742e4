/*
 * Describes one byte range of a segmented upload as an index plus start and end offsets read from
 * the JSON keys "start" and "end". SegmentedUploadInfo.getSegment builds these from its map
 * entries.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Segment implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Defaults to 1, and getSegment overwrites it with the parsed map key.
	 */
	private int index = 1;
	private long startOffset = 0;
	private long endOffset = 0;
	
	public int getIndex() { return this.index; }
	public void setIndex(int index) { this.index = index; }
	
	public long getStartOffset() { return this.startOffset; }
	@JsonProperty("start")
	public void setStartOffset(long index) { this.startOffset = index; }
	
	public long getEndOffset() { return this.endOffset; }
	@JsonProperty("end")
	public void setEndOffset(long index) { this.endOffset = index; }
}
