/*
 * Empty Serializable type; because unknown keys are ignored, any JSON object binds to it without
 * error.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Tag class.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Tag implements Serializable {
	
	private static final long serialVersionUID = 1L;

	
}
