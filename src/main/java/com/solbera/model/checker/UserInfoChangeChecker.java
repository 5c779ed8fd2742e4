/*
 * Decides whether a freshly fetched user differs from the current one.
 */
package com.solbera.model.checker;

import com.solbera.model.domain.User;

public interface UserInfoChangeChecker {
	boolean userInfoChanged(User newUserInfo, User currentUserInfo);
}
