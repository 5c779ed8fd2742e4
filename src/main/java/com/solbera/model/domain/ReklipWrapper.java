package com.solbera.model.domain;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This is a wrapper class around {@link Klip} returned by operations which return a 
 * reklip of another klip.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ReklipWrapper extends com.solbera.model.domain.Klip {
	
	/**
	 * This class is itself a Klip and also holds a second Klip read from the "klip" key. The two
	 * are separate objects.
	 */
	private static final long serialVersionUID = 1L;
	
	private Klip klip;
	private String reklipComment;
	
	/**
	 * Stays null unless the JSON carries a "reklip" object.
	 */
	private Reklip reklip;
	
	public Klip getKlip() { return this.klip; }
	@JsonProperty("klip")
	public void setKlip(Klip klip) { this.klip = klip; }
	
	public String getReklipComment() { return this.reklipComment; }
	@JsonProperty("reklipcomment")
	public void setReklipComment(String cmt) { this.reklipComment = cmt; }
	
	public Reklip getReklip() { return this.reklip; }
	@JsonProperty("reklip")
	public void setReklip(Reklip reklip) { this.reklip = reklip; }
	
}
