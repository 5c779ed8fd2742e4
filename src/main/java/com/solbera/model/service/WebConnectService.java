/*
 * Declares webmail access: fetch by provider and credentials, per-provider status, request URLs,
 * and disabling the webmail user.
 */
package com.solbera.model.service;

public interface WebConnectService {

	public boolean fetchWebmailByOpenInviter(String provider, String emailId,
			String emailPwd);

	public String getGmailRequestUrl();

	public String getWebmailStatus(String provider);

	public boolean disableWebmailUser();
	
	public String getYahooRequestUrl();

}
