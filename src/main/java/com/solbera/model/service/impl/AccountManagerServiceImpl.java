package com.solbera.model.service.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.service.AccountManagerService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton, so every holder shares one list of accounts. The getters hand out the live
 * KlipAccount objects: callers change them and then call writeAccountDefinitions(). The list is
 * kept as a JSON array under the key "accounts" of the private
 * "klip-AccountManagerServiceImpl.preferences" file, and read from there on first use.
 */
@Singleton
public class AccountManagerServiceImpl implements AccountManagerService {

	private static final String PREFERENCES_NAME = "klip-AccountManagerServiceImpl.preferences";
	private static final String ACCOUNTS = "accounts";

	private static final String ACCOUNT_TYPE = "accountType";
	private static final String ACCOUNT_KEY = "accountKey";
	private static final String USERNAME = "username";
	private static final String AUTHORIZATION_KEY = "authorizationKey";
	private static final String EXPIRES = "expires";
	private static final String EXTRA = "extra";
	private static final String ACTIVE = "active";
	private static final String SOCIAL_ID = "socialId";

	private static Logger logger = LoggerFactory.getLogger(AccountManagerServiceImpl.class);

	private final List<KlipAccount> accounts = new ArrayList<KlipAccount>();
	private boolean loaded = false;
	private Context context;

	@Inject
	public void setContext(Context context) {
		this.context = context;
	}

	private SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private void ensureLoaded() {
		if (!loaded) {
			readAccountDefinitions();
		}
	}

	/**
	 * Replaces the in-memory list with the stored one. An unreadable store leaves the list empty.
	 */
	@Override
	public synchronized boolean readAccountDefinitions() {
		loaded = true;
		accounts.clear();
		String stored = getSharedPreferences().getString(ACCOUNTS, null);
		if (stored == null) {
			return true;
		}
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				KlipAccount account = new KlipAccount(json.getInt(ACCOUNT_TYPE));
				account.setUsername(json.optString(USERNAME, ""));
				account.setAuthorizationKey(json.optString(AUTHORIZATION_KEY, ""));
				account.setExpires(json.optLong(EXPIRES, 0));
				account.setExtra(json.optString(EXTRA, ""));
				account.setActive(json.optBoolean(ACTIVE, false));
				account.setSocialId(json.optString(SOCIAL_ID, ""));
				// Set after the username, which would clear it.
				if (json.has(ACCOUNT_KEY)) {
					account.setAccountKey(json.getString(ACCOUNT_KEY));
				}
				accounts.add(account);
			}
			return true;
		} catch (JSONException e) {
			logger.error("Could not read the stored account definitions", e);
			accounts.clear();
			return false;
		}
	}

	@Override
	public synchronized boolean writeAccountDefinitions() {
		ensureLoaded();
		try {
			JSONArray array = new JSONArray();
			for (KlipAccount account : accounts) {
				JSONObject json = new JSONObject();
				json.put(ACCOUNT_TYPE, account.getAccountType());
				json.put(ACCOUNT_KEY, account.getAccountKey());
				json.put(USERNAME, account.getUsername());
				json.put(AUTHORIZATION_KEY, account.getAuthorizationKey());
				json.put(EXPIRES, account.getExpires());
				json.put(EXTRA, account.getExtra());
				json.put(ACTIVE, account.isActive());
				json.put(SOCIAL_ID, account.getSocialId());
				array.put(json);
			}
			return getSharedPreferences().edit().putString(ACCOUNTS, array.toString()).commit();
		} catch (JSONException e) {
			logger.error("Could not write the account definitions", e);
			return false;
		}
	}

	@Override
	public synchronized List<KlipAccount> getAccounts() {
		ensureLoaded();
		return new ArrayList<KlipAccount>(accounts);
	}

	@Override
	public synchronized List<KlipAccount> getAccounts(int accountType) {
		ensureLoaded();
		List<KlipAccount> result = new ArrayList<KlipAccount>();
		for (KlipAccount account : accounts) {
			if (account.getAccountType() == accountType) {
				result.add(account);
			}
		}
		return result;
	}

	/**
	 * The first active account of the type, or null.
	 */
	@Override
	public synchronized KlipAccount getActiveAccount(int accountType) {
		ensureLoaded();
		for (KlipAccount account : accounts) {
			if (account.getAccountType() == accountType && account.isActive()) {
				return account;
			}
		}
		return null;
	}

	/**
	 * Only added in memory; writeAccountDefinitions() stores it.
	 */
	@Override
	public synchronized void addAccount(KlipAccount account) {
		ensureLoaded();
		if (account != null && !accounts.contains(account)) {
			accounts.add(account);
		}
	}

	/**
	 * A new account of the type; it is not added.
	 */
	@Override
	public KlipAccount createAccount(int accountType) {
		return new KlipAccount(accountType);
	}

	/**
	 * Removes the account and stores the list. False when it was not in the list.
	 */
	@Override
	public synchronized boolean deleteAccount(KlipAccount account) {
		ensureLoaded();
		if (accounts.remove(account)) {
			return writeAccountDefinitions();
		}
		return false;
	}

	/**
	 * Removes every account whose getAccountKey() equals accountId and stores the list.
	 */
	@Override
	public synchronized boolean deleteAccount(String accountId) {
		ensureLoaded();
		List<KlipAccount> matching = new ArrayList<KlipAccount>();
		for (KlipAccount account : accounts) {
			if (account.getAccountKey().equals(accountId)) {
				matching.add(account);
			}
		}
		if (matching.isEmpty()) {
			return false;
		}
		accounts.removeAll(matching);
		return writeAccountDefinitions();
	}
}
