package com.solbera.model.service;

import com.solbera.model.domain.ExistingUsers;
import com.solbera.model.domain.Followees;
import com.solbera.model.domain.Followers;
import com.solbera.model.domain.Klips;
import com.solbera.model.domain.SignIn;
import com.solbera.model.domain.SignInResult;
import com.solbera.model.domain.SignOutResult;
import com.solbera.model.domain.UpdateUserResult;
import com.solbera.model.domain.User;
import com.solbera.model.domain.UserSession;

import java.util.Map;

public interface UsersService {

	/**
	 * These are the keys for the map passed to updateUser. The map must hold the string values,
	 * such as "firstname", not the constant names. Several values differ from their constant
	 * names, so always use the constants.
	 */
	public static final String UPDATE_KEY_FIRSTNAME = "firstname";
	public static final String UPDATE_KEY_LASTNAME = "lastname";
	public static final String UPDATE_KEY_HANDLE = "handle";
	public static final String UPDATE_KEY_EMAIL = "email";
	public static final String UPDATE_KEY_GENDER = "gender";
	public static final String UPDATE_KEY_BIRTHYEAR = "birthyear";
	public static final String UPDATE_KEY_BIRTHDATE = "birthdate";
	public static final String UPDATE_KEY_OLDPASSWORD = "oldpassword";
	public static final String UPDATE_KEY_NEWPASSWORD = "newpassword";
	public static final String UPDATE_KEY_TWITTERSECRET = "twittersecret";
	public static final String UPDATE_KEY_TWITTERTOKEN = "twittertoken";
	public static final String UPDATE_KEY_TWITTERID = "twitterid";
	/**
	 * The value "twfollow" does not match the constant name. Use the constant rather than retyping
	 * the string.
	 */
	public static final String UPDATE_KEY_FOLLOWKLIPFANS = "twfollow";
	public static final String UPDATE_KEY_FACEBOOKID = "facebookid";
	public static final String UPDATE_KEY_FACEBOOKTOKEN = "facebooktoken";
	/**
	 * The Facebook token expiry goes under its own key, separate from the token. Send it alongside
	 * UPDATE_KEY_FACEBOOKTOKEN.
	 */
	public static final String UPDATE_KEY_FACEBOOKTOKEN_EXPIRESAT = "fbtokenexpiresat";
	
	/**
	 * This method is invoked when an existing user signs in.
	 */
	public abstract SignInResult signIn(SignIn signIn);
	
	/**
	 * Signs out the user
	 */
	public abstract SignOutResult signOut(UserSession us);
	
	
	/**
	 * Get User information for the current user
	 * @param handle 
	 * @param asHandle 
	 * @param session 
	 * 
	 * @return The user information
	 */
	public abstract User getUser(String handle, boolean asHandle, UserSession session);
	
	
	/**
	 * Get User information for the current user
	 * @param userId 
	 * @param session 
	 * 
	 * @return The user information
	 */
	public abstract User getUserByHandle(String userId, UserSession session);

	/**
	 * Followers and followees both page with start and count, and both take the caller's
	 * UserSession.
	 */
	public abstract Followers getUserFollowers(String handle, UserSession session, int start, int count);
	
	public abstract Followees getUserFollowees(String handle, UserSession session, int start, int count);
	
	/**
	 * Get all users, optionally by an existing userid
	 * 
	 * This is needed to check if a twitter user exists for ex.
	 */
	public abstract ExistingUsers getUsers(String userId, UserSession us);
	
	/**
	 * Update the user with the given values
	 * 
	 * @param filterMap
	 * @return the result of the update
	 */
	public abstract UpdateUserResult updateUser(Map<String, String> filterMap, UserSession us);
	
	/**
	 * @param userId - The Id of the user to get the klips of
	 * @param us - The session of the current user
	 * @param start - The start index for pagination
	 * @param length - The number of klips to return
	 * @return - All of the klips of the user specified by userId
	 */
	public abstract Klips getUserKlips(String userId, UserSession us, int start, int length);

	//USER PICTURE REQUESTS
	public abstract void addPicture(String path, UserSession session);

	/**
	 * Add and remove form a pair. Remove a listener with the same instance that was added.
	 */
	public abstract void addSignoutListener(final SignoutListener signoutListener);
	public abstract void removeSignoutListener(final SignoutListener signoutListener);

	/**
	 * Returns ExistingUsers, the same type as getUsers, and pages with start and count.
	 */
	public abstract ExistingUsers findUsers(String query, int start, int count, UserSession session);

}
