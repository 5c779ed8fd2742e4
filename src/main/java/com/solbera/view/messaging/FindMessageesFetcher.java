/*
 * Pages search results for messagee sections and feeds them to a MessageesAppender; FOLLOWERS is
 * the only section with a fetch path. A fetch builds a FollowersFetchTask that starts at the
 * section's fetched count, registers it in fetchingTasks and starts it. The task reports back
 * through appendFetchedMessagees, which adds users, advances the counters and sets the more-data
 * or no-results state. Three maps hold the per-section total, fetched and appended counts, and
 * every new search or reset swaps them for empty ones. setAppender must be called before the first
 * fetch because the appender is used without a null check, and setUserId must be called before it
 * so the right user is queried.
 */
package com.solbera.view.messaging;

import android.os.Handler;

import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Users;
import com.solbera.model.service.ReachabilityService;
import com.solbera.view.findfriends.tasks.CustomTask;
import com.solbera.view.messaging.FindMessageesAdapter.MessageesSectionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles pagination of messagee search results and the remote fetch
 *  of followers for each section type.
 */
public class FindMessageesFetcher implements FetchedMessageesCallback {
    private static Logger logger = LoggerFactory.getLogger(FindMessageesFetcher.class);

    // store pagination data for each section
    private Map<MessageesSectionType,Integer> totalItemsForFilterService = new ConcurrentHashMap<MessageesSectionType,Integer>();
    /**
     * Number of items received so far in each section, which is also the start offset of the next
     * page request.
     */
    private Map<MessageesSectionType,Integer> fetchedItemsForFilterService = new ConcurrentHashMap<MessageesSectionType,Integer>();
    /**
     * Users actually handed to the appender in each section since the last reset; checkNoResults
     * uses this to decide whether to show the empty state.
     */
    private Map<MessageesSectionType,Integer> friendsInSectionCount = new ConcurrentHashMap<MessageesSectionType,Integer>();
    /**
     * The single task per section whose results are accepted; taskIsStillValid compares against
     * this map by identity.
     */
    private Map<MessageesSectionType, CustomTask> fetchingTasks = new ConcurrentHashMap<MessageesSectionType,CustomTask>();
    /**
     * Passed to each task, which delivers its page through it.
     */
    private Handler uiHandler = null;
    private ReachabilityService reachabilityService = null;

    /** MessageesAppender for appending fetched messagees to a source */
    private MessageesAppender appender;

    /**
     * Query of the latest startNewSearch; fetchMoreRemoteFriendsForType reuses it so later pages
     * match the first.
     */
    private String search;

    /**
     * Passed into every task created, so it must be set before fetching.
     */
    private String userId;	

    public FindMessageesFetcher(Handler uiThreadHandler, ReachabilityService service) {
        this.uiHandler = uiThreadHandler;
        this.reachabilityService = service;
    }

    /**
     * Swaps in empty maps rather than clearing them and leaves fetchingTasks alone, so callers
     * cancel tasks first, as startNewSearch and resetContent do.
     */
    public void resetFetchers() {
        totalItemsForFilterService = new ConcurrentHashMap<MessageesSectionType,Integer>();
        fetchedItemsForFilterService = new ConcurrentHashMap<MessageesSectionType,Integer>();
        friendsInSectionCount = new ConcurrentHashMap<MessageesSectionType,Integer>();
    }

    /**
     * Order matters: cancelling first removes the old task from fetchingTasks, so a late page from
     * the previous query fails taskIsStillValid; the reset counters then make the new first page
     * start at offset 0.
     */
    public void startNewSearch(String search) {
        cancelRunningTasks();

        resetFetchers();

        this.search = search;

        fetchRemoteMessagees(null, this.search);
    }

    /**
     * A null section means all sections. Only FOLLOWERS has a fetch path, so any other type does
     * nothing.
     */
    public void fetchRemoteMessagees(MessageesSectionType filterSection, String search) {
        if (filterSection == null ||
                filterSection == MessageesSectionType.FOLLOWERS) {
            fetchKlipFollowers(search);
        }
    }

    /**
     * Same cancellation and counter reset as startNewSearch, but without starting a fetch; callers
     * start it themselves.
     */
    public void resetContent() {
        cancelRunningTasks();

        resetFetchers();

        this.search = search;

    }

    /**
     * Removing entries during the loop is allowed because ConcurrentHashMap key set iterators are
     * weakly consistent and do not throw ConcurrentModificationException.
     */
    private void cancelRunningTasks() {
        // stop existing tasks for each type
        for (MessageesSectionType fs : fetchingTasks.keySet()) {
            CustomTask task = fetchingTasks.get(fs);
            if (task != null) {
                task.cancel();
                fetchingTasks.remove(fs);
            }
        }
    }


    /**
     * Registering the task before start() means taskIsStillValid already recognises it when its
     * results arrive.
     */
    private void fetchKlipFollowers(String searchQuery) {

        FollowersFetchTask fetchFollowersTask = createFetchFollowersTask(searchQuery);
        if (fetchFollowersTask == null) {
            appender.setNoResults(MessageesSectionType.FOLLOWERS);
        } else {
            fetchingTasks.put(MessageesSectionType.FOLLOWERS, fetchFollowersTask);
            appender.setFetching(MessageesSectionType.FOLLOWERS);
            fetchFollowersTask.start();
        }
    }



