/*
 * Shows follow-me requests in a list that loads its first page on resume or pull-to-refresh and
 * appends further pages as the user scrolls near the bottom. refreshContent resets the counters
 * and asks the controller for the first page. Its reply builds a new adapter and records the
 * server total. The scroll listener then calls the same controller method with the current counts
 * and appends each reply. The fields totalCount, currentCount, fetchRunning and
 * followMeRequestsAdapter gate paging, so no further page is requested until the first reply has
 * arrived. The screen needs the controller to accept the FOLLOW_ME_REQUESTS state, and leaving
 * through back restores the previous state.
 */
package com.solbera.view.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solbera.R;
import com.solbera.cache.BitmapLoader;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.FollowMeRequests;
import com.solbera.model.service.PhotoService;
import com.solbera.view.FollowMeRequestsListAdapter;
import com.solbera.view.KlipTextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class FollowMeRequestsActivity extends BaseKlipActivity {

    private static Logger logger = LoggerFactory.getLogger(FollowMeRequestsActivity.class);
    public static final String FOLLOW_ME_REQUEST_NOTIFICATION = "follow_me_request_notification";

    /**
     * Server-reported number of requests. refreshContent sets it to -1, so the guard currentCount
     * < totalCount (0 < -1) blocks paging until the first reply supplies the real total.
     */
    private int totalCount;
    /**
     * Number of requests loaded so far, passed to the controller together with totalCount on each
     * load.
     */
    private int currentCount;
    
    /**
     * Rows from the bottom at which the next page is requested: with 20 rows loaded, scrolling so
     * that firstVisibleItem + visibleItemCount reaches 16 starts a load.
     */
    private static final int PAGE_FETCH_DISTANCE = 4;
    
    private FollowMeRequestsListAdapter followMeRequestsAdapter;
    
    @Inject
    protected PhotoService photoService;

    @Inject
    protected BitmapLoader bitmapLoader;
    
    @InjectView(R.id.pullToRefresh)
    protected PullToRefreshListView pullToRefresh;
    
    @InjectView(R.id.no_requests)
    protected KlipTextView noRequestsView;

    private ListView followMeRequestsList;
    /**
     * True while a next-page load is in flight, so the many onScroll calls during one fling start
     * only one request.
     */
    private boolean fetchRunning = false;

    @Override
    protected void initContentView(final int screenWidth) {

        setContentView(R.layout.follow_me_requests);
    }

 
    @Override
    protected void doOnCreate(Bundle savedInstanceState) {

        // The screen stays open only if the controller accepts the move to the FOLLOW_ME_REQUESTS
        // state; onBackPressed undoes this move.
        if (!getKlipController().transitionApplicationState(ApplicationState.FOLLOW_ME_REQUESTS)) {
            finish();
        }          
        
        followMeRequestsList = pullToRefresh.getAdapterView();
        
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
                // Closes the refresh indicator after 30 seconds in case no reply ever reaches the
                // onRefreshComplete call in refreshContent.
                pullToRefresh.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        pullToRefresh.onRefreshComplete();
                    }

                }, 30000);
            }
        });
        
        followMeRequestsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                // Loads the next page only when no fetch is pending, the first page has built an
                // adapter, and fewer items are loaded than the server total. The trigger is the
                // list being within PAGE_FETCH_DISTANCE rows of its bottom.
                if (!fetchRunning && followMeRequestsAdapter != null && currentCount < totalCount
                        && firstVisibleItem + visibleItemCount >= totalItemCount - PAGE_FETCH_DISTANCE
                        && totalItemCount < totalCount) {
                    // Set before the request is sent so that scroll events arriving while it runs
                    // do not start a duplicate load.
                    fetchRunning = true;
                    klipController.loadMoreFollowMeRequests(totalCount, currentCount, new AsyncOperationCompletedHandlerableObserver<FollowMeRequests>() {

                        @Override
                        public Handler getHandler() {
                            return FollowMeRequestsActivity.this.getHandler();
                        }
                        
                        @Override
                        public void onAsyncOperationCompleted(FollowMeRequests requests) {

                            // Cleared before the checks, so a null reply or a finishing activity
                            // still lets a later scroll retry.
                            fetchRunning = false;
                            if (!isFinishing() && requests != null && followMeRequestsAdapter.getCount() <= totalCount) {
                                // currentCount advances by the reply's count, e.g. from 20 to 40
                                // after a 20-item page, and the next request passes 40.
                                currentCount +=requests.getCount();
                                followMeRequestsAdapter.addAll(requests.getUsers());
                                followMeRequestsAdapter.notifyDataSetChanged();
                            }
                        }

                    });
                }
            }
        });      
        
        final View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        };
        
        findViewById(R.id.back_button).setOnClickListener(backListener);
        findViewById(R.id.back_button_caret).setOnClickListener(backListener);
    }

    @Override
    protected void doOnResume() {
        refreshContent();
    }

    @Override
    public void refreshContent() {
        // Resetting to -1 and 0 requests the first page and also disables scroll paging until the
        // reply arrives.
        totalCount = -1;
        currentCount = 0;
        klipController.loadMoreFollowMeRequests(totalCount, currentCount, new AsyncOperationCompletedHandlerableObserver<FollowMeRequests>() {

            @Override
            public Handler getHandler() {
                return FollowMeRequestsActivity.this.getHandler();
            }

            @Override
            public void onAsyncOperationCompleted(FollowMeRequests requests) {
                
                totalCount = requests.getTotalCount();
                currentCount += requests.getCount();
                
                // A fresh adapter replaces the old one, so rows appended by earlier scroll pages
                // are dropped on each refresh; the adapter also receives totalCount.
                followMeRequestsAdapter = new FollowMeRequestsListAdapter(FollowMeRequestsActivity.this,
                        totalCount, requests.getUsers(), bitmapLoader);

                followMeRequestsList.setAdapter(followMeRequestsAdapter);
                pullToRefresh.onRefreshComplete();
                // The empty-state text is toggled only when the first page arrives; later pages
                // never hide or show it.
                if (requests.getUsers().size() == 0) {
                    noRequestsView.setVisibility(View.VISIBLE);
                }
                else {
                    noRequestsView.setVisibility(View.GONE);
                }
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        // Restores the state that doOnCreate left before finishing, then applies the exit
        // animation pair.
        getKlipController().transitionApplicationStateToPreviousState();
        finish();
        overridePendingTransition(R.anim.enter_from_left, R.anim.slide_right);
    }

}
