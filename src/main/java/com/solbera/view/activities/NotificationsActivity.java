/*
 * Lists the signed-in user's notifications in a pull-to-refresh list, filtered between
 * notifications about the user ("You") and about followed users ("Following"). initContentView
 * picks a layout by device and width and wires the buttons. doOnCreate builds the adapter and
 * closes the activity if the controller refuses to enter the FOLLOW_ME_REQUESTS state, and every
 * resume or refreshContent call refetches the data. The adapter calls back into this activity
 * through its listener interface to report notifications that became read and whether any
 * notifications arrived. Back navigation returns the controller to its previous application state
 * before finishing.
 */
package com.solbera.view.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import at.bookworm.widget.segcontrol.SegmentedControlButton;

import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.service.PhotoService;
import com.solbera.model.service.SocialService;
import com.solbera.view.KlipTextView;
import com.solbera.view.NotificationsListAdapter;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class NotificationsActivity extends BaseKlipActivity implements NotificationsListAdapter.OnNotificationToMarkAsReadListener {


    /**
     * Intent extra key; when present at resume, the You filter is clicked.
     */
    public static final String NOTIFICATION_SCREEN = "notification_screen";
    private NotificationsListAdapter notificationsAdapter;

    @InjectView(R.id.no_notifications)
    protected KlipTextView noNotificationsView;


    @Inject
    protected PhotoService photoService;

    @Inject
    protected SocialService socialService;

    @InjectView(R.id.notifications_back_button)private ImageButton backButton;
    @InjectView(R.id.back_button_caret)private View backButtonCaret;
    @InjectView(R.id.optionFollowing)protected SegmentedControlButton optionFollowing;
    @InjectView(R.id.optionYou)protected SegmentedControlButton optionYou;
    @InjectView(R.id.notificationTypeFilter)protected RadioGroup filteringOptions;

    @InjectView(R.id.notificationsPullToRefresh)
    PullToRefreshListView pullToRefresh;

    ListView notificationsList;

    private int currentTargetOption = 1;

    @Override
    protected void initContentView(int screenWidth) {
        // Tablets get their own layout; otherwise a 600-pixel-wide screen gets notifications_480,
        // and a 720-pixel or wider one gets notifications_720.
        if(DisplayUtils.amIOnTablet(this)){
            setContentView(R.layout.notifications_tablet);
        }else if (screenWidth < 720) {
            setContentView(R.layout.notifications_480);
        } else {
            setContentView(R.layout.notifications_720);
        }
        // Runs after setContentView because it uses the injected views of the chosen layout.
        connectButtons();
    }

    @Override
    public void onBackPressed() {
        // Undoes the state transition made in doOnCreate before leaving, as the two back buttons
        // also do.
        getKlipController().transitionApplicationStateToPreviousState();
        finish();
        this.overridePendingTransition(R.anim.enter_from_left, R.anim.slide_right);
    }

    private void connectButtons() {
        backButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getKlipController().transitionApplicationStateToPreviousState();
                finish();
                NotificationsActivity.this.overridePendingTransition(
                        R.anim.enter_from_left, R.anim.slide_right);
            }
        });
        backButtonCaret.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getKlipController().transitionApplicationStateToPreviousState();
                finish();
                NotificationsActivity.this.overridePendingTransition(
                        R.anim.enter_from_left, R.anim.slide_right);
            }
        });
        // Checked before the listener is attached, so the default selection does not call the
        // adapter, which is only created in doOnCreate.
        optionYou.setChecked(true);
        filteringOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup view, int optionId) {
                if(optionId == R.id.optionYou) {
                    notificationsAdapter.setFilterOption(NotificationsListAdapter.FilterOption.FILTER_YOU);
                } else {
                    notificationsAdapter.setFilterOption(NotificationsListAdapter.FilterOption.FILTER_FOLLOWING);
                }
            }
        });
    }

    @Override
    protected void doOnResume() {
        // Refetches on every resume, so returning to the screen shows current notifications.
        notificationsAdapter.fetchData(true);

        // Clicking the You button switches the filter through the RadioGroup listener set in
        // connectButtons.
        if (getIntent().getExtras() != null && getIntent().getExtras().get(NOTIFICATION_SCREEN) != null) {
            ((Integer) getIntent().getExtras().get(NOTIFICATION_SCREEN)).intValue();
            optionYou.performClick();
        }
    }

    @Override
    protected void doOnCreate(final Bundle savedInstanceState) {
        notificationsList = pullToRefresh.getAdapterView();
        setupListView();

        // If the controller refuses to enter the requests state, the activity closes right after
        // creation.
        if (!getKlipController().transitionApplicationState(ApplicationState.FOLLOW_ME_REQUESTS)) {
            finish();
        }
    }

    private void setupListView() {

        // A pull refetches the data, and the delayed runnable ends the refresh indicator 30000 ms
        // later, whether or not the fetch has finished.
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                notificationsAdapter.fetchData(true);

                pullToRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefresh.onRefreshComplete();
                    }
                }, 30000);
            }
        });

        // The row layout depends on display width: 720 pixels uses notification_item, and 800 or
        // more uses the tablet row.
        if (DisplayUtils.getDisplayWidth(getApplicationContext()) < 800) {
            notificationsAdapter = new NotificationsListAdapter(this, klipController, R.layout.notification_item, new ArrayList<>(), photoService, klipController.getLoggedInUserId());
        } else {
            notificationsAdapter = new NotificationsListAdapter(this, klipController, R.layout.notification_item_tablet, new ArrayList<>(), photoService, klipController.getLoggedInUserId());
        }


        // Registered so the adapter's read and empty-list callbacks reach this activity, and given
        // the pull-to-refresh view for its own use.
        notificationsAdapter.setNotificationsListener(this);
        notificationsAdapter.setPullToRefresh(pullToRefresh);
        notificationsList.setAdapter(notificationsAdapter);

    }

    @Override
    public void onNotificationRead(List<String> notificationIds) {
        // Sends a copy of the adapter's pending-read list, so additions made while the request
        // runs do not alter what is sent; the list is emptied only after the controller reports
        // success.
        if (notificationsAdapter.getNotificationsToMarkAsRead().size() > 0) {
            List<String> notificationsToMarkAsReadCopy = new ArrayList<String>(notificationsAdapter.getNotificationsToMarkAsRead());
            klipController.setReadNotifications(notificationsToMarkAsReadCopy, new AsyncOperationCompletedHandlerableObserver<Boolean>() {

                @Override
                public Handler getHandler() {
                    return NotificationsActivity.this.getHandler();
                }

                @Override
                public void onAsyncOperationCompleted(Boolean result) {
                    if (result) {
                        notificationsAdapter.getNotificationsToMarkAsRead().clear();
                    }
                }
            });
        }
    }

    @Override
    public void refreshContent() {
        notificationsAdapter.fetchData(true);
    }

    @Override
    public void onNoNotificationsReceived() {
        // Shown when the adapter reports an empty result; hidden again by onNotificationsReceived.
        noNotificationsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNotificationsReceived() {
        noNotificationsView.setVisibility(View.GONE);
    }
}
