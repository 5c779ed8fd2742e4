package com.solbera.model.service;

import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Hashtag;
import com.solbera.model.domain.Hashtags;

import java.util.List;

/**
 * Every paged call uses the same start and count pairing. start is the index of the first item and
 * count is the page size. With a page size of 20, the second page is start 20, count 20, and the
 * next is start 40. getHashtag returns a single Hashtag, while findHashtags returns a Hashtags
 * collection. follow and unfollow report success only through their boolean result.
 */
public interface HashtagService {

	/**
	 * @param hashtag - The hashtag we are looking for followers for
	 * @param start - When paginating, this is the start index for the hashtag followers.
	 * @param count
	 *            - How many hashtag followers to get
	 * @return a list of users that are followers of hashtag.
	 */
	List<BasicUser> getFollowers(String hashtag, int start, int count);
	
	/**
	 * 
	 * @param hashtag - The hashtag we are looking for contributors for
	 * @param start - When paginating, this is the start index for the contributors.
	 * @param count
	 *            - How many contributors to get
	 * @return a list of users that are contributors to hashtag.
	 */
	List<BasicUser> getContributors(String hashtag, int start, int count);

	/**
	 * @param hashtag
	 *            - The Hashtag to be queried for.
	 * @param start
	 *            - When paginating, this is the start index for the klips we
	 *            are searching for.
	 * @param count
	 *            - The number of results be pulled down
	 * @param includeDetails
	 *            - Whether to include details of the klips found
	 * @return a Hashtag containing numberOfKlips count of klips and a list of
	 *         klips if found
	 */
	Hashtag getHashtag(String hashtag, int start, int count,
			boolean includeDetails);

	/**
	 * @param queryText
	 *            - the text to be queried for.
	 * @param start
	 *            - The start index for the pagination of findHashtags.
	 * @param count
	 *            - The number of results to be pulled down
	 * @return A list of hashtags containing queryText
	 */
	Hashtags findHashtags(String queryText, int start, int count);

	/**
	 * @param hashtag
	 *            - The hashtag get this user to follow
	 * @param userId
	 *            - The id of the user that follows
	 * @return true if successful following
	 */
	boolean follow(String hashtag, String userId);

	/**
	 * @param hashtag
	 *            - The hashtag to unfollow
	 * @param userId
	 *            - The id of the user that unfollows
	 * @return true if successful unfollowing
	 */
	boolean unfollow(String hashtag, String userId);
	
}
