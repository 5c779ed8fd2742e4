/*
 * Wraps the raw JSON map of an upload's progress and reads typed values out of it by key. When a
 * key is missing or holds another type, each reader falls back to a fixed default instead of
 * throwing.
 */
package com.solbera.model.domain;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SegmentedUploadInfo extends HashMap<String,Object> {
	
	private static final long serialVersionUID = 1L;
	
	private static Logger logger = LoggerFactory.getLogger(SegmentedUploadInfo.class);
	
	/**
	 * Returns true unless "uploadstarted" holds a Boolean false, so an empty map counts as
	 * started.
	 */
	public boolean isUploadStarted() {
		if (this.size() > 0 && this.containsKey("uploadstarted")) {
			Object o = this.get("uploadstarted");
			if (o instanceof Boolean) {
				return ((Boolean)o).booleanValue();
			}
		}
		return true;
	}
	
	/**
	 * Returns false unless "uploadfinished" holds a Boolean true.
	 */
	public boolean isUploadFinished() {
		if (this.size() > 0 && this.containsKey("uploadfinished")) {
			Object o = this.get("uploadfinished");
			if (o instanceof Boolean) {
				return ((Boolean)o).booleanValue();
			}
		}
		return false;
	}
	
	/**
	 * Reads only an Integer value; any other type, a Long for instance, gives 0.
	 */
	public long getTotalBytes() {
		if (this.size() > 0 && this.containsKey("totalbytes")) {
			Object o = this.get("totalbytes");
			if (o instanceof Integer) {
				return Long.valueOf(((Integer)o).longValue());
			}
		}
		return 0;
	}
	
	/**
	 * Looks up a segment by its number as text. For key "2" holding {"start":0,"end":99}, it
	 * returns index 2, start 0 and end 99. A non-numeric key or a missing "start" or "end" throws
	 * inside the try, and the method logs the error and returns null.
	 */
	@SuppressWarnings("unchecked")
	public Segment getSegment(String segNum) {
		if (this.size() > 0 && this.containsKey(segNum)) {
			Object o = this.get(segNum);
			if (o instanceof Map) {
				try {
					Map<String,Object> sgMap = (Map<String,Object>) o;
					if (null != sgMap) {
						Segment segment = new Segment();
						segment.setIndex(Integer.parseInt(segNum));
						segment.setStartOffset(Long.valueOf(sgMap.get("start").toString()));
						segment.setEndOffset(Long.valueOf(sgMap.get("end").toString()));
						return segment;
					}
				} catch (Exception e) {
					logger.error("JSON error deserializing segment info: " + e.getMessage(), e);
				}
			}
		}
		return null;
	}
}
