package com.solbera.model.service;

import com.solbera.model.domain.SuggestedKlips;
import com.solbera.model.domain.SuggestedTags;
import com.solbera.model.domain.SuggestedUsers;
import com.solbera.model.domain.Suggestions;

public interface SuggestionsService {
	/**
	 * Get suggested followees for the user, limitted to number of users (count)
	 * @param query the query
	 * @param start the start index for pagination
	 * @param count the number of users to ask for
	 * @return
	 */
	public abstract SuggestedUsers getSuggestedFollowees(String query, int start, int count);
	public abstract SuggestedTags getSuggestedTags(String query, int start, int count);
	public abstract SuggestedKlips getSuggestedKlips(String query, int start, int count);
	public abstract Suggestions getSuggestions();
	
	public static enum SuggestedType {
		USERS("users"), TAGS("tags"), KLIPS("klips");
		
		private String code;
		
		private SuggestedType(String code) {
			this.code = code;
		}
		
		public String getCode() {
			return code;
		}
		
		/**
		 * Returns null for an unknown or null code rather than throwing, so callers must check the
		 * result. Matching is exact and case-sensitive, so "Users" gives null.
		 */
		public static SuggestedType fromCode(String code) {
			for (SuggestedType type : values()) {
				if (type.getCode().equals(code)) {
					return type;
				}
			}
			return null;
		}
	}
}
