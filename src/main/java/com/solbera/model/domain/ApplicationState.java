package com.solbera.model.domain;

/**
 * All possible application views. Note that not all views are finite states, such as for example
 * {@link ApplicationState#TRANSITION_TO_KLIP_VIEW}.
 */
public enum ApplicationState {

    /**
     * The application is displaying the global popular klips.
     */
    POPULAR_KLIPS,

    /**
     * The application is displaying latest klips that have been created.
     */
    LATEST_KLIPS,

    /**
     * The application is displaying the week popular klips.
     */
    WEEK_KLIPS,

    /**
     * The application is displaying the all time/all responses klips.
     */
    ALL_TIME_KLIPS,

    /**
     * The application is displaying a user's followings' klips.
     */
    FOLLOWING_KLIPS,

    /**
     * The application is displaying user's favorite klips
     */
    FAVORITE_KLIPS,

    /**
     * The application is displaying the suggested klips.
     */
    SUGGESTED_KLIPS,

    /**
     * The application is displaying the search header, where the user can enter the query.
     */
    SEARCH_HEADER,

    /**
     * The application is displaying search result.
     */
    SEARCH_RESULTS,

    /**
     * A transition state activated when a user clicks on a Klip and will move to the {@link #KLIP_VIEW}.
     */
    TRANSITION_TO_KLIP_VIEW,

    /**
     * A transition state activated when a user clicks on a Klip and will move to create a response to it.
     */
    TRANSITION_TO_REPLY_VIEW_KLIP,

    /**
     * The application is in Klip view.
     */
    KLIP_VIEW,

    /**
     * The application is displaying klip full screen
     */
    KLIP_VIEW_FULLSCREEN,

    /**
     * Displaying list of Requests from users to follow me
     */
    FOLLOW_ME_REQUESTS,
    /**
     * User profile
     */
    PROFILE, HASHTAG,
    CONVERSATIONS;

    /**
     * Relies on the name prefix: any constant named "TRANSITION…" counts as transitional, and
     * renaming one removes it from the set.
     */
    public boolean isTransitional() {
        return this.name().startsWith("TRANSITION");
    }
}
