/*
 * Holds one address-book contact and converts contacts to and from JSON text. The list form of
 * jsonFormat builds an envelope tagged with source addressbook. It calls the single-contact form
 * for each contact that has a first name and at least one email. fromJson parses one flat object
 * back into a Contact, reading only the name, birthday, origin identifier and email fields. Output
 * is built by hand, with every string value passed through Friend.escapeJson.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private long serializationId;
	private String firstName;
	private String lastName;
	private String originIdentifier;
	private String lookupKey;
	private int version;
	
	private String id;
	private String birthday;
	private ArrayList<String> emails;
	private ArrayList<String> phoneNumbers;
	private ArrayList<String> socialIds;
	
	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String id) {
		this.lookupKey = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getOriginIdentifier() {
		return originIdentifier;
	}

	public void setOriginIdentifier(String originIdentifier) {
		this.originIdentifier = originIdentifier;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public ArrayList<String> getEmails() {
		return emails;
	}

	public void setEmails(ArrayList<String> emails) {
		this.emails = emails;
	}

	public ArrayList<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public ArrayList<String> getSocialIds() {
		return socialIds;
	}

	public void setSocialIds(ArrayList<String> socialIds) {
		this.socialIds = socialIds;
	}
	
	public String getId(){
		return id;
	}
	
	public void setId(String id){
		this.id = id;
	}
	
	/**
	 * Returns the empty string for a null or empty list. A non-empty list whose contacts are all
	 * filtered out still yields the full envelope with an empty friends array. Example: contact A
	 * with a first name and one email, and contact B with no emails, give {"source":
	 * "addressbook", "completed": true, "friends": [{...A...}]}.
	 */
	public static String jsonFormat(final ArrayList<Contact> contacts) {
		String json = "";
	
		if (contacts != null && contacts.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("{\"source\": \"addressbook\", ");
			sb.append("\"completed\": true, ");
			sb.append("\"friends\": [");
			
	
			// first suppresses the comma before the first kept contact, so skipped contacts never
			// leave a stray separator.
			boolean first = true;
			for (final Contact contact : contacts) {
				if (null != contact.getFirstName()
						&& contact.getFirstName().length() != 0
						&& contact.getEmails() != null
						&& contact.getEmails().size() != 0) {
					
					if (!first) {
						sb.append(",");		
					}
					
					sb.append("{");
					// The single-contact form returns its fields without braces, so the braces are
					// added here.
					sb.append(jsonFormat(contact));
					sb.append("}");
					
					first = false;
				}
			}
			sb.append("]}");
			json = sb.toString();
		}
	
		return json;
	}
	
	
	/**
	 * Returns the contact's fields as a comma-separated fragment without braces, for the caller to
	 * wrap. The caller must ensure getEmails() is non-null, because the loop below iterates it
	 * directly.
	 */
	public static String jsonFormat(final Contact contact) {
	
		StringBuilder tmp = new StringBuilder();
	
		tmp.append("\"firstname\" : \"").append(Friend.escapeJson(contact.getFirstName())).append("\",");
		tmp.append("\"lastname\" : \"").append(Friend.escapeJson(contact.getLastName())).append("\",");
		// Birthday is written only when it is longer than one character; otherwise the key is left
		// out entirely.
		if (null != contact.getBirthday()  && contact.getBirthday().length() > 1) {
			tmp.append("\"birthday\" : \"").append(Friend.escapeJson(contact.getBirthday())).append("\",");
		}
		// The value written under originidentifier is the lookup key, while fromJson stores that
		// same key into originIdentifier.
		tmp.append("\"originidentifier\" : \"").append(Friend.escapeJson(contact.getLookupKey())).append("\",");
		tmp.append("\"emails\" : [");
		boolean first = true;
		for (final String email : contact.getEmails()) {
			if (!first) {
				tmp.append(",");
			}
			tmp.append("\"").append(Friend.escapeJson(email)).append("\"");
			first = false;
		}
		tmp.append("]");
	
		return tmp.toString();
	}
	
	/**
	 * Keys that are absent leave their fields null. Lookup key, id, phone numbers and social ids
	 * are never read here. getJSONArray throws JSONException when emails is present but is not an
	 * array.
	 */
	public static Contact fromJson(String json) throws JSONException {
		final Contact contact = new Contact();
		final JSONObject jsonMeta = new JSONObject(json);
	
		if (jsonMeta.has("firstname")) {
			contact.setFirstName(jsonMeta.optString("firstname"));
		}
		if (jsonMeta.has("lastname")) {
			contact.setLastName(jsonMeta.optString("lastname"));
		}
		if (jsonMeta.has("birthday")) {
			contact.setBirthday(jsonMeta.optString("birthday"));
		}
		if (jsonMeta.has("originidentifier")) {
			contact.setOriginIdentifier(jsonMeta.optString("originidentifier"));
		}
	
		if (jsonMeta.has("emails")) {
			final JSONArray jEmails = jsonMeta.getJSONArray("emails");
			final ArrayList<String> emails = new ArrayList<String>();
			for (int i = 0; i < jEmails.length(); i++) {
				emails.add(jEmails.getString(i));
			}
			contact.setEmails(emails);
		}
	
		return contact;
	}
	
	
	public long getSerializationId() {
		return serializationId;
	}
	
	
	public void setSerializationId(long identifier) {
		this.serializationId = identifier;
	}


	public int getVersion() {
		return version;
	}


	public void setVersion(int version) {
		this.version = version;
	}
	
}
