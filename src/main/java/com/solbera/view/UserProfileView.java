/*
 * Shows one user's profile. It has a header with avatar, name, motto and counts, controls to
 * follow, block and message the user, and a mosaic grid that pages through the user's klips,
 * followees or followers. Callers inject the KlipController, Handler and BitmapLoader through
 * setters, then call setUser and refreshView. refreshView loads the user asynchronously; the
 * callback rebuilds the three list adapters, fills the header, reloads the selected grid tab and
 * sets which controls are visible. Child views are looked up by id on first use and cached in
 * fields, and most get their click listeners at that moment. The grid, photo and block callbacks
 * check isDisplayedUser, so results for a profile that has since been left are dropped.
 */
package com.solbera.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.cache.BitmapLoader;
import com.solbera.controller.KlipAsyncController;
import com.solbera.controller.KlipController;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.AsyncLoadableReference;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.Followee;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.Photo;
import com.solbera.model.domain.UpdateUserResult;
import com.solbera.model.domain.User;
import com.solbera.utils.HashtagUtils;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.activities.FindFriendsActivityEx;
import com.solbera.view.activities.NotificationsActivity;
import com.solbera.view.utils.BitmapUtils;
import com.solbera.view.utils.DisplayUtils;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives four kinds of callbacks: the grid reaching the end of its data, taps on klip
 * thumbnails, taps on user thumbnails, and tab changes in the selection bar.
 */
