/*
 * Holds one linked account's type, username, authorization key, expiry, extra data and active
 * flag, and passes it between Android components as a Parcelable. The account key is derived
 * lazily from the type and username unless it is set explicitly. Changing the username drops the
 * key so that it is derived again. writeToParcel and the private Parcel constructor must handle
 * the same fields in the same order.
 */
package com.solbera.model.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.solbera.utils.StringUtils;

public class KlipAccount implements Parcelable {

	private int accountType;
	private String username = "";
	private String authorizationKey = "";
	private long expires = 0;
	private String extra = "";
	private boolean isActive = false;
	private String accountKey;
	private String socialId = "";

	public KlipAccount(int accountType) {
		super();
		this.accountType = accountType;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; the active flag arrives as
	 * an int, where 1 means true.
	 */
	private KlipAccount(Parcel in) {
		this.accountKey = in.readString();
		this.accountType = in.readInt();
		this.username = in.readString();
		this.authorizationKey = in.readString();
		this.expires = in.readLong();
		this.extra = in.readString();
		this.socialId = in.readString();
		this.isActive = in.readInt() == 1;
	}

	public int getAccountType() {
		return accountType;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ \"KlipAccount\" : { ");
		// Reads the raw field rather than getAccountKey, so a key not yet derived prints as null.
		sb.append("\"accountKey\" : ").append("\"").append(this.accountKey).append("\", ");
		sb.append("\"accountType\" : ").append("\"").append(this.accountType).append("\", ");
		sb.append("\"username\" : ").append("\"").append(this.username).append("\", ");
		sb.append("\"authorizationKey\" : ").append("\"").append(this.getAuthorizationKey()).append("\", ");
		sb.append("\"expires\" : ").append(this.expires);
		sb.append(" , ").append("\"extra\" : ").append("\"").append(this.extra).append("\"");
		sb.append(", ").append("isActive : ").append(this.isActive);
		sb.append(" , socialid : ").append("\"").append(this.socialId).append("\"");
		sb.append("}}");
		return sb.toString();
	}

	/**
	 * Will return an _md5hash of the account type and username if we don't have
	 * one set.
	 * 
	 * @return the key
	 */
	public String getAccountKey() {
		if (accountKey == null) {
			// The type is written as decimal digits directly followed by the username. Example:
			// type 2 and username "u" hash the text "2u", and a null username is formatted as the
			// text "null". The result is cached until setUsername or setAccountKey changes it.
			accountKey = StringUtils.md5Hash(String.format("%d%s", accountType, username));
		}
		return accountKey;
	}

	/**
	 * @param accountKey
	 *            the key to set
	 */
	public void setAccountKey(String accountKey) {
		this.accountKey = accountKey;
	}

	/**
	 * @return the socialId
	 */
	public String getSocialId() {
		return socialId;
	}

	/**
	 * @param socialId
	 *            the socialId to set
	 */
	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		// Cleared so the next getAccountKey call hashes the new username; this also discards any
		// key set through setAccountKey.
		this.accountKey = null;
	}

	public String getAuthorizationKey() {
		return authorizationKey;
	}

	public void setAuthorizationKey(String authorizationKey) {
		this.authorizationKey = authorizationKey;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Writes the raw field, so a key not yet derived travels as null and is derived on the
		// receiving side when it is first asked for.
		out.writeString(this.accountKey);
		out.writeInt(this.accountType);
		out.writeString(this.username);
		out.writeString(this.authorizationKey);
		out.writeLong(this.expires);
		out.writeString(this.extra);
		out.writeString(this.socialId);
		out.writeInt(this.isActive ? 1 : 0);
	}

	/**
	 * Android's Parcelable contract requires this field to rebuild single instances and arrays
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<KlipAccount> CREATOR = new Parcelable.Creator<KlipAccount>() {
		@Override
		public KlipAccount createFromParcel(Parcel in) {
			return new KlipAccount(in);
		}

		@Override
		public KlipAccount[] newArray(int size) {
			return new KlipAccount[size];
		}
	};
}
