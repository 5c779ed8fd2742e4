package com.solbera.view.utils;

import android.util.Patterns;

import java.util.Locale;

/**
 * E-mail address checks. The webmail domains are the ones WebmailConnectActivity can connect.
 */
public final class EmailUtils {

	private static final String[] WEBMAIL_DOMAIN_KEYS = { "gmail", "yahoo", "ymail", "rocketmail", "aol", "aim", "hotmail", "live" };

	private EmailUtils() {
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * True when the domain contains one of the keys WebmailConnectActivity.detectProviderType
	 * matches.
	 */
	public static boolean isWebmailAddress(String email) {
		if (!isEmailValid(email)) {
			return false;
		}
		String domain = getDomainFromEmailAddress(email);
		for (String key : WEBMAIL_DOMAIN_KEYS) {
			if (domain.contains(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The lower-cased part after the last '@'; "" (never null) when there is none.
	 */
	public static String getDomainFromEmailAddress(String email) {
		if (email == null) {
			return "";
		}
		int at = email.lastIndexOf('@');
		return at < 0 ? "" : email.substring(at + 1).trim().toLowerCase(Locale.US);
	}
}
