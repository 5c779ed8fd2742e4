/*
 * Picks which linked account to use for Facebook or Twitter sharing, preferring accounts of the
 * dedicated sharing type and falling back to that network's login account type, and lists the
 * accounts that are not sharing-only. All lookups go through the passed AccountManagerService; the
 * class holds no state and cannot be instantiated.
 */
package com.solbera.utils;

import com.solbera.model.domain.KlipAccount;
import com.solbera.model.service.AccountManagerService;

import java.util.ArrayList;
import java.util.List;

public class SocialChannelUtils {

	public enum SocialAction {
	    FOLLOW, COMMENT, UPLOAD, LIKE, WATCH, SHARE, SEND, INVITE
	}
	
	private SocialChannelUtils() {}
	
	/**
	 * Returns the active sharing-type account if there is one, otherwise the active Facebook login
	 * account, or null when neither exists.
	 */
	public static KlipAccount getFacebookAccountForSharing(AccountManagerService accountManager) {
		KlipAccount fbAccount = accountManager.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_FACEBOOK_SHARING);
		if (fbAccount == null) {
			fbAccount = accountManager.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_FACEBOOK);
		}
        return fbAccount;
	}
	
	/**
	 * Matches on the exact social id; sharing-type accounts are searched first, so if the same id
	 * exists under both types the sharing one is returned. Returns null when no account matches.
	 */
	public static KlipAccount getFacebookAccountForSharing(AccountManagerService accountManager, String facebookId) {
		List<KlipAccount> accounts = accountManager.getAccounts(AccountManagerService.ACCOUNT_TYPE_FACEBOOK_SHARING);
		for (KlipAccount account : accounts) {
			if (account.getSocialId().equals(facebookId)) {
				return account;
			}
		}
		accounts = accountManager.getAccounts(AccountManagerService.ACCOUNT_TYPE_FACEBOOK);
		for (KlipAccount account : accounts) {
			if (account.getSocialId().equals(facebookId)) {
				return account;
			}
		}
		return null;
	}
	
	/**
	 * Same fallback order as the Facebook version: sharing type first, then the Twitter login
	 * type.
	 */
	public static KlipAccount getTwitterAccountForSharing(AccountManagerService accountManager) {
		KlipAccount twAccount = accountManager.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_TWITTER_SHARING);
		if (twAccount == null) {
			twAccount = accountManager.getActiveAccount(AccountManagerService.ACCOUNT_TYPE_TWITTER);
		}
		return twAccount;
	}
	
	public static KlipAccount getTwitterAccountForSharing(AccountManagerService accountManager, String twitterId) {
		List<KlipAccount> accounts = accountManager.getAccounts(AccountManagerService.ACCOUNT_TYPE_TWITTER_SHARING);
		for (KlipAccount account : accounts) {
			if (account.getSocialId().equals(twitterId)) {
				return account;
			}
		}
		accounts = accountManager.getAccounts(AccountManagerService.ACCOUNT_TYPE_TWITTER);
		for (KlipAccount account : accounts) {
			if (account.getSocialId().equals(twitterId)) {
				return account;
			}
		}
		return null;
	}
	
	/**
	 * Keeps every account whose type is neither of the two sharing types, in the manager's order;
	 * returns an empty list when the manager has none.
	 */
	public static List<KlipAccount> getLoginAccounts(AccountManagerService accountManager) {
		ArrayList<KlipAccount> loginAccounts = new ArrayList<KlipAccount>();
		List<KlipAccount> allAccounts = accountManager.getAccounts();
		for (KlipAccount account : allAccounts) {
			if (account.getAccountType() != AccountManagerService.ACCOUNT_TYPE_FACEBOOK_SHARING
				&& account.getAccountType() != AccountManagerService.ACCOUNT_TYPE_TWITTER_SHARING) {
				loginAccounts.add(account);
			}
		}
		return loginAccounts;
	}
}
