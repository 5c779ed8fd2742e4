/*
 * Represents a user as parsed from JSON, plus client-only placeholder data and an asynchronously
 * loaded photo. Annotated setters bind JSON keys to fields, and the handle and name setters also
 * clear a cached display string that getHandleOrName rebuilds lazily. Three methods format the
 * names differently: getFullName joins first and last name, getDisplayableName prefers the trimmed
 * handle, and getHandleOrName prefixes the handle with "@". equals compares every field except
 * isBot and handleOrName. hashCode uses only the id, handle and names, so equal users share a
 * hash.
 */
package com.solbera.model.domain;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * User object.
 * <p/>
 * A {@link BasicUser} instance can either have a <code>userPhoto</code> reference set, as a method of loading the
 * picture from local storage, or it can have a <code>photoUrl</code> field set as a URL to a picture for the user.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BasicUser implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are badge levels paired with the integer codes that arrive in JSON.
     */
    public enum Badge {
        NONE(0), BRONZE(1), SILVER(2), GOLD(3);

        private int code;

        Badge(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Scans the four constants in order. Any code without a match, such as 7 or -1, yields
         * NONE instead of an error, so a bad badge value never fails parsing.
         */
        public static Badge valueFor(int badgeCode) {
            for (Badge badge : Badge.values()) {
                if (badge.code == badgeCode) {
                    return badge;
                }
            }
            return NONE;
        }
    }

    /**
     * User unique id.
     */
    private String userId;

    /**
     * User handle.
     */
    private String handle;

    /**
     * True if user has a picture
     */
    private Boolean havingPicture;

    /**
     * User first name.
     */
    private String firstName;

    /**
     * User last name.
     */
    private String lastName;
    /**
     * Cached handle or name (@handle or firstname lastname).
     */
    private String handleOrName;


    /**
     * <code>true</code> is the user is a ghost user.
     */
    private boolean ghostUser = false;

    /**
     * User badge
     */
    private Badge badge = Badge.NONE;

    /**
     * The user photo.
     */
    private AsyncLoadableReference<Photo> userPhoto = new AsyncLoadableReference<Photo>();


    /**
     * True if this is a placeholder object.
     */
    private boolean placeholder;

    /**
     * The user photo drawable id for placeholders.
     */
    private int placeholderDrawableId;

    /**
     * The handle string id for placeholders.
     */
    private int placeholderHandleStringId;


    /**
     * The user photo URL.
     */
    private String photoUrl;

    /**
     * True if this user is a bot.
     */
    private boolean isBot = false;

    public String getFirstName() {
        return firstName;
    }

    /**
     * Setting the handle, first name or last name clears handleOrName, so the next getHandleOrName
     * call rebuilds it from the new values.
     */
    @JsonProperty("firstname")
    public void setFirstName(String firstName) {
        this.firstName = firstName;
        this.handleOrName = null;
    }

    public String getHandle() {
        return handle;
    }

    @JsonProperty("handle")
    public void setHandle(String handle) {
        this.handle = handle;
        this.handleOrName = null;
    }

    public boolean isHavingPicture() {
        // A missing value counts as having a picture: null and true both give true, and only an
        // explicit false gives false.
        return havingPicture == null || havingPicture;
    }

    @JsonProperty("haspicture")
    public void setHavingPicture(Boolean havingPicture) {
        this.havingPicture = havingPicture;
    }

    public String getLastName() {
        return lastName;
    }

    @JsonProperty("lastname")
    public void setLastName(String lastName) {
        this.lastName = lastName;
        this.handleOrName = null;
    }

    public String getUserId() {
        return userId;
    }

    @JsonProperty("uid")
    public void setUserId(String uid) {
        this.userId = uid;
    }

    public Badge getBadge() {
        return badge;
    }

    /**
     * JSON supplies an integer, which is stored as a Badge; for example, 2 becomes SILVER.
     */
    @JsonProperty("badge")
    public void setBadge(int badgeCode) {
        this.badge = Badge.valueFor(badgeCode);
    }

    public String getFullName() {
        StringBuilder sb = new StringBuilder();
        // The space is always added and trim removes it when a part is missing. For example, a
        // null first name and last name "Lee" build " Lee", which is returned as "Lee".
        sb.append(firstName != null ? firstName : "").append(" ");
        sb.append(lastName != null ? lastName : "");
        return sb.toString().trim();
    }

    public AsyncLoadableReference<Photo> getUserPhoto() {
        return userPhoto;
    }

    /**
     * Replaces the holder object itself. Because equals compares holders by their held Photo, the
     * load status has no effect on equality.
     */
    public void setUserPhoto(AsyncLoadableReference<Photo> userPhoto) {
        this.userPhoto = userPhoto;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public int getPlaceholderDrawableId() {
        return placeholderDrawableId;
    }

    public void setPlaceholderDrawableId(int placeholderDrawableId) {
        this.placeholderDrawableId = placeholderDrawableId;
    }

    public int getPlaceholderHandleStringId() {
        return placeholderHandleStringId;
    }

    public void setPlaceholderHandleStringId(int placeholderHandleStringId) {
        this.placeholderHandleStringId = placeholderHandleStringId;
    }


    public String getPhotoUrl() {
        return photoUrl;
    }

    @JsonProperty("photourl")
    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getDisplayableName() {
        // A handle made only of spaces falls through to the names. Otherwise the handle is
        // returned trimmed and without the "@" that getHandleOrName adds.
        if (handle != null && handle.trim().length() > 0) {
            return handle.trim();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(firstName != null ? firstName : "").append(" ");
            sb.append(lastName != null ? lastName : "");
            return sb.toString().trim();
        }
    }

    /**
     * @return "@handle", or first name and last name if handle is empty
     */
    public String getHandleOrName() {
        // The cached value is null when it has not been built yet or a setter has cleared it.
        if (handleOrName == null) {
            StringBuilder sb = new StringBuilder();
            // Unlike getDisplayableName, the handle is not trimmed here, so a handle of spaces
            // still wins. Example: with no handle, first "Ana" and last null give "Ana"; if both
            // names are null, "" is built and cached.
            if (handle != null && !handle.equals("")) {
                sb.append("@").append(handle);
            } else {
                if (firstName != null) {
                    sb.append(firstName);
                }
                if (lastName != null) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(lastName);
                }
            }
            handleOrName = sb.toString();
        }
        return handleOrName;
    }

    public boolean isGhostUser() {
        return ghostUser;
    }

    @JsonProperty("g")
    public void setGhostUser(boolean ghostUser) {
        this.ghostUser = ghostUser;
    }

    @Override
    public int hashCode() {
        int hashCode;
        // Uses only the four identity fields, which equals also checks, so equal users always hash
        // alike. With all four null, the result is ((51*17)*17)*17 = 250563.
        hashCode = (this.userId != null ? this.userId.hashCode() : 0) + 51;
        hashCode = hashCode * 17 + (this.handle != null ? this.handle.hashCode() : 0);
        hashCode = hashCode * 17 + (this.firstName != null ? this.firstName.hashCode() : 0);
        hashCode = hashCode * 17 + (this.lastName != null ? this.lastName.hashCode() : 0);
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        // The class must match exactly, so a subclass instance never equals a plain BasicUser.
        if (obj != null && this.getClass() == obj.getClass()) {
            BasicUser other = (BasicUser) obj;
            // havingPicture is compared by reference first, so two nulls match, and then by value.
            // userPhoto holders compare by their held Photo, whatever their load status.
            if ((this.userId == null ? other.userId == null : this.userId.equals(other.userId))
                    && (this.handle == null ? other.handle == null : this.handle.equals(other.handle))
                    && (this.firstName == null ? other.firstName == null : this.firstName.equals(other.firstName))
                    && (this.lastName == null ? other.lastName == null : this.lastName.equals(other.lastName))
                    && (this.havingPicture == other.havingPicture || (this.havingPicture != null && this.havingPicture.equals(other.havingPicture)))
                    && (this.photoUrl == null ? other.photoUrl == null : this.photoUrl.equals(other.photoUrl))
                    && this.placeholder == other.placeholder
                    && this.placeholderDrawableId == other.placeholderDrawableId
                    && this.placeholderHandleStringId == other.placeholderHandleStringId
                    && this.ghostUser == other.ghostUser
                    && (userPhoto == other.userPhoto || (userPhoto != null && userPhoto.equals(other.userPhoto)))
                    && this.badge == other.badge) {
                equal = true;
            }
        }
        return equal;
    }

    public boolean isBot() {
        return isBot;
    }

    @JsonProperty("isbot")
    public void setIsBot(boolean isBot) {
        this.isBot = isBot;
    }

    @Override
    public String toString() {
        // Prints isHavingPicture() rather than the raw field, so a null havingPicture shows as
        // true.
        StringBuilder sb = new StringBuilder("BasicUser{ userId = ");
        sb.append(getUserId()).append(", handle= ").append(getHandle()).append(", firstName = ")
                .append(getFirstName()).append(", lastName = ");
        sb.append(getLastName()).append(", havingPicture = ").append(isHavingPicture())
                .append(", photoUrl = ").append(getPhotoUrl()).append(", placeholder = ");
        sb.append(placeholder).append(", placeholderDrawableId = ").append(getPlaceholderDrawableId())
                .append(", placeholderHandleStringId = ");
        sb.append(getPlaceholderHandleStringId()).append(", ghostUser = ")
                .append(isGhostUser()).append(", userPhoto = ")
                .append(getUserPhoto()).append('}');
        return sb.toString();
    }
}
