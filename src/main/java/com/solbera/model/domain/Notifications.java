/*
 * Holds a page of notifications along with counters from the same JSON response.
 * setUnreadPerTarget flattens a map keyed by target number into two unread counters, one for
 * TARGET_YOU and one for TARGET_FOLLOWING. Entries for any other target are dropped.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Notifications implements Serializable {

	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(Notifications.class);
	
	/**
	 * These numbers are matched against the parsed keys of unread_per_target.
	 */
	public static final int TARGET_YOU = 1;
	public static final int TARGET_FOLLOWING = 2;
	
	private int count;

	private int totalCount;
	
	private int unreadFeeds;
	
	private int unread;
	
	// Split counts for You and Following target 
	private int unread_you = 0;
	private int unread_following = 0;

	private List<Notification> notifications;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<Notification> getNotifications() {
		return notifications;
	}

	@JsonProperty(value="notifications")
	public void setNotifications(List<Notification> activities) {
		this.notifications = activities;
	}

	
	public int getTotalCount() {
		return totalCount;
	}

	@JsonProperty(value="total_count")
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getUnreadFeeds() {
		return unreadFeeds;
	}

	@JsonProperty(value="unreadfeeds")
	public void setUnreadFeeds(int unreadFeeds) {
		this.unreadFeeds = unreadFeeds;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	@JsonProperty(value="unread_per_target")
	public void setUnreadPerTarget(Map<Object, Object> unreadPerTarget) {
		// Both counters are reset before reading. A null map, or a missing key, therefore leaves 0
		// instead of a stale count from an earlier call.
		unread_following = 0;
		unread_you = 0;
		if (unreadPerTarget != null) {
			for (Object key : unreadPerTarget.keySet()) {
				if (key != null && key.toString() != null) {
					Object value = unreadPerTarget.get(key);
					if (value != null && value.toString() != null) {
						try {
							// Keys and values are parsed from their string form, so 1 and "1" both
							// work. For {"1": 3, "2": "5"} this gives you = 3 and following = 5. A
							// value such as "3.5" throws, is logged, and only that entry is
							// skipped.
							int keyInteger = Integer.parseInt(key.toString());
							int valueInteger = Integer.parseInt(value.toString());
							if (keyInteger == TARGET_YOU) {
								unread_you = valueInteger;
							} else if (keyInteger == TARGET_FOLLOWING) {
								unread_following = valueInteger;
							}
						} catch (Exception e) {
							logger.warn(e.getMessage(), e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns 0 unless setUnreadPerTarget received a parsable entry for target 1.
	 */
	public int getUnreadYou() {
		return unread_you;
	}

	public int getUnreadFollowing() {
		return unread_following;
	}

}
