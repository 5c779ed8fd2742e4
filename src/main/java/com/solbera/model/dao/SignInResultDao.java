/*
 * Saves, returns and deletes one stored sign-in result.
 */
package com.solbera.model.dao;

import com.solbera.model.domain.SignInResult;

public interface SignInResultDao {
	void save(SignInResult signInResult);

	SignInResult get();

	void delete();
}
