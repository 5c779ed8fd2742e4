/*
 * Describes one analytics event: a name string (constants for it are declared here), the uid of
 * the user it concerns, a timestamp and two maps of extra data. properties holds event-specific
 * values added with addProperty. superProperties holds user-level values, either copied from a
 * UserSession at construction or added one at a time. Except in the UserSession constructor, both
 * maps are created only on first add, so either may be null. upperCaseFirstLetterOnProperties
 * rewrites properties in place, and formatedTimestamp turns a Date into whole seconds as text.
 */
package com.solbera.model.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Event implements Serializable {
    public static enum GoogleEventCategory {
        Activation, Video_view_page, Upload, Authentication
    };

    private static final long serialVersionUID = 1L;

    public static final String INVITE_LINKED_CLIKED = "Invite-link-clicked";

    // Auth
    public static final String USER_SUCCESFUL_LOGIN = "User-successful-login";
    public static final String USER_DELETE_ACCOUNT = "User-delete-account";
    public static final String USER_REGISTRATION = "User-registration";
    public static final String USER_REGISTRATION_COMPLETE = "User-registration-complete";
    public static final String SIGN_OUT = "Sign-out";
    public static final String SIGN_IN = "Sign-in";

    // Reporting content / users
    public static final String USER_BLOCK = "User-block";
    public static final String USER_UNBLOCK = "User-unblock";
    public static final String FLAG_VIDEO = "Flag-video";
    public static final String REPORT_AVATAR = "Report-avatar";

    // App State
    public static final String APP_BACKGROUND = "App-background";
    public static final String APP_FOREGROUND = "App-foreground";

    // Video Creation
    public static final String VIDEO_CREATE_BEGIN = "Video-create-begin";
    public static final String VIDEO_CREATE_FINISH = "Video-create-finish";
    public static final String VIDEO_UPLOAD_FAILED = "Video-upload-failed";
    public static final String VIDEO_DELETED = "Video-deleted";

    // Video View
    public static final String VIDEO_VIEW_BEGIN = "Video-view-begin";
    public static final String VIDEO_VIEW_FINISH = "Video-view-finish";
    public static final String VIDEO_VIEW_PAGE = "Video-view-page";

    // Search
    public static final String SEARCH_QUERY = "Search-query";
    public static final String SEARCH_RESULT_CLICK = "Search-result-click";

    // Klip Conversion
    public static final String CONVERSION = "Conversion";

    // Invite All & Klip Friends fans
    public static final String WEBMAIL_INVITE_ALL_PROMPT = "Webmail-invite-all-prompt";
    public static final String WEBMAIL_INVITE_ALL_CANCEL = "Webmail-invite-all-cancel";
    public static final String WEBMAIL_INVITE_ALL_COMPLETION = "Webmail-invite-all-completion";
    public static final String FB_KLIPFANS = "FB-klipfans";
    public static final String FB_VIDEO_PLAYBACK_FAILED = "Fb-video-playback-failed";
    
    // Users interractions
    public static final String USER_CIRLCE = "User-circle";
    public static final String USER_UNCIRLCE = "User-uncircle";
    public static final String USER_FOLLOW = "User-follow";
    public static final String USER_UNFOLLOW = "User-unfollow";
    
    // Activity interractions
    public static final String LIKE ="Like";
    public static final String UNLIKE ="Unlike";
    public static final String PING ="Ping";
    
    public static final String COMMENT ="Comment";
    public static final String COMMENT_DELETE ="Comment-delete";    
    
    // Birthday
    public static final String BDAY_USER_SEND="Bday-user-send";
 // Tap joy
    public static final String TAPJOY_ACTION_COMPLETE ="Tapjoy-ActionComplete";
    
    public static final String ADD_PROFILE_PHOTO="Add-profile-photo";
    public static final String SET_MOTTO="Set-motto";
    
    public static final String TAG_USER_SEND= "Tag-user-send";
    
    // Facebook social mode
    public static final String FACEBOOK_SOCIAL_MODE_SETTING = "Facebook-social-mode-setting";
    public static final String FACEBOOK_SOCIAL_MODE_ACTIONS = "Facebook-social-mode-actions";
    
    // Twitter social mode
    public static final String TWITTER_SOCIAL_MODE_SETTING = "Twitter-social-mode-setting";
    public static final String TWITTER_SOCIAL_MODE_ACTIONS = "Twitter-social-mode-actions";
    
    // Share flows
    public static final String SHARE_OPEN_SEND ="Share-open-send";
    public static final String SHARE_DIRECT_SEND ="Share-direct-send";

    // Find friends flows
    public static final String FIND_FRIENDS="Find-friends";
    public static final String FIND_FRIENDS_INVITE_ALL_BUTTON="Find-friends-invite-all-button";
    public static final String FIND_FRIENDS_INVITE="Find-friends-invite";
    
    // Max duration screen
    public static final String UPGRADE_MAX_DURATION_RECORDING_SCREEN="Upgrade-max-duration-recording-screen";
    public static final String UPGRADE_MAX_DURATION_BUTTON="Upgrade-max-duration-button";
    
    public static final String KLIP_MESSAGES="Klip-messages";
    
    public static final String VIEW_HELP_CENTER="View-help-center";

    public static final String HASHTAG_FOLLOW="Hashtag-follow";
    public static final String HASHTAG_UNFOLLOW="Hashtag-unfollow";
    
    public static final String REENGAGEMENT_MESSAGE_SENT="Reengagement-message-sent";
    public static final String REENGAGEMENT_MESSAGE_CONVERT="Reengagement-message-convert";

    public static final String TWITTER_INVITE_ALL_PROMPT="Twitter-invite-all-prompt";
    public static final String TWITTER_INVITE_ALL_COMPLETION="Twitter-invite-all-completion";

    // Discovery page view
    public static final String DISCOVERY_PAGE_VIEW="Discovery-page-view";
    
    
    private String uid;
    private String name;
    /**
     * Set when the object is built, so the event's time is its creation time unless setTimestamp
     * replaces it.
     */
    private Date timestamp = new Date();

    /**
     * No constructor sets this; it stays 0 until setId is called.
     */
    private long id;

    // event custom data
    private Map<String, Object> properties;

    // user data attached
    private Map<String, Object> superProperties;

    public Event() {
    }

    /**
     * Copies the session's super properties into a new map, so later additions to this event do
     * not change the session's map. Unlike the other constructors, this one always leaves
     * superProperties non-null.
     */
    public Event(UserSession userSession, String eventName) {
        this.uid = userSession.getUid();
        if (userSession.getSuperProperties() != null) {
            this.superProperties = new HashMap<String, Object>(userSession.getSuperProperties());
        } else {
            this.superProperties = new HashMap<String, Object>();
        }

        this.name = eventName;
    }

    /**
     * Leaves uid and both maps null.
     */
    public Event(String eventName) {
        this.name = eventName;
    }

    public Event(String uid, String eventName) {
        this.uid = uid;
        this.name = eventName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Creates the map on first use; a repeated key replaces the earlier value.
     */
    public void addProperty(String key, Object value) {
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
        properties.put(key, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, Object> getSuperProperties() {
        return superProperties;
    }

    public void setSuperProperties(Map<String, Object> superProperties) {
        this.superProperties = superProperties;
    }

    /**
     * The two overloads accept only String or Integer values when adding one at a time. The map
     * itself can still hold any Object through setSuperProperties or the session copy.
     */
    public void addSuperProperty(String name, String value) {
        if (superProperties == null) {
            superProperties = new HashMap<String, Object>();
        }
        superProperties.put(name, value);
    }

    public void addSuperProperty(String name, Integer value) {
        if (superProperties == null) {
            superProperties = new HashMap<String, Object>();
        }
        superProperties.put(name, value);
    }

    @Override
    public int hashCode() {
        // Combines name, uid and timestamp with a 7/47 multiply-add. id is left out, which stays
        // consistent with equals, because equal events also agree on these three fields.
        int result = 7;
        result = 47 * result + ((this.name != null) ? this.name.hashCode() : 0);
        result = 47 * result + ((this.uid != null) ? this.uid.hashCode() : 0);
        result = 47 * result + ((this.timestamp != null) ? this.timestamp.hashCode() : 0);

        return result;
    }

    @Override
    public boolean equals(Object object) {
        boolean retValue = false;

        // Comparing getClass means an instance of a subclass is never equal to a plain Event.
        if (object != null && this.getClass() == object.getClass()) {
            final Event castedObject = (Event) object;

            // The timestamp check compares references first, which also covers both being null,
            // then falls back to Date.equals. Neither property map takes part in equality.
            retValue = this.id == castedObject.id
                    && (this.name == null ? castedObject.name == null : this.name.equals(castedObject.name))
                    && (this.uid == null ? castedObject.uid == null : this.uid.equals(castedObject.uid))
                    && (this.timestamp == castedObject.timestamp || (this.timestamp != null && this.timestamp
                            .equals(castedObject.timestamp)));
        }

        return retValue;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append("Event [ id=").append(this.id);
        builder.append(", uid=").append(uid);
        builder.append(", name=").append(this.name);
        builder.append(", timestamp=").append(this.timestamp);
        builder.append(", properties=").append(this.properties);
        builder.append(", superProperties=").append(this.superProperties).append("]");

        return builder.toString();
    }

    /**
     * Capitalizes the first character of every key and every String value in properties that
     * starts with a lowercase letter. Example: {source=feed, Mode=auto} becomes {Source=Feed,
     * Mode=Auto}. Non-String values keep their value, though their key may still be renamed.
     */
    public void upperCaseFirstLetterOnProperties() {
        if (properties != null) {
            Iterator<Map.Entry<String, Object>> it = properties.entrySet().iterator();
            // Putting renamed keys into the map while iterating would throw
            // ConcurrentModificationException. They are collected here instead and merged after
            // the loop.
            Map<String, Object> toAdd = new HashMap<String, Object>();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();

                final String key = entry.getKey();
                Object value = entry.getValue();
                if (key != null && key.length() > 0 && Character.isLowerCase(key.charAt(0))) {
                    // remove the current mapping
                    it.remove();
                    
                    String uppercasedKey = uppercaseFirstLetter(key);                   
                    if (value instanceof String && value != null && ((String)value).length() > 0 && Character.isLowerCase(((String)value).charAt(0))) {
                        value  = uppercaseFirstLetter((String)value);
                    } 
                    toAdd.put(uppercasedKey, value);

                } else {                    
                    if (value instanceof String && value != null && ((String)value).length() > 0 && Character.isLowerCase(((String)value).charAt(0))) {
                        String uppercasedValue  = uppercaseFirstLetter((String)value);
                        // Entries whose key stays the same are updated through the entry itself,
                        // which the iterator permits during iteration.
                        entry.setValue(uppercasedValue);
                    } 
                }
            }

            if (!toAdd.isEmpty()) {
                // A renamed entry whose new key already exists replaces that key's value here.
                // Example: source=feed alongside Source=x ends as a single Source=Feed.
                properties.putAll(toAdd);
            }
        }
    }

    /**
     * Requires a non-empty string, since charAt(0) throws otherwise; both callers check the length
     * first.
     */
    private String uppercaseFirstLetter(final String source) {
        final char leadingChar = source.charAt(0);
        final char replacementChar = Character.toUpperCase(leadingChar);

        return replacementChar + source.substring(1);
    }

    /**
     * Returns epoch seconds as text, dropping the milliseconds, or null for a null Date. Example:
     * a Date whose getTime() is 1234567 gives "1234".
     */
    public static String formatedTimestamp(Date timestamp) {
        return timestamp != null ? String.valueOf(timestamp.getTime() / 1000L) : null;
    }
}
