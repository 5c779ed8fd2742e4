/*
 * Holds the client state shared across screens: the signed-in user, one list and one available
 * count per klip feed, named suggestion lists with their counts, conversations and the main screen
 * state. Every available count starts at -1, the value used before any count has been set. Getters
 * hand out the live lists, so callers add to them directly. reset empties those lists in place and
 * returns every field to its starting value.
 */
package com.solbera.model.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KlipModel {
	private User user;
	private FacebookPermissions facebookPermissions;
	/**
	 * Each feed pairs a count with a list. The count is set separately and is not tied to the
	 * list's size.
	 */
	private int availablePopularKlipsCount = -1;
	private List<Klip> popularKlips = new ArrayList<Klip>();
	private int availableLatestKlipsCount = -1;
	private List<Klip> latestKlips = new ArrayList<Klip>();
	private int availableWeekKlipsCount = -1;
	private List<Klip> weekKlips = new ArrayList<Klip>();
	private int availableAllTimeKlipsCount = -1;
	private List<Klip> allTimeKlips = new ArrayList<Klip>();
	private int availableFollowingKlipsCount = -1;
	private List<Klip> followingKlips = new ArrayList<Klip>();
	private int availableFavoriteKlipsCount = -1;
	private List<Klip> favoriteKlips = new ArrayList<Klip>();
	private int availableSearchKlipsCount = -1;
	private List<Klip> searchKlips = new ArrayList<Klip>();
	private LoggedInState loggedInState = LoggedInState.UNKNOWN;
	private List<Suggestion> suggestedCategories = new ArrayList<Suggestion>();

	//both maps are keyed by suggestion name
	private Map<String, Integer> availableSuggestionCounts = new HashMap<String, Integer>();
	/**
	 * Values are lists of Object, so each name's list can hold whatever its suggestion kind uses.
	 * Entries are created on demand by getSuggested.
	 */
	private Map<String, List<Object>> suggestions = new HashMap<String, List<Object>>();

	private int availableConversationsCount = -1;
	private List<Conversation>conversations = new ArrayList<Conversation>();
	/**
	 * reset replaces this object rather than clearing it, so a reference taken before reset keeps
	 * the old tab, feed and badge values.
	 */
	private MainActivityState mainActivityState = new MainActivityState();

	public KlipModel() {

	}

	/**
	 * Lists are cleared rather than replaced, so any list a caller got earlier, or installed
	 * through a setter, is emptied too.
	 */
	public void reset() {
		user = null;
		facebookPermissions = null;
		
		popularKlips.clear();
		availablePopularKlipsCount  = -1;

		latestKlips.clear();
		availableLatestKlipsCount = -1;

		weekKlips.clear();
		availableWeekKlipsCount = -1;

		allTimeKlips.clear();;
		availableAllTimeKlipsCount = -1;
		
		followingKlips.clear();
		availableFollowingKlipsCount = -1;

		favoriteKlips.clear();
		availableFavoriteKlipsCount = -1;

		searchKlips.clear();
		availableSearchKlipsCount = -1;
		
		loggedInState = LoggedInState.UNKNOWN;

		suggestedCategories.clear();
		availableSuggestionCounts.clear();
		// Each suggestion list is emptied before the map is cleared, so lists already handed out
		// by getSuggested become empty instead of keeping stale items once they drop out of the
		// map.
		for (String name : suggestions.keySet()) {
			suggestions.get(name).clear();
		}
		suggestions.clear();
		
		availableConversationsCount = -1;
		conversations.clear();
		
		// A new instance brings back the POPULAR feed and zeroed counters.
		mainActivityState = new MainActivityState();
	}

	public List<Klip> getPopularKlips() {
		return popularKlips;
	}

	/**
	 * Replaces the list object itself; a later reset clears this new list, not the one it
	 * replaced.
	 */
	public void setPopularKlips(List<Klip> popularKlips) {
		this.popularKlips = popularKlips;
	}

	public List<Klip> getLatestKlips() {
		return latestKlips;
	}

	public void setLatestKlips(List<Klip> latestKlips) {
		this.latestKlips = latestKlips;
	}

	public List<Klip> getWeekKlips() {
		return weekKlips;
	}

	public void setWeekKlips(List<Klip> weekKlips) {
		this.weekKlips = weekKlips;
	}

	public List<Klip> getAllTimeKlips() {
		return allTimeKlips;
	}

	public List<Klip> getFollowingKlips() {
		return followingKlips;
	}

	public void setFollowingKlips(List<Klip> followingKlips) {
		this.followingKlips = followingKlips;
	}

	public List<Klip> getFavoriteKlips() {
		return favoriteKlips;
	}

	public void setFavoriteKlips(List<Klip> favoriteKlips) {
		this.favoriteKlips = favoriteKlips;
	}

	public void setAllTimeKlips(List<Klip> allTimeKlips) {
		this.allTimeKlips = allTimeKlips;
	}
	
	public int getAvailablePopularKlipsCount() {
		return availablePopularKlipsCount;
	}

	public void setAvailablePopularKlipsCount(int availablePopularKlipsCount) {
		this.availablePopularKlipsCount = availablePopularKlipsCount;
	}

	public int getAvailableLatestKlipsCount() {
		return availableLatestKlipsCount;
	}

	public void setAvailableLatestKlipsCount(int availableLatestKlipsCount) {
		this.availableLatestKlipsCount = availableLatestKlipsCount;
	}

	public int getAvailableWeekKlipsCount() {
		return availableWeekKlipsCount;
	}

	public void setAvailableWeekKlipsCount(int availableWeekKlipsCount) {
		this.availableWeekKlipsCount = availableWeekKlipsCount;
	}
	
	public int getAvailableAllTimeKlipsCount() {
		return availableAllTimeKlipsCount;
	}

	public void setAvailableAllTimeKlipsCount(int availableAllTimeKlipsCount) {
		this.availableAllTimeKlipsCount = availableAllTimeKlipsCount;
	}

	public int getAvailableFollowingKlipsCount() {
		return availableFollowingKlipsCount;
	}

	public void setAvailableFollowingKlipsCount(int availableFollowingKlipsCount) {
		this.availableFollowingKlipsCount = availableFollowingKlipsCount;
	}

	public int getAvailableFavoriteKlipsCount() {
		return availableFavoriteKlipsCount;
	}

	public void setAvailableFavoriteKlipsCount(int availableFavoriteKlipsCount) {
		this.availableFavoriteKlipsCount = availableFavoriteKlipsCount;
	}

	public int getAvailableSearchKlipsCount() {
		return availableSearchKlipsCount;
	}

	public void setAvailableSearchKlipsCount(int availableSearchKlipsCount) {
		this.availableSearchKlipsCount = availableSearchKlipsCount;
	}

	public List<Klip> getSearchKlips() {
		return searchKlips;
	}

	public void setSearchKlips(List<Klip> searchKlips) {
		this.searchKlips = searchKlips;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	public LoggedInState getLoggedInState() {
		return loggedInState;
	}

	public void setLoggedInState(LoggedInState loggedInState) {
		this.loggedInState = loggedInState;
	}

	public FacebookPermissions getFacebookPermissions() {
		return facebookPermissions;
	}

	public void setFacebookPermissions(FacebookPermissions facebookPermissions) {
		this.facebookPermissions = facebookPermissions;
	}

	/**
	 * A missing name is stored with -1 before returning, so even a read adds a map entry. A name
	 * that was never set returns -1, the same starting value the feed counts use.
	 */
	public Integer getAvailableSuggestionCount(String name) {
		Integer n = availableSuggestionCounts.get(name);
		if (n == null) {
			n = -1;
			availableSuggestionCounts.put(name, n);
		}
		return n;
	}

	public void setAvailableSuggestionCount(String name, int count) {
		availableSuggestionCounts.put(name, count);
	}

	/**
	 * Creates and stores an empty list the first time a name is requested, so the result is never
	 * null. Items added to it stay in the model until reset.
	 */
	public List<Object> getSuggested(String name) {
		List<Object> suggested = suggestions.get(name);
		if (suggested == null) {
			suggested = new ArrayList<Object>();
			suggestions.put(name, suggested);
		}
		return suggested;
	}

	public MainActivityState getMainActivityState() {
		return mainActivityState;
	}

	public void setMainActivityState(MainActivityState mainActivityState) {
		this.mainActivityState = mainActivityState;
	}

	/**
	 * Has no setter; callers fill the returned list in place.
	 */
	public List<Suggestion> getSuggestedCategories() {
		return suggestedCategories;
	}

	public List<Conversation> getConversations() {
		return conversations;
	}

	/**
	 * Stays -1 until set, like the feed counts.
	 */
	public int getAvailableConversationsCount() {
		return availableConversationsCount;
	}

	public void setAvailableConversationsCount(int availableConversationsCount) {
		this.availableConversationsCount = availableConversationsCount;
	}
}
