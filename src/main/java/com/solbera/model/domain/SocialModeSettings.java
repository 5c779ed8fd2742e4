/*
 * Holds social-sharing settings bound from the JSON keys "displayorder", "login" and "status". It
 * also turns the status map into a comma-separated list of the enabled names.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Settings class for social mode.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SocialModeSettings implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private ArrayList<String> displayOrder;
	private boolean login;
	private HashMap<String,Boolean> status;
	
	public ArrayList<String> getDisplayOrder() { return this.displayOrder; }
	@JsonProperty("displayorder")
	public void setDisplayOrder(ArrayList<String> displayorder) { this.displayOrder = displayorder; }
	
	public boolean getLogin() { return this.login; }
	@JsonProperty("login")
	public void setLogin(boolean login) { this.login = login; }
	
	public HashMap<String,Boolean> getStatus() { return this.status; }
	@JsonProperty("status")
	public void setStatus(HashMap<String,Boolean> status) { this.status = status; }
	
	/**
	 * Joins the keys whose status value is true, putting a comma before every name but the first.
	 * {"a":true,"b":false,"c":true} gives "a,c" or "c,a", because the order follows HashMap
	 * iteration, not displayOrder. An empty or all-false map gives "". Status must be set, since a
	 * null map or a null value throws NullPointerException.
	 */
	public String getEnabledActions() {
		String socialMediaShare = "";
		for (String name:status.keySet()) {
			if (status.get(name)) {
				if (socialMediaShare.length() > 0)
					socialMediaShare += ",";
				socialMediaShare += name;
			}
		}
		return socialMediaShare;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("SocialModeSettings{ displayOrder = ");
		sb.append(this.displayOrder).append(", login = ").append(this.login).append(", status = ").append(this.status).append('}');
		return sb.toString();
	}

}
