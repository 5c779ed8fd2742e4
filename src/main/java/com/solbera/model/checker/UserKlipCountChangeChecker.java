/*
 * Reports a change only when both users are non-null and their owned klip counts differ. A null on
 * either side yields false, so a missing user never counts as changed.
 */
package com.solbera.model.checker;

import com.google.inject.Singleton;
import com.solbera.model.domain.User;

@Singleton
public class UserKlipCountChangeChecker implements UserInfoChangeChecker {
	public boolean userInfoChanged(User newUserInfo, User currentUserInfo) {
		return newUserInfo != null && currentUserInfo != null
				&& newUserInfo.getOwnedKlipsCount() != currentUserInfo.getOwnedKlipsCount();
	}
}