public class UserProfileView extends RelativeLayout implements MosaicListView.OnDataEndReachedListener,
    OnKlipThumbClickedListener, OnUserThumbClickedListener, KlipSelectionBar.OnSelectedListener {
  /**
   * Column counts for the grid. Klips use 2 columns and users 3. The tablet values (3 and 5) apply
   * on a landscape tablet when this view's id is not my_profile_view. The klips tab also uses 3 on
   * any landscape tablet whose display width is over 1600.
   */
  private static final int KLIPS_COLUMNS = 2;
  private static final int USERS_COLUMNS = 3;
  private static final int KLIPS_COLUMNS_TABLET = 3;
  private static final int USERS_COLUMNS_TABLET = 5;
  /**
   * setWebUrl appends this path directly to the given base with no separator, so the base must end
   * in a slash for this to form its own path segment.
   */
  private static final String APPHELP_BADGING = "apphelp_badging/en";
  private static Logger logger = LoggerFactory.getLogger(UserProfileView.class);

  private BitmapLoader bitmapLoader;
  private KlipController klipController;
  private Handler handler;

  private KlipSelectionBar profileSelectionBar;
  private KlipPullToRefreshView.OnPullToRefreshListener<MosaicListView> mosaicProfileViewRefreshListener;
  private View separator;
  private MosaicListAdapter currentMosaicProfileListAdapter;
  private UserKlipListAdapter userKlipListAdapter;
  private UserListAdapter<Followee> userFolloweeListAdapter;
  private UserListAdapter<Follower> userFollowerListAdapter;
  private MosaicKlipPullToRefreshView mosaicProfileViewPullToRefresh;
  private MosaicListView mosaicProfileView;
  private TextView profileKlipsCountView;
  private TextView profileFollowersCountView;
  private TextView profileFollowingCountView;
  private TextView profileBlockText;
  private TextView profileHeaderFollowers;
  private ImageView profileImage;
  private Bitmap profileAvatarEmptyBitmap;
  private Bitmap profileAvatarAddBitmap;
  private OnKlipThumbClickedListener onKlipThumbClickedListener;
  private User user;
  private String userId;
  /**
   * Reset to 0 by refreshView and incremented once per pull-to-refresh gesture. Callers read it
   * through getRefreshActionsCount.
   */
  private int refreshActionsCount = 0;
  /**
   * Origin tag recorded by refreshView and passed into the follow and unfollow timed events.
   */
  private String source;
  /**
   * Last tab index given to changeMosaicProfileDataSource while a user was loaded, returned by
   * getSelection.
   */
  private int selection;
  /**
   * Starts true until setUser compares the user's id with the logged-in id. It chooses between the
   * own-profile layout (editable motto, notifications, friends button) and the other-user layout
   * (follow, block, message).
   */
  private boolean isLoggedUser = true;
  private Uri badgeHelpUrl;
  /**
   * When false, the block and message views for another user's profile stay hidden.
   */
  private boolean loginMode;
  /**
   * When true, the selection bar's first lookup restores the tab saved in the main activity state,
   * and empty tabs are not skipped. The klips and followees callbacks clear it once their tab
   * settles.
   */
  private boolean rebuildLastState;
  /**
   * While true, an empty klips tab falls through to followees, and an empty followees tab to
   * followers. setUser sets it to true for each non-null user, and it is cleared once a tab is
   * finalized.
   */
  private boolean selectNonEmptyView =true;
  private ImageView badgeImage;
  private KlipTextView notificationCountView;
  private KlipTextView noResultsFound;
  /**
   * Local follower count seeded from the loaded user. It is updated right away by the follow and
   * unfollow buttons, without waiting for the server.
   */
  private int followerCount;
  /**
   * Decides the message button's behaviour: when enabled, a user who cannot be messaged gets a
   * request-to-follow dialog instead.
   */
  private boolean requestToFollowEnabled;

  // Header stuff
  private ImageButton profileBackButton;
  private ImageButton profileFriendsButton;
  private KlipTextView profileTitleText;
  private KlipTextView profileHandleText;
  private View profileHeader;
  private KlipEditText profileMottoText;
  private KlipTextView profileMottoTextReadOnly;
  private View profileInviteButton;
  private View profileFriendsDivider;
  private View profileFollowDivider;
  private View profileAddToCircleView;
  private View profileBlockView;
  private View profileMessageView;
  private View profileNotificationLayout;
  private KlipTextView profileFollowButton;
  private KlipTextView profileUnfollowButton;
  private View notificationsLayout;

  public UserProfileView(Context context) {
    super(context);
  }

  public UserProfileView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public UserProfileView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onFinishInflate() {

    super.onFinishInflate();
    init();
  }

  public void setRequestToFollowEnabled(boolean requestToFollowEnabled) {
    this.requestToFollowEnabled = requestToFollowEnabled;
  }

  public boolean isRequestToFollowEnabled() {
    return requestToFollowEnabled;
  }

  /**
   * Starts a fresh, non-forced load of the current userId. It also resets the refresh counter and
   * the grid's scrub count, so both measure activity since this call.
   */
  public void refreshView(String source) {
    this.source = source;
    refreshActionsCount = 0;
    if(mosaicProfileView != null){
      mosaicProfileView.resetScrubCount();
    }

    refreshUser(false);
  }

  public void setWebUrl(String webUrl) {
    // Stores the badge help address as the base URL plus the fixed badging path.
    badgeHelpUrl = Uri.parse(webUrl + APPHELP_BADGING);
  }

  public void setBitmapLoader(BitmapLoader bitmapLoader) {
    this.bitmapLoader = bitmapLoader;
  }

  public void setKlipController(KlipController klipController) {
    this.klipController = klipController;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  /**
   * Counts of 1000 or more are shortened to thousands with one truncated decimal. For 12345:
   * 12345/100 = 123, 123 % 10 = 3, 12345/1000 = 12, giving "12.3k". For 2049 the second digit is
   * 0, so the text is "2k". For 1999 it is "1.9k", because the digit is cut off rather than
   * rounded.
   */
  public void setNotificationCount(int notificationCount) {
    if(notificationCount >= 1000) {
      int notifCount = notificationCount / 100;
      int secondDigit = notifCount % 10;

      String count = "" + notificationCount / 1000;
      if(secondDigit != 0) {
        count += "." + secondDigit;
      }
      count += "k";
      getNotificationCountView().setText(count);
    }
    else {
      // Below 1000 the plain integer is shown.
      getNotificationCountView().setText(String.format("%d", notificationCount));
    }
  }

  /**
   * Only records the user and derives the flags; loading happens in refreshView. klipController
   * must already be set, and a non-null user needs a non-null id, because its id is compared with
   * the logged-in id. A null user clears userId, so the next refreshView goes to clearUser.
   */
  public void setUser(User user) {
    this.user = user;

    if(user != null) {
      // Profile ownership is decided by comparing ids, not by object identity.
      isLoggedUser = user.getUserId().equals(klipController.getLoggedInUserId());
      userId = user.getUserId();
      // Each newly set user starts the search for a non-empty tab again.
      selectNonEmptyView =true;
    }
    else {
      userId = null;
      isLoggedUser = false;
    }
  }

  public User getUser() {
    return user;
  }

  public void setLoginMode(boolean loginMode) {
    this.loginMode = loginMode;
  }

  /**
   * Switches the header between own-profile and other-user layouts. It dereferences user
   * throughout, so it runs only after refreshUser has stored a non-null user. It must also run
   * after populateUserProfileHeader, because some visibilities set there are overridden here.
   */
  private void setUiMode() {
    if(isLoggedUser) {
      // User is the logged in user
      getProfileFriendsButton().setVisibility(View.VISIBLE);
      getProfileFollowButton().setVisibility(View.GONE);
      getProfileUnfollowButton().setVisibility(View.GONE);
      getProfileFollowDivider().setVisibility(View.GONE);
      getSeparator().setVisibility(View.GONE);
      getProfileBlockView().setVisibility(View.GONE);
      getProfileAddToCircleButton().setVisibility(View.GONE);
      getProfileMessageView().setVisibility(View.GONE);
      getProfileNotificationLayout().setVisibility(View.VISIBLE);
      // The own profile shows the name in the title text, so the separate header that carries name
      // and follower count is hidden.
      getProfileHeader().setVisibility(View.GONE);

      getProfileTitleText().setText(user.getFullName());
      getProfileTitleText().setVisibility(View.VISIBLE);
      getProfileMottoText().setVisibility(View.VISIBLE);
      getProfileMottoTextReadOnly().setVisibility(View.INVISIBLE);
      populateProfileMotto();

      // The handle is shown with an "@" prefix only when it is non-blank. Otherwise the handle row
      // collapses with GONE.
      if(user.getHandle() != null && user.getHandle().trim().length() > 0) {
        getProfileHandleText().setText("@" + user.getHandle());
        getProfileHandleText().setVisibility(View.VISIBLE);
      }
      else {
        getProfileHandleText().setText("");
        getProfileHandleText().setVisibility(View.GONE);
      }
      getProfileFriendsDivider().setVisibility(View.VISIBLE);
      getNoResultsFound().setVisibility(View.GONE);
    }
    else {
      // User is some other user
      getProfileInviteButton().setVisibility(View.GONE);
      getProfileFollowDivider().setVisibility(View.VISIBLE);

      getProfileFriendsButton().setVisibility(View.GONE);
      getProfileFriendsDivider().setVisibility(View.GONE);

      getSeparator().setVisibility(View.VISIBLE);

      // Block and message controls for another user appear only in login mode.
      if(loginMode) {
        getProfileBlockView().setVisibility(View.VISIBLE);

        // With request-to-follow on, the message view is shown whenever the caller has not blocked
        // the user, because its click handler can turn into a follow request. Without it, the view
        // is shown only when the user can be messaged.
        if(isRequestToFollowEnabled()) {
          if(user != null && !user.getBlockedByCaller()) {
            getProfileMessageView().setVisibility(View.VISIBLE);
          }
        } else {
          if(user.isMessageableByCaller()) {
            getProfileMessageView().setVisibility(View.VISIBLE);
          }
          else {
            getProfileMessageView().setVisibility(View.GONE);
          }
        }
        getProfileAddToCircleButton().setVisibility(View.GONE);
      }
      else {
        getProfileBlockView().setVisibility(View.GONE);
        getProfileMessageView().setVisibility(View.GONE);
        getProfileAddToCircleButton().setVisibility(View.GONE);
      }

      getProfileNotificationLayout().setVisibility(View.GONE);

      getProfileHeader().setVisibility(View.VISIBLE);
      // Fills the header's name and follower text for the other user.
      populateProfileHeader();

      getProfileMottoText().setVisibility(View.INVISIBLE);
      getProfileMottoTextReadOnly().setVisibility(View.VISIBLE);
      populateProfileMotto();
      getProfileTitleText().setText(getResources().getString(R.string.TITLE_USER_PROFILE));

      getProfileTitleText().setVisibility(View.GONE);
      getProfileHandleText().setText("");
      getProfileHandleText().setVisibility(View.GONE);

      getNoResultsFound().setVisibility(View.GONE);
    }
  }

  /**
   * Writes the motto into the editable field for the own profile and into the read-only field for
   * others. When the motto is null or blank, the text is emptied and a hint built from the
   * displayable name is shown. When text is present, the hint is cleared and
   * HashtagUtils.addApplicationLinks runs on the field.
   */
  private void populateProfileMotto() {
    String motto = user.getMotto();
    if(isLoggedUser) {
      if(motto != null && motto.trim().length() > 0) {
        getProfileMottoText().setText(motto);
        HashtagUtils.addApplicationLinks(getProfileMottoText());
        getProfileMottoText().setHint("");
      }
      else {
        getProfileMottoText().setText("");
        getProfileMottoText().setHint(
            getContext().getString(R.string.profile_motto_own_user_hint, user.getDisplayableName()));
      }
    }
    else {
      if(motto != null && motto.trim().length() > 0) {
        getProfileMottoTextReadOnly().setText(motto);
        HashtagUtils.addApplicationLinks(getProfileMottoTextReadOnly());
        getProfileMottoTextReadOnly().setHint("");
      }
      else {
        getProfileMottoTextReadOnly().setText("");
        getProfileMottoTextReadOnly().setHint(
            getContext().getString(R.string.profile_motto_other_user_hint, user.getDisplayableName()));
      }
    }
  }

  /**
   * Copies the display name and follower total into the other-user header.
   */
  private void populateProfileHeader() {
    TextView profileName = (TextView) getProfileHeader().findViewById(R.id.klipview_header_profile_name);
    String name = getUserDisplayableName();

    profileName.setText(name);
    int followers = user.getFollowerTotalCount();
    
    setNavBarFollowers(followers);
  }

  protected String getUserDisplayableName() {
    String name = user.getHandle();
    if(name != null && ! name.equals("")) {
      name = "@" + name;
    }
    else {
      name = "";
      if (user.getFirstName() != null) {
        name += user.getFirstName() + " ";
      }
      if (user.getLastName() != null) {
        name += user.getLastName();
      }
    }
    return name;
  }

  /**
   * Writes the count, a space and a singular or plural label. 1 uses the follower string; 0, 2 and
   * every other value use the followers string.
   */
  private void setNavBarFollowers(int followers) {
    String followersText = String.valueOf(followers) + " ";
    if(followers == 1) {
      followersText += getContext().getString(R.string.follower);
    }
    else {
      followersText += getContext().getString(R.string.followers);
    }
    getProfileHeaderFollowers().setText(followersText);
  }

  /**
   * Getting the pull-to-refresh container here also wires its refresh listener and the phone zoom
   * view on first use. The grid is then cached and reports its end of data back to this view.
   */
  private void init() {
    mosaicProfileView = (MosaicListView) getMosaicProfileViewPullToRefresh().findViewById(R.id.mosaicProfileView);
    mosaicProfileView.setOnDataEndReachedListener(this);
  }

  /**
   * Built only when none is cached, over the current user's live klip list, so user must be
   * non-null. refreshUser and clearUser set the field to null, so the next call binds to the newly
   * loaded user's list.
   */
  private UserKlipListAdapter getUserKlipListAdapter() {
    if(userKlipListAdapter == null) {
      userKlipListAdapter = new UserKlipListAdapter(getContext(), user.getUserKlips(), bitmapLoader);
      userKlipListAdapter.setKlipThumbClickedListener(this);
    }
    return userKlipListAdapter;
  }

  /**
   * Same lazy pattern over the user's followee list; user thumbnail taps route back to this view.
   */
  private UserListAdapter<Followee> getUserFolloweeListAdapter() {
    if(userFolloweeListAdapter == null) {
      userFolloweeListAdapter = new UserListAdapter<Followee>(getContext(), user.getUserFollowees(), bitmapLoader);
      userFolloweeListAdapter.setUserThumbClickedListener(this);
    }
    return userFolloweeListAdapter;
  }

  /**
   * Same lazy pattern over the user's follower list.
   */
  private UserListAdapter<Follower> getUserFollowerListAdapter() {
    if(userFollowerListAdapter == null) {
      userFollowerListAdapter = new UserListAdapter<Follower>(getContext(), user.getUserFollowers(), bitmapLoader);
      userFollowerListAdapter.setUserThumbClickedListener(this);
    }
    return userFollowerListAdapter;
  }

  /**
   * On first use this finds the container and wires two things. First, on phones and on tablets in
   * portrait, the zoom view from this layout is injected into the grid; tablet landscape takes the
   * activity's zoom view in changeMosaicProfileDataSource instead. Second, it installs the
   * pull-to-refresh listener.
   */
  private MosaicKlipPullToRefreshView getMosaicProfileViewPullToRefresh() {
    if(mosaicProfileViewPullToRefresh == null) {
      mosaicProfileViewPullToRefresh = (MosaicKlipPullToRefreshView) findViewById(R.id.mosaicProfileViewPullToRefresh);
      MosaicListView mosaicListView = (MosaicListView) mosaicProfileViewPullToRefresh.findViewById(R.id.mosaicProfileView);

      if(!DisplayUtils.amIOnTablet(getContext()) || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
        // Inject the ziv so the mosaic view is able to query it.
        ZoomingImageView zoomingImageView = (ZoomingImageView) findViewById(R.id.profileZoomImageView);
        mosaicListView.setZoomingImageView(zoomingImageView);
        zoomingImageView.setContainerView(mosaicProfileViewPullToRefresh);
      }

      mosaicProfileViewRefreshListener = new KlipPullToRefreshView.OnPullToRefreshListener<MosaicListView>() {
        @Override
        public void onRefreshRequested(MosaicListView targetView) {
          // Each pull counts as one refresh action and forces a reload that bypasses any cached
          // user.
          refreshActionsCount++;
          refreshUser(true);
        }
      };
      mosaicProfileViewPullToRefresh.setRefreshListener(mosaicProfileViewRefreshListener);
    }
    return mosaicProfileViewPullToRefresh;
  }

  /**
   * Loads the next page for whichever tab's adapter the grid currently shows, chosen by identity
   * comparison. The observer tells the grid that more data is available only if the result is
   * still the displayed user.
   */
  @Override
  public void onDataEndReached(MosaicListView view) {
    if(view == mosaicProfileView) {
      AsyncOperationCompletedHandlerableObserver<User> observer = new AsyncOperationCompletedHandlerableObserver<User>() {

        @Override
        public Handler getHandler() {
          return handler;
        }

        @Override
        public void onAsyncOperationCompleted(User user) {
          if(isDisplayedUser(user)) {
            mosaicProfileView.onMoreDataAvailable();
          }
        }
      };
      // The getters build an adapter when none is cached, so these comparisons can also create
      // adapters. Only the one the grid was given can match.
      if (currentMosaicProfileListAdapter == getUserKlipListAdapter()) {
        klipController.loadMoreKlipsFromUser(user, observer);
      } else if (currentMosaicProfileListAdapter == getUserFolloweeListAdapter()) {
        klipController.loadMoreFolloweesFromUser(user, isLoggedUser, observer);
      } else if (currentMosaicProfileListAdapter == getUserFollowerListAdapter()) {
        klipController.loadMoreFollowersFromUser(user, observer);
      }
    }
  }

  @Override
  public void handleKlipThumbClicked(ImageView thumb, Klip klip, Rect thumbRectInContainerView) {
    if(onKlipThumbClickedListener != null) {
      onKlipThumbClickedListener.handleKlipThumbClicked(thumb, klip, thumbRectInContainerView);
    }
  }

  @Override
  public void handleUserThumbClicked(ImageView thumb, BasicUser user) {
    if(!user.isPlaceholder()) {
      klipController.showUserProfile(user, "profile");
    } else {
      startFindFriends();
    }
  }

  /**
   * Switches the grid to the tab at the given index, a ProfileKlipSelectionBarButton constant. A
   * tab reloads only when its adapter is not already shown or refresh is true; otherwise nothing
   * is fetched, but the index is still recorded. With no user loaded, the view is cleared instead.
   */
  private void changeMosaicProfileDataSource(final int selection, final boolean refresh) {
    if(user == null){
      logger.warn("changeMosaicProfileDataSource() received with a null user refresh =  " + refresh);
      clearUser();
      return;
    }
    else {
      // On a landscape tablet the zoom view belongs to the hosting activity, so the context must
      // be a BaseKlipActivity here.
      if(DisplayUtils.amIOnTablet(getContext()) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        // Inject the ziv so the mosaic view is able to query it.
        ZoomingImageView zoomingImageView = (ZoomingImageView) ((BaseKlipActivity) getContext()).findViewById(R.id.zoomImageView);
        mosaicProfileView.setZoomingImageView(zoomingImageView);
      }

      switch (selection) {
        case ProfileKlipSelectionBarButton.USER_KLIPS:
          if (currentMosaicProfileListAdapter != getUserKlipListAdapter() || refresh) {
            // view as list of Klips
            getNoResultsFound().setVisibility(View.GONE);
            // The list is emptied and the available count set to -1 before loading. If the load
            // does not update the count, the callback's check for zero or fewer treats the tab as
            // empty.
            user.setAvailableUserKlips(-1);
            user.getUserKlips().clear();
            klipController.loadMoreKlipsFromUser(user, new AsyncOperationCompletedHandlerableObserver<User>() {

              @Override
              public Handler getHandler() {
                return handler;
              }

              @Override
              public void onAsyncOperationCompleted(User result) {
                // Update the mosaic view only when changeMosaicProfileDataSource still waits for the same user
                // (user could have navigated to another profile view while we were loading)
                if(isDisplayedUser(result)) {
                  // If the user switched tabs while loading, nothing is shown from this result;
                  // only the pull-to-refresh spinner is stopped.
                  if(getProfileSelectionBar().getSelectedButtonIndex() == ProfileKlipSelectionBarButton.USER_KLIPS) {
                    // this is still the selected view
                    if (selectNonEmptyView && 
                        result.getAvailableUserKlips() <= 0 && 
                        !rebuildLastState) {
                      // the selected tab has no data ... switch to followee view if have data
                      getProfileSelectionBar().selectButton(ProfileKlipSelectionBarButton.FOLLOWING);
                      changeMosaicProfileDataSource(getProfileSelectionBar().getSelectedButtonIndex(), refresh);
                    } else {
                      selectNonEmptyView = false;
                      rebuildLastState = false;
                      // Example: another user's profile on a landscape tablet gets 3 columns. The
                      // my_profile_view instance there gets 2 unless the display is wider than
                      // 1600. A phone gets 2.
                      int columns;
                      if((isTabletLandscape() && getId() != R.id.my_profile_view)) {
                        columns = KLIPS_COLUMNS_TABLET;
                      } else {
                        columns = KLIPS_COLUMNS;
                      }
                      if(DisplayUtils.getDisplayWidth(getContext()) > 1600 && isTabletLandscape()){
                        columns = KLIPS_COLUMNS_TABLET;
                      }
                      if(mosaicProfileView.getColumnsCount() != columns) {
                        mosaicProfileView.setColumnsCount(columns);
                      }
                      // Showing the adapter also records it as current and ends the
                      // pull-to-refresh spinner.
                      selectMosaicProfileViewAdapter(getUserKlipListAdapter());
                      // The empty message differs for the own klips and another user's klips.
                      if(result.getAvailableUserKlips() <= 0) {
                        if(isLoggedUser) {
                          getNoResultsFound().setText(R.string.my_klips_no_results);
                          getNoResultsFound().setVisibility(View.VISIBLE);
                        }
                        else {
                          getNoResultsFound().setText(R.string.user_klips_no_results);
                          getNoResultsFound().setVisibility(View.VISIBLE);
                        }
                      }
                      else{
                        getNoResultsFound().setVisibility(View.GONE);
                      }
                    }
                  } else {
                    selectNonEmptyView = false;
                    rebuildLastState = false;
                    getMosaicProfileViewPullToRefresh().notifyRefreshCompleted();
                  }
                }
              }
            });
          }

          break;
        case ProfileKlipSelectionBarButton.FOLLOWING:
          if (currentMosaicProfileListAdapter != getUserFolloweeListAdapter() || refresh) {
            // view as list of Followees
            getNoResultsFound().setVisibility(View.GONE);
            user.setAvailableUserFollowees(-1);
            user.getUserFollowees().clear();
            klipController.loadMoreFolloweesFromUser(user, isLoggedUser, new AsyncOperationCompletedHandlerableObserver<User>() {

              @Override
              public Handler getHandler() {
                return handler;
              }

              @Override
              public void onAsyncOperationCompleted(User result) {
                // Update the mosaic view only when changeMosaicProfileDataSource still waits for the same user
                // (user could have navigated to another profile view while we were loading)
                if(isDisplayedUser(result)) {
                  // Same staleness check as klips: a tab change during the load only ends the
                  // spinner.
                  if(getProfileSelectionBar().getSelectedButtonIndex() == ProfileKlipSelectionBarButton.FOLLOWING) {
                    // this is still the selected view
                    if (selectNonEmptyView && 
                        result.getAvailableUserFollowees() <= 0 &&
                        !rebuildLastState) {
                      // the selected tab has no data ... switch to followers view if have data
                      getProfileSelectionBar().selectButton(ProfileKlipSelectionBarButton.FOLLOWERS);
                      changeMosaicProfileDataSource(getProfileSelectionBar().getSelectedButtonIndex(), refresh);
                    } else {
                      // this is the final view
                      selectNonEmptyView = false;
                      rebuildLastState = false;
                      // User tiles use 3 columns, or 5 on a landscape tablet for a view that is
                      // not my_profile_view. The extra wide-display rule applies only to klips.
                      int i;
                      if((isTabletLandscape() && getId() != R.id.my_profile_view)) {
                        i = USERS_COLUMNS_TABLET;
                      } else {
                        i = USERS_COLUMNS;
                      }
                      if(mosaicProfileView.getColumnsCount() != i) {
                        mosaicProfileView.setColumnsCount(i);
                      }
                      selectMosaicProfileViewAdapter(getUserFolloweeListAdapter());
                    }
                    // when users are 0 and it is not us 
                    if (!isLoggedUser && result.getAvailableUserFollowees() <= 0) {
                      getNoResultsFound().setText(getContext().getString(R.string.user_following_no_results, 
                                                                         user.getDisplayableName()));
                      getNoResultsFound().setVisibility(View.VISIBLE);
                    }
                    else {
                      getNoResultsFound().setVisibility(View.GONE);
                    }
                  } else {
                    selectNonEmptyView = false;
                    rebuildLastState = false;
                    getMosaicProfileViewPullToRefresh().notifyRefreshCompleted();
                  }
                }
              }
            });
          }
          break;
        case ProfileKlipSelectionBarButton.FOLLOWERS:
          if (currentMosaicProfileListAdapter != getUserFollowerListAdapter() || refresh) {
            // view as list of Followers
            getNoResultsFound().setVisibility(View.GONE);
            user.setAvailableUserFollowers(-1);
            user.getUserFollowers().clear();
            klipController.loadMoreFollowersFromUser(user, new AsyncOperationCompletedHandlerableObserver<User>() {

              @Override
              public Handler getHandler() {
                return handler;
              }

              @Override
              public void onAsyncOperationCompleted(User result) {
                // Update the mosaic view only when changeMosaicProfileDataSource still waits for the same user
                // (user could have navigated to another profile view while we were loading)
                if(isDisplayedUser(result)) {
                  // Followers is the last tab in the fallback chain, so the non-empty search ends
                  // here whichever tab is selected. rebuildLastState is left unchanged.
                  selectNonEmptyView = false;
                  if(getProfileSelectionBar().getSelectedButtonIndex() == ProfileKlipSelectionBarButton.FOLLOWERS) {
                    int columns;
                    if((isTabletLandscape() && getId() != R.id.my_profile_view)) {
                      columns = USERS_COLUMNS_TABLET;
                    } else {
                      columns = USERS_COLUMNS;
                    }
                    if(mosaicProfileView.getColumnsCount() != columns) {
                      mosaicProfileView.setColumnsCount(columns);
                    }
                    selectMosaicProfileViewAdapter(getUserFollowerListAdapter());
                    // An own empty follower list gets a fixed message; another user's includes
                    // their displayable name.
                    if(result.getAvailableUserFollowers() <= 0) {
                      if(isLoggedUser) {
                        getNoResultsFound().setText(R.string.followers_no_results);
                        getNoResultsFound().setVisibility(View.VISIBLE);
                      }
                      else {
                        getNoResultsFound().setText(getContext().getString(R.string.user_followers_no_results,
                                                                           user.getDisplayableName()));
                        getNoResultsFound().setVisibility(View.VISIBLE);
                      }
                    }
                    else{
                      getNoResultsFound().setVisibility(View.GONE);
                    }
                  } else {
                    getMosaicProfileViewPullToRefresh().notifyRefreshCompleted();
                  }
                }
              }
            });
          }
          break;
      }

      // Recorded even when the tab did not need reloading.
      this.selection = selection;
    }
  }

  /**
   * True only on a tablet in landscape; other layout decisions here depend on it.
   */
  private boolean isTabletLandscape() {
    return DisplayUtils.amIOnTablet(getContext()) && 
        getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * The first lookup chooses the starting tab. When rebuilding, it restores the tab saved in the
   * main activity state. Otherwise it selects klips and saves that as the current tab. The
   * listener is registered only after this selection is made.
   */
  private KlipSelectionBar getProfileSelectionBar() {
    if(profileSelectionBar == null) {
      profileSelectionBar = (KlipSelectionBar) findViewById(R.id.profileSelectionBar);
      if(rebuildLastState) {
        // Rebuilding from the saved state ... we already preserved the list of followers/followees
        profileSelectionBar.selectButton(klipController.getKlipModel().getMainActivityState().selectedTab);
      } else {
        // Starting fresh ... no data ... we will sequentially query for the non empty list
        profileSelectionBar.selectButton(ProfileKlipSelectionBarButton.USER_KLIPS);
        klipController.getKlipModel().getMainActivityState().selectedTab = ProfileKlipSelectionBarButton.USER_KLIPS;
      }
      profileSelectionBar.setOnSelectedListener(this);
    }
    return profileSelectionBar;
  }

  /**
   * Resets the bar's indicator, then selects the klips tab.
   */
  public void resetToKlipsTab() {
    getProfileSelectionBar().resetIndicator();
    getProfileSelectionBar().selectButton(ProfileKlipSelectionBarButton.USER_KLIPS);
  }

  /**
   * Same as resetToKlipsTab, but ends on the followers tab.
   */
  public void selectFollowersTab() {
    getProfileSelectionBar().resetIndicator();
    getProfileSelectionBar().selectButton(ProfileKlipSelectionBarButton.FOLLOWERS);
  }

  private View getProfileFriendsDivider() {
    if(profileFriendsDivider == null) {
      profileFriendsDivider = findViewById(R.id.profile_friends_divider);
    }
    return profileFriendsDivider;
  }

  public void setProfileFriendsDivider(View profileFriendsDivider) {
    this.profileFriendsDivider = profileFriendsDivider;
  }

  private View getProfileFollowDivider() {
    if(profileFollowDivider == null) {
      profileFollowDivider = findViewById(R.id.profile_follow_divider);
    }
    return profileFollowDivider;
  }

  public void setProfileFollowDivider(View profileFollowDivider) {
    this.profileFollowDivider = profileFollowDivider;
  }

  /**
   * The follower label lives inside the other-user header, not in the selection bar.
   */
  private TextView getProfileHeaderFollowers() {
    if(profileHeaderFollowers == null) {
      profileHeaderFollowers = (TextView) getProfileHeader().findViewById(R.id.klipview_header_followers);
    }
    return profileHeaderFollowers;
  }

  /**
   * The adapter stored here is what onDataEndReached and the tab-reload checks compare against by
   * identity.
   */
  private void selectMosaicProfileViewAdapter(MosaicListAdapter mosaicListAdapter) {
    currentMosaicProfileListAdapter = mosaicListAdapter;
    mosaicProfileView.setListAdapter(currentMosaicProfileListAdapter);
    getMosaicProfileViewPullToRefresh().notifyRefreshCompleted();
  }

  /**
   * Chooses the avatar. With no picture, or a photo whose path is not loaded yet, it shows a
   * placeholder: the add image for the own profile, the empty image for others. If the user has a
   * picture, the photo is fetched asynchronously and shown when a path arrives for the displayed
   * user. When a path is already known, the file is decoded directly. Afterwards it sets the block
   * and follow controls and the three counts.
   */
  private void populateUserProfileHeader() {
    Photo photo = (Photo) user.getUserPhoto().getReference();
    if(!user.isHavingPicture() || (photo == null || photo.getPath() == null)) {
      if(isLoggedUser) {
        getProfileImage().setImageBitmap(getProfileAvatarAddBitmap(getContext()));
      }
      else {
        getProfileImage().setImageBitmap(getProfileAvatarEmptyBitmap(getContext()));
      }

      if(user.isHavingPicture()) {
        klipController.getUserPhotoAsync(user, new AsyncOperationCompletedHandlerableObserver<BasicUser>() {

          @Override
          public void onAsyncOperationCompleted(BasicUser user) {
            // Shows the photo only if the callback's user is still displayed and now has a photo
            // path; otherwise the placeholder stays.
            if (user == null ||
                user.getUserId() == null || !isDisplayedUser(user) ||
                user.getUserPhoto() == null || user.getUserPhoto().getReference() == null ||
                ((Photo) user.getUserPhoto().getReference()).getPath() == null) {
              // No photo available yet
            } else {
              displayUserProfileImage();
            }
          }

          @Override
          public Handler getHandler() {
            return handler;
          }
        });

        // Checked again right after the request in case the reference already holds a path.
        Photo photo1 = (Photo) user.getUserPhoto().getReference();
        if(photo1 != null && photo1.getPath() != null) {
          displayUserProfileImage();
        }
      }
    }
    else {

      displayUserProfileImage();
    }

    if(isLoggedUser) {
      getProfileBlockView().setVisibility(View.GONE);
      getProfileAddToCircleButton().setVisibility(View.GONE);
      // The own profile hides the notification bubble layout here; setUiMode shows the same
      // notificationsLayout id again afterwards.
      getNotificationsLayout().setVisibility(View.GONE);
    }
    else {
      getProfileBlockView().setVisibility(View.VISIBLE);
      getProfileAddToCircleButton().setVisibility(View.GONE);
      // For other users, the block label and follow buttons are refreshed from the loaded flags.
      updateBlockButton();
      updateFollowButtons();
    }

    getProfileKlipsCountView().setText(String.valueOf(user.getOwnedKlipsCount()));
    getProfileFollowersCountView().setText(String.valueOf(user.getFollowerTotalCount()));
    getProfileFollowingCountView().setText(String.valueOf(user.getFolloweeTotalCount()));
    // Seeds the local counter that the follow and unfollow buttons adjust.
    followerCount = user.getFollowerTotalCount();

  }

  @Override
  public void onSelected(int index, View view) {
    changeMosaicProfileDataSource(index, false);

    // always set the index of the last tab accessed
    klipController.getKlipModel().getMainActivityState().selectedTab = index;
  }

  /**
   * The three count labels are children of the selection bar, so they are found through it.
   */
  private TextView getProfileKlipsCountView() {
    if(profileKlipsCountView == null){
      profileKlipsCountView = (TextView) getProfileSelectionBar().findViewById(R.id.profileKlipsCount);
    }
    return profileKlipsCountView;
  }

  private TextView getProfileFollowersCountView() {
    if(profileFollowersCountView == null){
      profileFollowersCountView = (TextView) getProfileSelectionBar().findViewById(R.id.profileFollowersCount);
    }
    return profileFollowersCountView;
  }

  public TextView getProfileFollowingCountView() {
    if(profileFollowingCountView == null){
      profileFollowingCountView = (TextView) getProfileSelectionBar().findViewById(R.id.profileFollowingCount);
    }
    return profileFollowingCountView;
  }

  private KlipTextView getNotificationCountView() {
    if(notificationCountView == null){
      notificationCountView = (KlipTextView) findViewById(R.id.notificationCount);
    }
    return notificationCountView;
  }

  /**
   * Looked up on first use and registered for a context menu on the hosting Activity. A tap opens
   * the menu. The long-click listener returns true, so a long press is consumed and does not open
   * the menu a second way.
   */
  private ImageView getProfileImage () {
    if(profileImage == null) {
      profileImage = (ImageView) findViewById(R.id.profileImage);
      profileImage.getMeasuredWidth();
      ((Activity)getContext()).registerForContextMenu(profileImage);

      profileImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          view.showContextMenu();
        }
      });

      profileImage.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          return true;
        }
      });
    }
    return profileImage;
  }

  private View getSeparator() {
    if(separator == null) {
      separator = findViewById(R.id.separator);
    }
    return separator;
  }

  private ImageButton getProfileFriendsButton() {
    // The friends button gets its click listener when first looked up.
    if( profileFriendsButton == null) {
      profileFriendsButton = (ImageButton) findViewById(R.id.profile_friends_button);
      setProfileFriendsOnClickListener();
    }
    return profileFriendsButton;
  }

  private KlipTextView getNoResultsFound() {
    if( noResultsFound == null) {
      noResultsFound = (KlipTextView) findViewById(R.id.profile_no_results_found);
    }
    return noResultsFound;
  }

  /**
   * An injected button also gets the find-friends listener attached.
   */
  public void setProfileFriendsButton(ImageButton profileFriendsButton) {
    this.profileFriendsButton = profileFriendsButton;
    setProfileFriendsOnClickListener();
  }

  /**
   * Opens the find-friends screen.
   */
  private void setProfileFriendsOnClickListener() {
    profileFriendsButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        startFindFriends();
      }
    });
  }

  private View getProfileHeader() {
    if(profileHeader == null) {
      profileHeader = findViewById(R.id.profile_header);
    }
    return profileHeader;
  }

  public void setProfileHeader(View profileHeader) {
    this.profileHeader = profileHeader;
  }

  private KlipTextView getProfileFollowButton() {
    if(profileFollowButton == null) {
      profileFollowButton = (KlipTextView) findViewById(R.id.profile_follow_button);
      // The listener is attached once, on first lookup or through the setter.
      setProfileFollowButtonOnClickListener();
    }
    return profileFollowButton;
  }

  public void setProfileFollowButton(KlipTextView profileFollowButton) {
    this.profileFollowButton = profileFollowButton;
    setProfileFollowButtonOnClickListener();
  }

  private void setProfileFollowButtonOnClickListener() {
    // Runs only when the login check returns false. The UI is updated right away: the button swaps
    // to unfollow and the count rises by one before display (41 becomes 42 in both the selection
    // bar and the header). The FOLLOW timed event then goes to the controller with the stored
    // source.
    profileFollowButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        String action = "follow"; 
        if(!((BaseKlipActivity)getContext()).openLoginRequiredDialogIfNotLoggedIn(R.string.TITLE_KLIP_ACTION_DIALOG,
                                                                                  R.string.MESSAGE_KLIP_ACTION_DIALOG,
                                                                                  "profile",
                                                                                  action,
                                                                                  null,
                                                                                  user.getUserId())) {
          showUnfollowButton();
          getProfileFollowersCountView().setText("" + ++followerCount);
          setNavBarFollowers(followerCount);
          // Send the follow event
          klipController.initTimedEvent(KlipAsyncController.FOLLOW, (Activity)getContext(), user, null, source, null);
        }
      }
    });
  }

  private KlipTextView getProfileUnfollowButton() {
    if(profileUnfollowButton == null) {
      profileUnfollowButton = (KlipTextView) findViewById(R.id.profile_unfollow_button);
      setProfileUnfollowButtonOnClickListener();
    }
    return profileUnfollowButton;
  }

  public void setProfileUnfollowButton(KlipTextView profileUnfollowButton) {
    this.profileUnfollowButton = profileUnfollowButton;
  }

  private void setProfileUnfollowButtonOnClickListener() {
    // Same login gate as follow. The count drops by one but not below 0, so 0 stays 0 and 42
    // becomes 41. The UNFOLLOW timed event is then sent.
    profileUnfollowButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        String action = "unfollow"; 
        if(!((BaseKlipActivity)getContext()).openLoginRequiredDialogIfNotLoggedIn(R.string.TITLE_KLIP_ACTION_DIALOG,
                                                                                  R.string.MESSAGE_KLIP_ACTION_DIALOG,
                                                                                  "profile",
                                                                                  action,
                                                                                  null,
                                                                                  user.getUserId())) {
          showFollowButton();
          if(followerCount > 0) {
            followerCount--;
          }
          getProfileFollowersCountView().setText("" + followerCount);   
          setNavBarFollowers(followerCount);
          // Send the unfollow event
          klipController.initTimedEvent(KlipAsyncController.UNFOLLOW, (Activity)getContext(), user, null, source, null);
      }
      }
    });
  }

  private View getProfileInviteButton() {
    if(profileInviteButton == null) {
      profileInviteButton =  findViewById(R.id.profile_invite_button);
      profileInviteButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          if(!((BaseKlipActivity)getContext()).openLoginRequiredDialogIfNotLoggedIn(R.string.TITLE_KLIP_ACTION_DIALOG,
                                                                                    R.string.MESSAGE_KLIP_ACTION_DIALOG,
                                                                                    "profile",
                                                                                    "invite",
                                                                                    null,
                                                                                    null)) {
            profileInviteButton.setEnabled(false);
            logger.debug(" -- do the invite here ....");
          }
        }
      });
    }
    return profileInviteButton;
  }

  private ImageButton getProfileBackButton() {
    if(profileBackButton == null) {
      profileBackButton = (ImageButton) findViewById(R.id.profile_back_button);
    }

    return profileBackButton;
  }

  private View getProfileAddToCircleButton() {
    if(profileAddToCircleView == null) {
      profileAddToCircleView = findViewById(R.id.profile_add_to_circle);
      profileAddToCircleView.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          logger.debug("Add to circle clicked ...");
        }
      });
    }
    return profileAddToCircleView;
  }

  private View getProfileMessageView() {
    // With request-to-follow on and the user not messageable, the tap opens the follow-request
    // dialog. In every other case it launches messaging for userId.
    if(profileMessageView == null) {
      profileMessageView = findViewById(R.id.profile_message);
      profileMessageView.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          if(isRequestToFollowEnabled()){
            if(user.isMessageableByCaller()) {
              klipController.launchMessagingActivity(userId);
            }
            else {
              showRequestToFollowDialog();
            }
          }
          else {
            klipController.launchMessagingActivity(userId);
          }
        }
      });
    }
    return profileMessageView;
  }

  private TextView getProfileBlockText() {
    if(profileBlockText == null) {
      profileBlockText = (TextView) findViewById(R.id.profile_block_text);
    }
    return profileBlockText;
  }

  private View getProfileBlockView() {
    // The view is disabled before the request so repeated taps cannot send another block or
    // unblock. Whether to block or unblock follows the user's current blocked flag. It is
    // re-enabled only in the callback, and only for the still-displayed user; a callback for
    // another user leaves it disabled.
    if(profileBlockView == null) {
      profileBlockView = findViewById(R.id.profile_block);
      profileBlockView.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          getProfileBlockView().setEnabled(false);
          if(user.getBlockedByCaller()) {
            klipController.unBlockUser(user, new AsyncOperationCompletedHandlerableObserver<User>() {

              @Override
              public Handler getHandler() {
                return handler;
              }

              @Override
              public void onAsyncOperationCompleted(User result) {
                if(isDisplayedUser(result)) {
                  getProfileBlockView().setEnabled(true);
                  // Redraws the block label and follow buttons from the displayed user's flags.
                  updateBlockButton();
                  updateFollowButtons();
                }
              }
            });
          }
          else {
            klipController.blockUser(user, new AsyncOperationCompletedHandlerableObserver<User>() {

              @Override
              public Handler getHandler() {
                return handler;
              }

              @Override
              public void onAsyncOperationCompleted(User result) {
                if(isDisplayedUser(result)) {
                  getProfileBlockView().setEnabled(true);
                  updateBlockButton();
                  updateFollowButtons();
                }
              }
            });

          } 
        }
      });
    }
    return profileBlockView;
  }

  private View getProfileNotificationLayout() {
    if(profileNotificationLayout == null) {
      profileNotificationLayout = findViewById(R.id.notificationsLayout);
    }
    return profileNotificationLayout;
  }

  /**
   * Title, handle and motto views are found by id once and cached. The title and handle setters
   * replace the cached views.
   */
  private KlipTextView getProfileTitleText() {
    if(profileTitleText == null) {
      profileTitleText = (KlipTextView) findViewById(R.id.profile_title_text);
    }
    return profileTitleText;
  }

  public void setProfileTitleText(KlipTextView profileTitleText) {
    this.profileTitleText = profileTitleText;
  }

  private KlipTextView getProfileHandleText() {
    if(profileHandleText == null) {
      profileHandleText = (KlipTextView) findViewById(R.id.profile_handle_text);
    }
    return profileHandleText;
  }

  public void setProfileHandleText(KlipTextView profileHandleText) {
    this.profileHandleText = profileHandleText;
  }

  private KlipTextView getProfileMottoTextReadOnly() {
    if(profileMottoTextReadOnly == null) {
      profileMottoTextReadOnly = (KlipTextView) findViewById(R.id.profileMottoReadOnly);
    }
    return profileMottoTextReadOnly;
  }

  private KlipEditText getProfileMottoText() {
    // On first lookup the editable motto gets two listeners. The editor listener saves edits. The
    // touch listener switches the field into an edit look for the own profile.
    if(profileMottoText == null) {
      profileMottoText = (KlipEditText) findViewById(R.id.profileMotto);
      profileMottoText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // handle the done button and the enter key
          if ((actionId == EditorInfo.IME_ACTION_DONE) ||
              (actionId == EditorInfo.IME_NULL) ||
              (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            final String newMotto = profileMottoText.getText().toString().trim();
            if(user != null) {
              String oldMotto = user.getMotto();
              // Comparison is on trimmed text, so old "  hi " and new "hi" send nothing. A null
              // old motto always triggers an update, even for an empty new motto.
              if(oldMotto != null && oldMotto.trim().equals(newMotto)) {
                // no change in the motto, no need to update it
              }
              else {
                // the motto has changed ... save the change
                Map<String, String> values2update = Collections.singletonMap("motto", newMotto);
                klipController.updateUser(values2update, new AsyncOperationCompletedHandlerableObserver<UpdateUserResult>() {

                  @Override
                  public Handler getHandler() {
                    // The handler comes from the context, which must implement Handlerable, not
                    // from the injected handler field.
                    return ((Handlerable) getContext()).getHandler();
                  }

                  @Override
                  public void onAsyncOperationCompleted(UpdateUserResult result) {
                    // Only a successful result changes the stored motto, restores the read-look
                    // with clickable links and sends the "Set-motto" event. A failure leaves the
                    // typed text in the field.
                    if (result != null && result.isSuccess()) {
                      //Set the new motto
                      user.setMotto(newMotto);

                      //Remove the edit box look
                      profileMottoText.clearFocus();
                      profileMottoText.setCursorVisible(false);
                      profileMottoText.setLinksClickable(true);
                      HashtagUtils.addApplicationLinks(profileMottoText);
                      
                      // Send the motto set event
                      Event event = new Event("Set-motto");
                      event.addProperty("User-id", userId);
                      klipController.sendEvent(event);                      
                    }
                  }
                });
              }
            }
          }
          // Returning false leaves the editor action unconsumed, so its default handling still
          // runs.
          return false;
        }
      });

      profileMottoText.setOnTouchListener(new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Only the own profile enters the edit look: cursor shown, links not clickable. The
          // current text is kept in the view's tag.
          if(isLoggedUser) {
            //Edit the text
            profileMottoText.setCursorVisible(true);
            profileMottoText.setLinksClickable(false);
            String existingText = profileMottoText.getText().toString();
            profileMottoText.setTag(existingText);
          }
          // Returning false lets the EditText go on handling the touch.
          return false;
        }

      });
    }
    return profileMottoText;
  }

  /**
   * The bubble's touch area is widened after layout. The posted runnable runs once the layout has
   * bounds, and installs a TouchDelegate that sends touches within the layout's hit rect to the
   * bubble. The lookup result is null-checked before use.
   */
  private View getNotificationsLayout() {
    if(notificationsLayout == null) {
      notificationsLayout = findViewById(R.id.notificationsLayout);
      if(notificationsLayout != null) {
        notificationsLayout.post( 
            new Runnable() { 
              public void run() { 
                Rect r = new Rect(); 
                View notificationBubble = notificationsLayout.findViewById(R.id.notificationBubble); 
                notificationsLayout.getHitRect(r); 
                TouchDelegate bubbleTouchDelegate = new TouchDelegate(r, notificationBubble); 
                notificationsLayout.setTouchDelegate(bubbleTouchDelegate); 
              } 
            });
  
        View notificationBubble = notificationsLayout.findViewById(R.id.notificationBubble);
        notificationBubble.setOnClickListener(new OnClickListener() {
  
          @Override
          public void onClick(View v) {
            // Opening notifications clears the badge to "0" right away.
            showUserNotifications();
            setNotificationCount(0);
          }
        });
      }
    } 
    return notificationsLayout;
  }

  /**
   * Opens the notifications screen from this view's context.
   */
  protected void showUserNotifications() {
    getContext().startActivity(new Intent(getContext(), NotificationsActivity.class));
  }
  
  /**
   * Loads userId through the controller; forceRefresh comes from pull-to-refresh or a follow
   * request. A non-null result that is not blocking the caller replaces the user, and the own user
   * is also stored in the model. The adapters are dropped so they rebind to the new lists. Then it
   * fills the header, reloads the selected tab with refresh set to true, and applies the UI mode.
   * A null userId, a null result or a user blocking the caller all clear the view.
   */
  private void refreshUser(boolean forceRefresh) {

    if(userId != null) {

      klipController.getUserAsync(userId, isLoggedUser, forceRefresh, new AsyncOperationCompletedHandlerableObserver<User>() {

        @Override
        public Handler getHandler() {
          return UserProfileView.this.handler;
        }

        @Override
        public void onAsyncOperationCompleted(User user) {

          if (user != null && !user.getBlockingCaller()) {
            if(isLoggedUser){
              klipController.getKlipModel().setUser(user);
            }
            UserProfileView.this.user = user;
            // The adapters are cleared before changeMosaicProfileDataSource, so its identity
            // checks see fresh adapters over the new user's lists.
            userKlipListAdapter = null;
            userFolloweeListAdapter = null;
            userFollowerListAdapter = null;

            populateUserProfileHeader();

            // Trigger the population of the mosaic view
            changeMosaicProfileDataSource(getProfileSelectionBar().getSelectedButtonIndex(), true);
            setUiMode();
          } else {
            // No user returned, or the user blocks us
            clearUser();
          }
        }
      });
    }
    else {
      clearUser();
    }
  }

  /**
   * Stops the refresh spinner, drops the user and all adapters, empties the grid and avatar, hides
   * the action views and sets the counts to "0". With user now null, updateBlockButton hides the
   * block view and updateFollowButtons hides both follow buttons.
   */
  private void clearUser() {
    getMosaicProfileViewPullToRefresh().notifyRefreshCompleted();
    user = null;
    userKlipListAdapter = null;
    userFolloweeListAdapter = null;
    userFollowerListAdapter = null;

    mosaicProfileView.setListAdapter(null);
    getProfileImage().setImageBitmap(null);

    if(isLoggedUser) {
      getSeparator().setVisibility(View.GONE);
      getProfileBlockView().setVisibility(View.GONE);
      getProfileMessageView().setVisibility(View.GONE);
      getProfileAddToCircleButton().setVisibility(View.GONE);
      getNotificationsLayout().setVisibility(View.GONE);
    }
    else {
      getSeparator().setVisibility(View.VISIBLE);
      getProfileBlockView().setVisibility(View.GONE);
      getProfileMessageView().setVisibility(View.GONE);
      getProfileAddToCircleButton().setVisibility(View.GONE);
      getNotificationsLayout().setVisibility(View.GONE);

      updateBlockButton();
      updateFollowButtons();
    }
    getProfileKlipsCountView().setText("0");
    getProfileFollowersCountView().setText("0");
    getProfileFollowingCountView().setText("0");

  }

  /**
   * A blocked user shows follow, which updateBlockButton disables. A followed user shows unfollow,
   * an unfollowed one shows follow, and with no user both are GONE. INVISIBLE keeps the hidden
   * button's layout space, so swapping the two does not shift neighbouring views.
   */
  private void updateFollowButtons() {
    if(user != null && user.getBlockedByCaller()) {
      getProfileFollowButton().setVisibility(View.VISIBLE);
      getProfileUnfollowButton().setVisibility(View.INVISIBLE);
    }
    else if(user != null && user.getFollowedByCaller()) {
      getProfileFollowButton().setVisibility(View.INVISIBLE);
      getProfileUnfollowButton().setVisibility(View.VISIBLE);
    }
    else if(user != null && !user.getFollowedByCaller()) {
      getProfileFollowButton().setVisibility(View.VISIBLE);
      getProfileUnfollowButton().setVisibility(View.INVISIBLE);
    }
    else {
      getProfileFollowButton().setVisibility(View.GONE);
      getProfileUnfollowButton().setVisibility(View.GONE);
    }
  }

  private void showFollowButton() {
    getProfileUnfollowButton().setVisibility(View.INVISIBLE);
    getProfileFollowButton().setVisibility(View.VISIBLE);
  }

  private void showUnfollowButton() {
    getProfileFollowButton().setVisibility(View.INVISIBLE);
    getProfileUnfollowButton().setVisibility(View.VISIBLE);
  }

  /**
   * Matches by user id. False when this view has no user or either id is null, so stale async
   * results are ignored.
   */
  private boolean isDisplayedUser(BasicUser user) {
    return this.user != null &&
        user != null && user.getUserId() != null && user.getUserId().equals(this.user.getUserId());
  }

  /**
   * A blocked user gets the unblock label and color, with follow, unfollow and message disabled
   * and the message view made invisible. An unblocked user gets the block label with those
   * controls enabled and visible. With no user, the block view is hidden.
   */
  private void updateBlockButton() {
    if(user != null && user.getBlockedByCaller()) {

      getProfileBlockText().setText(R.string.BTN_PROFILE_UNBLOCK);
      getProfileBlockText().setTextColor(getResources().getColor(R.color.PROFILE_UNBLOCK_COLOR));

      getProfileFollowButton().setEnabled(false);
      getProfileUnfollowButton().setEnabled(false);

      getProfileMessageView().setVisibility(View.INVISIBLE);
      getProfileMessageView().setEnabled(false);

    }
    else if(user != null && !user.getBlockedByCaller()) {

      getProfileBlockText().setText(R.string.BTN_PROFILE_BLOCK);
      getProfileBlockText().setTextColor(getResources().getColor(R.color.PROFILE_BLOCK_COLOR));

      getProfileFollowButton().setEnabled(true);
      getProfileUnfollowButton().setEnabled(true);

      getProfileMessageView().setVisibility(View.VISIBLE);
      getProfileMessageView().setEnabled(true);
    }
    else {
      getProfileBlockView().setVisibility(View.GONE);
    }
  }

  /**
   * Decoded from resources once and cached. The width is the avatar view's measured width at the
   * time of the first call. selectForDisplayWidth chooses among five resources by display width.
   */
  private Bitmap getProfileAvatarEmptyBitmap(Context context) {
    if(profileAvatarEmptyBitmap == null) {
      profileAvatarEmptyBitmap = BitmapUtils.decodeResourceToWidth(context.getResources(),
          DisplayUtils.selectForDisplayWidth(context,
              R.drawable.avatar_empty_128, R.drawable.avatar_empty_128, R.drawable.avatar_empty_128, R.drawable.avatar_empty_128, R.drawable.avatar_empty_128),
          getProfileImage().getMeasuredWidth());
    }
    return profileAvatarEmptyBitmap;
  }

  /**
   * Same caching as the empty avatar. Smaller display widths use the 480 resource and larger ones
   * the 720 resource.
   */
  private Bitmap getProfileAvatarAddBitmap(Context context) {
    if(profileAvatarAddBitmap == null) {
      profileAvatarAddBitmap  = BitmapUtils.decodeResourceToWidth(context.getResources(),
          DisplayUtils.selectForDisplayWidth(context,
              R.drawable.profile_avatar_add_480, R.drawable.profile_avatar_add_480, R.drawable.profile_avatar_add_720, R.drawable.profile_avatar_add_720, R.drawable.profile_avatar_add_720),
          getProfileImage().getMeasuredWidth());
    }
    return profileAvatarAddBitmap;
  }

  /**
   * The context must be an Activity for the slide-in-from-bottom transition to apply.
   */
  private void startFindFriends() {
    Intent intent = new Intent(getContext(), FindFriendsActivityEx.class);
    getContext().startActivity(intent);
    ((Activity) getContext()).overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
  }

  /**
   * Decodes the user's photo file to the avatar width. Before the view is measured that width is
   * 0, so the dimension resource is used instead.
   */
  private void displayUserProfileImage() {

    if(user != null) {
      AsyncLoadableReference<Photo> userPhoto = user.getUserPhoto();
      if(userPhoto != null) {
        Photo reference = (Photo) user.getUserPhoto().getReference();
        if (reference != null) {

          int profileImageWidth = getProfileImage().getMeasuredWidth();
          if(profileImageWidth == 0) {
            profileImageWidth = (int) getContext().getResources().getDimension(R.dimen.profile_image_size);
          }

          // Decode the user photo from its file
          getProfileImage().setImageBitmap(BitmapUtils.decodeFileToWidth(reference.getPath(), profileImageWidth));
        }
      }
    }
  }

  public void setOnKlipThumbClickedListener(OnKlipThumbClickedListener onKlipThumbClickedListener) {
    this.onKlipThumbClickedListener = onKlipThumbClickedListener;
  }

  public int getRefreshActionsCount() {
    return refreshActionsCount;
  }

  public int getMosaicScrubCount() {
    // Returns 0 before init has cached the grid.
    return mosaicProfileView != null ? mosaicProfileView.getScrubCount() : 0;
  }

  /**
   * Hides whichever zoom view the grid currently holds, if any.
   */
  public void hideZoomingImageView() {
    ZoomingImageView ziView = mosaicProfileView.getZoomingImageView();
    if(ziView != null) {
      ziView.setVisibility(GONE);
    }
  }
  
  public void resetViews() {
  }

  /**
   * Must be set before the selection bar is first looked up to affect the starting tab. It also
   * switches off the empty-tab fallback until the next tab settles.
   */
  public void setRebuildLastState(boolean rebuildLastState) {
    this.rebuildLastState = rebuildLastState;
  }

  public boolean isRebuildLastState() {
    return rebuildLastState;
  }

  public int getSelection() {
    return selection;
  }

  /**
   * Confirms a follow request with a non-cancelable dialog, so the user must answer YES or NO. YES
   * sends the request. If the result shows the user can now be messaged, messaging opens.
   * Otherwise the profile is force-reloaded so the UI shows the new state. A null result leaves
   * the view unchanged.
   */
  private void showRequestToFollowDialog() {
    logger.debug("showRequestToFollowDialog");

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

    String message = getContext().getString(R.string.request_to_follow_confirm_message, user.getDisplayableName());
    builder.setMessage(message)
    .setPositiveButton(getContext().getString(R.string.YES), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        logger.debug("TODO: send the request to follow");
        klipController.sendRequestToFollow(userId, new AsyncOperationCompletedHandlerableObserver<User>() {

          @Override
          public Handler getHandler() {
            // This callback's handler comes from the context, which must be a BaseKlipActivity.
            return ((BaseKlipActivity)getContext()).getHandler();
          }

          @Override
          public void onAsyncOperationCompleted(User result) {
            if(result != null) {
              if (result.isMessageableByCaller()) {
                // open a messaging session ...
                klipController.launchMessagingActivity(userId);
              }
              else {
                refreshUser(true);
              }
            }
          }
        });
      }
    });
    builder.setNegativeButton(getContext().getString(R.string.NO), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });
    builder.setTitle(getContext().getString(R.string.request_to_follow_confirm_title));
    builder.setCancelable(false);
    builder.show();
  }
}