    /**
     * Seeds both counters to 0 on first use so the later unboxing in appendFetchedMessagees never
     * meets null. The start offset is the fetched count: with 26 already received, the next task
     * asks from position 26.
     */
    private FollowersFetchTask createFetchFollowersTask(String search) {
        if (fetchedItemsForFilterService.get(MessageesSectionType.FOLLOWERS) == null) {
            //init count
            fetchedItemsForFilterService.put(MessageesSectionType.FOLLOWERS, 0);
        }
        if (totalItemsForFilterService.get(MessageesSectionType.FOLLOWERS) == null) {
            //init count
            totalItemsForFilterService.put(MessageesSectionType.FOLLOWERS, 0);
        }


        FollowersFetchTask task = new FollowersFetchTask(userId,this, getHandler(), 
                reachabilityService, 
                fetchedItemsForFilterService.get(MessageesSectionType.FOLLOWERS), 
                search);
        return task;

    }



    private Handler getHandler() {
        return uiHandler;
    }
    
    
    /**
     * Worked example with a total of 60 and pages of 26, 26 and 8: the fetched count goes 26, 52,
     * 60, so more data stays true after the first two pages and turns false on the third, which
     * also runs checkNoResults.
     */
    @Override
    public void appendFetchedMessagees(Users resultsList,
            MessageesSectionType filterService) {
        // The task also sends null when a page came back empty, so an empty first page shows the
        // no-results state.
        if (resultsList == null) {	// fetching error
            checkNoResults(filterService);
        } else {

            // A stored total of 0 counts as unknown, so a later page can still supply it.
            if (totalItemsForFilterService.get(filterService) == null 
                    || totalItemsForFilterService.get(filterService) == 0) {
                // total not known yet, take it from this page
                totalItemsForFilterService.put(filterService, resultsList.getTotalCount());
            }

            // Users go into FOLLOWERS, the only section this class fetches.
            for (BasicUser f : resultsList.getUsersList()) {
                appender.addMessagee(MessageesSectionType.FOLLOWERS,f);
                incrementFriendsInSectionCount(MessageesSectionType.FOLLOWERS);

            }


            // The offset advances by the page's own count, not by how many users were appended.
            int fetchedItemsCount = fetchedItemsForFilterService.get(filterService);
            fetchedItemsCount += resultsList.getCount();

            fetchedItemsForFilterService.put(filterService, fetchedItemsCount);

            if (fetchedItemsCount < totalItemsForFilterService.get(filterService)) {
                appender.setMoreDataAvailable(filterService, true);

                logger.debug("FilterService for " + filterService + " fetched " 
                        + fetchedItemsCount + "items out of " + totalItemsForFilterService.get(filterService));
            } else {
                appender.setMoreDataAvailable(filterService, false);
                // With everything fetched, the empty state is shown only if no user ever reached
                // the section.
                checkNoResults(filterService);
            }
        }
    }
    private void incrementFriendsInSectionCount(MessageesSectionType section) {
        Integer count = friendsInSectionCount.get(section);
        if (count == null) {
            count = 0;
        }
        count++;
        friendsInSectionCount.put(section, count);
    }

    /**
     * Only clears to no-results when nothing was appended since the last reset, so a failed later
     * page keeps earlier users; other section types fall through unchanged.
     */
    private void checkNoResults(MessageesSectionType filterService) {
        switch(filterService) {
        case FOLLOWERS:{
            Integer friendsCount=friendsInSectionCount.get(MessageesSectionType.FOLLOWERS);
            //Set NO Results
            if(friendsCount == null || friendsCount == 0) {
                appender.setNoResults(MessageesSectionType.FOLLOWERS);
            }
            break;}
        }
    }

    /**
     * Requests the next page from the current offset, using the stored query.
     */
    public void fetchMoreRemoteFriendsForType(MessageesSectionType type) {
        fetchRemoteMessagees(type, this.search);
    }

    public MessageesAppender getAppender() {
        return appender;
    }

    public void setAppender(MessageesAppender appender) {
        this.appender = appender;
    }

    /**
     * Returns 0 when the section has no entry, for example after a reset and before its first
     * fetch.
     */
    public int getTotalCountForSection(MessageesSectionType sectionType) {
        return (totalItemsForFilterService.containsKey(sectionType)) 
                ? totalItemsForFilterService.get(sectionType) : 0;
    }

    /**
     * Returns false until createFetchFollowersTask has seeded both counters for the section.
     */
    public boolean sectionHasMoreData(MessageesSectionType sectionType) {
        return (fetchedItemsForFilterService.containsKey(sectionType) 
                && totalItemsForFilterService.containsKey(sectionType)) 
                ? (fetchedItemsForFilterService.get(sectionType) < totalItemsForFilterService.get(sectionType)) : false;
    }

    /**
     * A cancelled or superseded task is either no longer in the map or is a different object, so
     * its page is discarded.
     */
    @Override
    public boolean taskIsStillValid(CustomTask task,
            MessageesSectionType filterService) {
        return (fetchingTasks.containsKey(filterService) && fetchingTasks.get(filterService) == task);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
