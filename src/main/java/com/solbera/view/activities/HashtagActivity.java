/*
 * Shows one hashtag screen: its header (name, creator, age, counts, follow state) and a mosaic
 * grid that switches between the hashtag's klips, contributors and followers. The hashtag name is
 * parsed from the intent data, and the hashtag is fetched through the klip controller. Each
 * asynchronous result comes back on the activity's handler and updates the views there. The grid's
 * adapters are created lazily around the fetched hashtag's lists, then grown page by page with
 * more items. Lifecycle hooks drive refresh and resource loading, and they also time a discovery
 * page-view analytics event that is sent on pause or when a klip is opened.
 */
package com.solbera.view.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.inject.Inject;
import com.solbera.R;
import com.solbera.cache.BitmapLoader;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.Hashtag;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.Photo;
import com.solbera.model.domain.User;
import com.solbera.utils.AgeUtil;
import com.solbera.utils.HashtagUtils;
import com.solbera.utils.IntentUtils;
import com.solbera.view.KlipAnimationLayout;
import com.solbera.view.KlipPullToRefreshView;
import com.solbera.view.KlipSelectionBar;
import com.solbera.view.KlipTextView;
import com.solbera.view.MosaicKlipPullToRefreshView;
import com.solbera.view.MosaicListAdapter;
import com.solbera.view.MosaicListView;
import com.solbera.view.OnKlipThumbClickedListener;
import com.solbera.view.OnUserThumbClickedListener;
import com.solbera.view.UserKlipListAdapter;
import com.solbera.view.UserListAdapter;
import com.solbera.view.ZoomingImageView;
import com.solbera.view.controller.KlipViewController;
import com.solbera.view.controller.KlipViewControllerFactory;
import com.solbera.view.dialogs.OneButtonMessageDialog;
import com.solbera.view.dialogs.TwoButtonMessageDialog;
import com.solbera.view.menu.Action;
import com.solbera.view.menu.ActionProvider;
import com.solbera.view.utils.BitmapUtils;
import com.solbera.view.utils.DisplayUtils;
import com.solbera.view.utils.I18NUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle work goes through the base class's doOnCreate, doOnResume, doOnPause and doOnStop
 * hooks. The activity registers itself as the selection bar's listener, the mosaic's data-end
 * listener, the thumb click listener for both adapter kinds and an action bar provider.
 */
public class HashtagActivity extends BaseKlipActivity implements
		MosaicListView.OnDataEndReachedListener, KlipSelectionBar.OnSelectedListener,
		OnKlipThumbClickedListener, OnUserThumbClickedListener, ActionProvider {

	// ------------------------------------------------------------------------------------------
	// CONSTANTS
	// ------------------------------------------------------------------------------------------

	private static final int KLIPS = 0;
	/**
	 * Tab indices of the selection bar, compared with getSelectedButtonIndex and passed to
	 * changeMosaicDataSource; KLIPS (0) is the tab selected on create, on layout rebuild and after
	 * the klip view hides.
	 */
	private static final int CONTRIBUTORS = 1;
	private static final int FOLLOWERS = 2;

	/**
	 * Mosaic column counts per tab, with the tablet value used only when isTabletLandscape is
	 * true; for example contributors show 5 columns on a landscape tablet and 3 otherwise.
	 */
	private static final int KLIPS_COLUMN_COUNT = 2;
	private static final int KLIPS_COLUMN_COUNT_TABLET = 3;
	private static final int CONTRIBUTORS_COLUMN_COUNT = 3;
	private static final int CONTRIBUTORS_COLUMN_COUNT_TABLET = 5;
	private static final int FOLLOWERS_COLUMN_COUNT = 3;
	private static final int FOLLOWERS_COLUMN_COUNT_TABLET = 5;

	// ------------------------------------------------------------------------------------------
	// STATIC FIELDS
	// ------------------------------------------------------------------------------------------

	private static Logger logger = LoggerFactory.getLogger(HashtagActivity.class);

	/**
	 * Static, so the rounded empty avatar is decoded once and shared by every instance of this
	 * activity for the life of the process.
	 */
	private static Bitmap profileAvatarEmptyBitmap;

	// ------------------------------------------------------------------------------------------
	// FIELDS
	// ------------------------------------------------------------------------------------------

	private Hashtag hashtag;
	/**
	 * Parsed from the intent data on every refresh and used as the key for all hashtag, follow and
	 * paging calls; it keeps its previous value when the data has no name after '#'.
	 */
	private String hashtagName;
	private MosaicKlipPullToRefreshView hashtagViewPullToRefresh;
	private MosaicListView mosaicHashtagView;
	private KlipSelectionBar hashtagSelectionBar;
	private ZoomingImageView zoomingImageView;
	/**
	 * Adapter currently set on the mosaic; changeMosaicDataSource compares against it to skip
	 * reloading a tab that is already shown.
	 */
	private MosaicListAdapter currentMosaicListAdapter;
	private boolean finishedOnBackPressed = false;

	// ------------------------------------------------------------------------------------------
	// DEPENDENCIES
	// ------------------------------------------------------------------------------------------

	@Inject
	protected BitmapLoader bitmapLoader;

	@Inject
	protected KlipViewControllerFactory klipViewControllerFactory;

	// ------------------------------------------------------------------------------------------
	// VIEWS
	// ------------------------------------------------------------------------------------------

	protected KlipAnimationLayout animationLayout;
	protected ImageView hashtagImage;
	protected ViewFlipper hashtagNavBarFlipper;
	protected KlipTextView hashtagStartedBy;
	protected KlipTextView hashtagAge;
	protected TextView hashtagKlipsCount;
	protected TextView hashtagContributorsCount;
	protected TextView hashtagFollowersCount;
	protected KlipTextView hashtagNameText;

	protected ImageView hashtagBackButton;
	protected View hashtagBackButtonCaret;
	protected KlipTextView hashtagFollowButton;
	protected KlipTextView hashtagUnfollowButton;

	protected ImageView klipViewBackButton;
	protected View klipViewBackButtonCaret;

	// ------------------------------------------------------------------------------------------
	// CONTROLLERS
	// ------------------------------------------------------------------------------------------

	private KlipViewController klipViewController;

	// ------------------------------------------------------------------------------------------
	// ADAPTERS
	// ------------------------------------------------------------------------------------------

	private UserKlipListAdapter userKlipListAdapter;
	/**
	 * Created on first use from the lists of the hashtag set at that moment; changeContentView
	 * clears all three so the next getter call rebuilds them.
	 */
	private UserListAdapter<BasicUser> contributorsListAdapter;
	private UserListAdapter<BasicUser> followersListAdapter;

	// ------------------------------------------------------------------------------------------
	// ANALYTICS
	// ------------------------------------------------------------------------------------------

	private int refreshActionsCount;
	/**
	 * Start of the current discovery visit in milliseconds, reset on resume and after every
	 * page-view event so each event covers one visit.
	 */
	private long discoverPageViewEventTime;

	// ------------------------------------------------------------------------------------------
	// IMPLEMENTATION
	// ------------------------------------------------------------------------------------------

	@Override
	protected void initContentView(int displayWidth) {
		// Tablets always get their own layout; otherwise the width picks the layout, e.g. 700 px
		// gives hashtag_480, 720 px gives hashtag_720, and 800 px gives hashtag_768.
		if (DisplayUtils.amIOnTablet(this)) {
			setContentView(R.layout.hashtag_tablet);
		} else if (displayWidth < 720) {
			setContentView(R.layout.hashtag_480);
		} else if (displayWidth < 768) {
			setContentView(R.layout.hashtag_720);
		} else {
			setContentView(R.layout.hashtag_768);
		}
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		// Views must be bound first, because the controller factory receives the animation layout,
		// zooming image view and nav bar flipper found here.
		initViews();
		klipViewController = klipViewControllerFactory.createKlipViewController(this, animationLayout,
				zoomingImageView, hashtagNavBarFlipper);
		// The controller is built by the factory, not by the injector, so its own injected members
		// are filled in explicitly before it is used.
		getInjector().injectMembers(klipViewController);
		getHashtagSelectionBar().selectButton(0);
		getKlipController().transitionApplicationState(ApplicationState.HASHTAG);
	}

	@Override
	protected void doOnResume() {
		// Counters restart before the refresh so the visit time and refresh count measure this
		// resume only.
		resetDiscoveryPageViewEventCounters();
		registerActionProvider(this);
		refreshContent();
		// Pairs with doOnStop, which unloads the klip view controller's resources.
		getKlipViewController().reloadResources();
	}
	
	@Override
	protected void doOnPause() {
		// Closes the discovery visit begun in doOnResume; the same event is also sent when a klip
		// thumbnail is opened.
		sendDiscoverPageViewEvent();
	}

	// ------------------------------------------------------------------------------------------
	// ON BUTTON CLICKED - FOLLOW HASHTAG
	// ------------------------------------------------------------------------------------------

	private void onFollowClicked() {
		// No follow action until the hashtag has loaded, because the success path reads its
		// follower count.
		if (hashtag != null) {
			if (klipController.isUserLoggedIn()) {
				// The follow request is sent only for a logged-in user; otherwise the login
				// activity is launched with the tag name.
				klipController.followHashtag(hashtagName, new AsyncOperationCompletedHandlerableObserver<Boolean>() {

					@Override
					public Handler getHandler() {
						return HashtagActivity.this.getHandler();
					}

					@Override
					public void onAsyncOperationCompleted(Boolean result) {
						if (result) {
							showUnfollowButton();
							// Shows the cached total plus one right away (41 becomes 42), and the
							// following refreshContent then replaces it with the fetched count.
							hashtagFollowersCount.setText(String.valueOf(hashtag.getFollowersTotalCount() + 1));
							refreshContent();
						}
					}
				});
			} else {
				launchLoginActivity("Tag", "follow", null, null, hashtagName);
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// ON BUTTON CLICKED - UNFOLLOW HASHTAG
	// ------------------------------------------------------------------------------------------

	private void onUnfollowClicked() {
		// Unlike follow, there is no login check here; the unfollow button is only switched
		// visible by refreshFollowHashtagButton, which runs only for a logged-in user.
		if (hashtag != null) {
			klipController.unfollowHashtag(hashtagName, new AsyncOperationCompletedHandlerableObserver<Boolean>() {

				@Override
				public Handler getHandler() {
					return HashtagActivity.this.getHandler();
				}

				@Override
				public void onAsyncOperationCompleted(Boolean result) {
					if (result) {
						showFollowButton();
						// Optimistic count, e.g. 42 becomes 41, overwritten by the refresh that
						// follows.
						hashtagFollowersCount.setText(String.valueOf(hashtag.getFollowersTotalCount() - 1));
						refreshContent();
					}
				}
			});
		}
	}

	/**
	 * The two buttons share one slot; INVISIBLE rather than GONE keeps the hidden one's space in
	 * the layout.
	 */
	private void showFollowButton() {
		hashtagFollowButton.setVisibility(View.VISIBLE);
		hashtagUnfollowButton.setVisibility(View.INVISIBLE);
	}

	private void showUnfollowButton() {
		hashtagFollowButton.setVisibility(View.INVISIBLE);
		hashtagUnfollowButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void refreshContent() {
		// A normal refresh lets the controller decide whether to refetch; only pull-to-refresh
		// passes true.
		refreshContent(false);
	}

	private void refreshContent(boolean forceRefresh) {
		// The name is the text after the first '#', so data ending in "#summer" gives "summer";
		// with no '#' or a trailing '#', hashtagName is left as it was.
		String hashtagUrl = getIntent().getData().toString();
		int hashSignIndex = hashtagUrl.indexOf("#");
		if (hashSignIndex >= 0 && hashSignIndex + 1 < hashtagUrl.length()) {
			hashtagName = hashtagUrl.substring(hashSignIndex + 1);
		}

		// The title is set before the fetch, so it shows even while the hashtag is loading.
		hashtagNameText.setText("#" + hashtagName);
		klipController.getHashtag(hashtagName, forceRefresh,
				new AsyncOperationCompletedHandlerableObserver<Hashtag>() {

					@Override
					public Handler getHandler() {
						return HashtagActivity.this.getHandler();
					}

					@Override
					public void onAsyncOperationCompleted(Hashtag result) {
						// A null result means the hashtag could not be loaded, and the screen is
						// left via onBackPressed below.
						if (result != null) {
							hashtag = result;
							String hashtagStartedByPrefix = getResources().getString(R.string.hashtag_started_by_prefix);
							BasicUser creator = hashtag.getCreator();

							if (creator != null) {
								// Two copies of the creator name are built: the displayed one ends
								// with a space after the prefix, and the other, without it, is the
								// text that addApplicationLinks turns into a link to the creator.
								StringBuilder hashtagStartedByText = new StringBuilder();
								StringBuilder startedByToHashtagText = new StringBuilder();

								// An '@' is prepended only when the creator has a non-blank
								// handle; a handle of only spaces counts as blank.
								if (creator.getHandle() != null && !creator.getHandle().trim().equals("")) {
									hashtagStartedByText.append("@");
									startedByToHashtagText.append("@");
								}

								hashtagStartedByText.append(creator.getDisplayableName()).append(" ");
								startedByToHashtagText.append(creator.getDisplayableName());

								// LinkMovementMethod is needed for the links added below to
								// respond to taps.
								hashtagStartedBy.setMovementMethod(LinkMovementMethod.getInstance());
								hashtagStartedBy.setText(Html.fromHtml(hashtagStartedByPrefix + " "
										+ hashtagStartedByText));
								HashtagUtils.addApplicationLinks(hashtagStartedBy, startedByToHashtagText.toString(),
										creator, false, null);

								// The age string is set only when the hashtag has a creator;
								// without one, hashtagAge keeps its earlier text.
								String age = I18NUtils.buildKlipAgeString(HashtagActivity.this,
										AgeUtil.computeAge(hashtag.getCreatedAtUnixTimestamp()));
								hashtagAge.setText(age);

								// For a creator with a picture, the photo is requested
								// asynchronously and, meanwhile, any photo already referenced by
								// the creator is shown at once; both paths round its corners with
								// radius 5.
								if (creator.isHavingPicture()) {
									klipController
											.getUserPhotoAsync(
													creator,
													new AsyncOperationCompletedHandlerableObserver<BasicUser>() {

														@Override
														public Handler getHandler() {
															return HashtagActivity.this.getHandler();
														}

														@Override
														public void onAsyncOperationCompleted(BasicUser result) {
															if (result != null) {
																// The photo reference from the fetched user is cast
																// to Photo, and its file is decoded from disk on the
																// handler's thread.
																Photo photo = (Photo) result.getUserPhoto().getReference();
																hashtagImage.setImageBitmap(BitmapUtils
																		.getRoundedCornerBitmap(
																				BitmapFactory.decodeFile(photo
																						.getPath()), 5));
															}
														}
													});
									Photo photo = (Photo) creator.getUserPhoto().getReference();
									if (photo != null) {
										hashtagImage.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(BitmapFactory
												.decodeFile(photo.getPath()), 5));
									}
								} else {
									// No picture, or no creator at all, falls back to the shared
									// empty avatar.
									hashtagImage.setImageBitmap(getProfileAvatarEmptyBitmap(HashtagActivity.this));
								}
							} else {
								hashtagImage.setImageBitmap(getProfileAvatarEmptyBitmap(HashtagActivity.this));
							}

							// The follow state is checked on every refresh, so it follows follow
							// and unfollow actions made elsewhere.
							refreshFollowHashtagButton();
							hashtagKlipsCount.setText(String.valueOf(hashtag.getTotalCount()));
							hashtagContributorsCount.setText(String.valueOf(hashtag.getContributorsTotalCount()));
							hashtagFollowersCount.setText(String.valueOf(hashtag.getFollowersTotalCount()));

							// Ends the pull-to-refresh spinner before the grid reloads.
							getHashtagViewPullToRefresh().notifyRefreshCompleted();
							// refresh=true forces the current tab to reload even when its adapter
							// is already shown.
							changeMosaicDataSource(getHashtagSelectionBar().getSelectedButtonIndex(), true);
						} else {
							// Nothing was found for this name, so the activity is closed instead
							// of showing empty data.
							logger.debug("There is no hashtag for: #" + hashtagName);
							onBackPressed();
						}

					}
				});
	}

	private void refreshFollowHashtagButton() {
		// Logged-out users get no lookup, so the buttons stay as the layout declares them.
		if (klipController.isUserLoggedIn()) {
			klipController.getUserAsync(klipController.getLoggedInUserId(),
					new AsyncOperationCompletedHandlerableObserver<User>() {

						@Override
						public Handler getHandler() {
							return HashtagActivity.this.getHandler();
						}

						@Override
						public void onAsyncOperationCompleted(User result) {
							if (result != null) {
								// The button choice comes from the logged-in user's own
								// followed-tag list, not from the hashtag object.
								if (result.isUserFollowingTag(hashtagName)) {
									showUnfollowButton();
								} else {
									showFollowButton();
								}
							}
						}
					});
		}
	}

	private void resetDiscoveryPageViewEventCounters() {
		refreshActionsCount = 0;
		discoverPageViewEventTime = System.currentTimeMillis();
		// Guarded because the mosaic view is only bound once initViews has run.
		if (mosaicHashtagView != null) {
			mosaicHashtagView.resetScrubCount();
		}
	}

	private void sendDiscoverPageViewEvent() {
		Event pageViewEvent = new Event("Discovery-page-view");
		pageViewEvent.addProperty("Page", "Topic");
		// The duration is in whole seconds through long division, e.g. 12,345 ms gives 12.
		pageViewEvent.addProperty("Visit-duration", (System.currentTimeMillis() - discoverPageViewEventTime) / 1000);
		pageViewEvent.addProperty("Refresh-count", refreshActionsCount);

		if (mosaicHashtagView != null) {
			// The scrub count is added only when the mosaic view exists; without it the event has
			// no scrub count.
			pageViewEvent.addProperty("Video-preview-scrub-count", mosaicHashtagView.getScrubCount());
		}

		klipController.sendEvent(pageViewEvent);
		// The same event goes both to the app's own backend and to Google page-view tracking.
		googleEventsService.trackGooglePageView(pageViewEvent);

		// Resetting after sending means a klip opened from this screen starts a new visit when the
		// user comes back.
		resetDiscoveryPageViewEventCounters();
	}

	// ------------------------------------------------------------------------------------------
	// DEFAULT IMAGE
	// ------------------------------------------------------------------------------------------

	private static Bitmap getProfileAvatarEmptyBitmap(Context context) {
		// Lazily decoded on first use; every display-width choice passed here is the same
		// 128-pixel drawable.
		if (profileAvatarEmptyBitmap == null) {
			profileAvatarEmptyBitmap = BitmapUtils.getRoundedCornerBitmap(BitmapFactory.decodeResource(
					context.getResources(), DisplayUtils.selectForDisplayWidth(context,
							R.drawable.avatar_empty_128,
							R.drawable.avatar_empty_128,
							R.drawable.avatar_empty_128,
							R.drawable.avatar_empty_128,
							R.drawable.avatar_empty_128)), 5);
		}

		// Corner radius 5 matches the radius used for creator photos in refreshContent.
		return profileAvatarEmptyBitmap;
	}

	// ------------------------------------------------------------------------------------------
	// GETTERS AND SETTERS
	// ------------------------------------------------------------------------------------------

	private MosaicKlipPullToRefreshView getHashtagViewPullToRefresh() {
		// Looked up once per layout; changeContentView sets the field to null so the next call
		// finds the view in the new layout.
		if (hashtagViewPullToRefresh == null) {
			hashtagViewPullToRefresh = (MosaicKlipPullToRefreshView) findViewById(R.id.hashtagViewPullToRefresh);
			// A pull counts as a refresh action for analytics and forces a refetch of the hashtag.
			hashtagViewPullToRefresh.setRefreshListener(new KlipPullToRefreshView.OnPullToRefreshListener<MosaicListView>() {

				@Override
				public void onRefreshRequested(MosaicListView targetView) {
					refreshActionsCount++;
					refreshContent(true);
				}
			});
		}
		return hashtagViewPullToRefresh;
	}

	private KlipSelectionBar getHashtagSelectionBar() {
		// The first button is selected before the listener is attached, so that initial selection
		// does not go through onSelected.
		if (hashtagSelectionBar == null) {
			hashtagSelectionBar = (KlipSelectionBar) findViewById(R.id.hashtagSelectionBar);
			hashtagSelectionBar.selectButton(0);
			hashtagSelectionBar.setOnSelectedListener(this);
		}
		return hashtagSelectionBar;
	}

	/*
	 * @see
	 * com.solbera.view.MosaicListView.OnDataEndReachedListener#onDataEndReached
	 * (com.solbera.view.MosaicListView)
	 */
	@Override
	public void onDataEndReached(MosaicListView view) {
	}

	// ------------------------------------------------------------------------------------------
	// SELECTING SELECTION BAR ACTION
	// ------------------------------------------------------------------------------------------

	@Override
	public void onSelected(int selectedIndex, View selectedView) {
		// Tabs cannot load before the hashtag exists, because the adapters and paging calls read
		// its lists and totals.
		if (hashtag != null) {
			changeMosaicDataSource(selectedIndex, false);
		}
	}

	// ------------------------------------------------------------------------------------------
	// ADAPTERS
	// ------------------------------------------------------------------------------------------

	/**
	 * Replaces the current adapter from
	 * {@link #getHashtagViewPullToRefresh()} with a {@link MosaicListAdapter}
	 * and notifies if to {@link KlipPullToRefreshView#notifyRefreshCompleted()}
	 * .
	 * 
	 * @param adapter
	 */
	private void selectMosaicHashtagViewAdapter(MosaicListAdapter adapter) {
		// Recorded so changeMosaicDataSource can tell which tab's adapter is already showing.
		currentMosaicListAdapter = adapter;
		mosaicHashtagView.setListAdapter(currentMosaicListAdapter);
		getHashtagViewPullToRefresh().notifyRefreshCompleted();
	}

	private void changeMosaicDataSource(int index, boolean refresh) {
		// The value 3 is only a starting value; each tab case replaces it before it is used.
		int columnsCount = 3;
		switch (index) {
		case KLIPS: {
			// Skips all work when this tab's adapter is already shown and no refresh is forced;
			// switching tabs or refreshing proceeds.
			if (!(currentMosaicListAdapter == getUserKlipListAdapter() && !refresh)) {
				columnsCount = isTabletLandscape() ? KLIPS_COLUMN_COUNT_TABLET
						: KLIPS_COLUMN_COUNT;
				// Columns are changed only when they differ, so a refresh on the same tab leaves
				// the grid layout alone.
				if (mosaicHashtagView.getColumnsCount() != columnsCount) {
					mosaicHashtagView.setColumnsCount(columnsCount);
				}
				// The adapter is set before loading, so cached items appear at once and the
				// spinner stops.
				selectMosaicHashtagViewAdapter(getUserKlipListAdapter());

				// Paging uses the total count and the number of klips held so far as the offset,
				// e.g. a total of 50 with 20 loaded asks for the items from position 20 on.
				klipController.loadMoreHashtagKlips(hashtagName, hashtag.getTotalCount(), hashtag.getKlips().size(),
						refresh, new AsyncOperationCompletedHandlerableObserver<List<Klip>>() {

							@Override
							public Handler getHandler() {
								return handler;
							}

							@Override
							public void onAsyncOperationCompleted(List<Klip> result) {
								// The result is applied only if the user is still on this tab;
								// otherwise it is dropped and only the spinner is stopped.
								if (getHashtagSelectionBar().getSelectedButtonIndex() == KLIPS) {
									// Unlike the other tabs, the klips result has no null or empty
									// check before addAll.
									hashtag.getKlips().addAll(result);
									selectMosaicHashtagViewAdapter(getUserKlipListAdapter());
								} else {
									getHashtagViewPullToRefresh().notifyRefreshCompleted();
								}
							}
						});
			}
			break;
		}
		case CONTRIBUTORS: {
			if (!(currentMosaicListAdapter == getContributorsListAdapter() && !refresh)) {
				columnsCount = isTabletLandscape() ? CONTRIBUTORS_COLUMN_COUNT_TABLET
						: CONTRIBUTORS_COLUMN_COUNT;
				if (mosaicHashtagView.getColumnsCount() != columnsCount) {
					mosaicHashtagView.setColumnsCount(columnsCount);
				}
				selectMosaicHashtagViewAdapter(getContributorsListAdapter());

				klipController.loadMoreHashtagContributors(hashtagName, hashtag.getContributorsTotalCount(), hashtag
						.getContributors().size(), new AsyncOperationCompletedHandlerableObserver<List<BasicUser>>() {

					@Override
					public Handler getHandler() {
						return handler;
					}

					@Override
					public void onAsyncOperationCompleted(List<BasicUser> result) {
						// An empty or missing page changes nothing; the spinner was already
						// stopped when the adapter was selected.
						if (result == null || result.isEmpty()) {
							return;
						}

						// Same stale-tab check as for klips: appended only while the Contributors
						// tab is selected.
						if (getHashtagSelectionBar().getSelectedButtonIndex() == CONTRIBUTORS) {
							hashtag.getContributors().addAll(result);
							selectMosaicHashtagViewAdapter(getContributorsListAdapter());
						} else {
							getHashtagViewPullToRefresh().notifyRefreshCompleted();
						}
					}
				});
			}
			break;
		}
		case FOLLOWERS: {
			if (!(currentMosaicListAdapter == getFollowersListAdapter() && !refresh)) {
				columnsCount = isTabletLandscape() ? FOLLOWERS_COLUMN_COUNT_TABLET
						: FOLLOWERS_COLUMN_COUNT;
				if (mosaicHashtagView.getColumnsCount() != columnsCount) {
					mosaicHashtagView.setColumnsCount(columnsCount);
				}
				selectMosaicHashtagViewAdapter(getFollowersListAdapter());

				// Unlike klips, the refresh flag is not passed on to the followers and
				// contributors loaders.
				klipController.loadMoreHashtagFollowers(hashtagName, hashtag.getFollowersTotalCount(),
						hashtag.getFollowers().size(), new AsyncOperationCompletedHandlerableObserver<List<BasicUser>>() {

							@Override
							public Handler getHandler() {
								return handler;
							}

							@Override
							public void onAsyncOperationCompleted(List<BasicUser> result) {
								if (result == null || result.isEmpty()) {
									return;
								}

								// Appended only while the Followers tab is still selected.
								if (getHashtagSelectionBar().getSelectedButtonIndex() == FOLLOWERS) {
									hashtag.getFollowers().addAll(result);
									selectMosaicHashtagViewAdapter(getFollowersListAdapter());
								} else {
									getHashtagViewPullToRefresh().notifyRefreshCompleted();
								}
							}
						});
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Requires hashtag to be non-null; callers reach this only after a successful fetch or from
	 * onSelected's guard.
	 */
	private UserKlipListAdapter getUserKlipListAdapter() {
		if (userKlipListAdapter == null) {
			userKlipListAdapter = new UserKlipListAdapter(this, hashtag.getKlips(), bitmapLoader);
			userKlipListAdapter.setKlipThumbClickedListener(this);
		}
		return userKlipListAdapter;
	}

	/**
	 * Bound to the contributors list of the hashtag current at first call, with this activity
	 * receiving user thumb clicks.
	 */
	private UserListAdapter<BasicUser> getContributorsListAdapter() {
		if (contributorsListAdapter == null) {
			contributorsListAdapter = new UserListAdapter<BasicUser>(this, hashtag.getContributors(), bitmapLoader);
			contributorsListAdapter.setUserThumbClickedListener(this);
		}
		return contributorsListAdapter;
	}

	/**
	 * Bound to the followers list of the hashtag current at first call, with this activity
	 * receiving user thumb clicks.
	 */
	private UserListAdapter<BasicUser> getFollowersListAdapter() {
		if (followersListAdapter == null) {
			followersListAdapter = new UserListAdapter<BasicUser>(this, hashtag.getFollowers(), bitmapLoader);
			followersListAdapter.setUserThumbClickedListener(this);
		}
		return followersListAdapter;
	}

	// ------------------------------------------------------------------------------------------
	// LAYOUT
	// ------------------------------------------------------------------------------------------

	@Override
	public KlipViewController getKlipViewController() {
		// Set in doOnCreate; it is null before then.
		return klipViewController;
	}

	/*
	 * @see
	 * com.solbera.view.OnKlipThumbClickedListener#handleKlipThumbClicked(android
	 * .widget.ImageView, com.solbera.model.domain.Klip, android.graphics.Rect)
	 */
	@Override
	public void handleKlipThumbClicked(ImageView container, Klip selected, Rect thumbStartRect) {
		// Opening a klip ends the discovery visit, so the page-view event is sent here as well as
		// on pause.
		getKlipViewController().showKlipView(this, selected, container, thumbStartRect, "Tag");
		sendDiscoverPageViewEvent();
		Event visitEvent = new Event("Video-view-page");
		visitEvent.addProperty("Video-id", selected.getKlipId());
		try {
			// The length is stored as a string; if it does not parse, the failure is logged and
			// the event is sent without a length.
			visitEvent.addProperty("Video-length", Double.parseDouble(selected.getLength()));
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		// Circled klips are reported as private, all others as public.
		visitEvent.addProperty("Video-type", selected.isCircled() ? "Private" : "Public");
		visitEvent.addProperty("Page-source", "Tag");

		klipController.sendEvent(visitEvent);
		googleEventsService.trackGoogleEvent(visitEvent, Event.GoogleEventCategory.Video_view_page);
	}

	@Override
	public void onBackPressed() {
		// The klip view controller handles back first; the activity finishes only when that call
		// returns false.
		if (!getKlipViewController().onBackPressed(true)) {
			finishedOnBackPressed = true;
			// Restores the state that doOnCreate replaced with HASHTAG.
			getKlipController().transitionApplicationStateToPreviousState();
			finish();
			overridePendingTransition(R.anim.enter_from_left, R.anim.slide_right);
		}
	}

	/*
	 * @see
	 * com.solbera.view.OnUserThumbClickedListener#handleUserThumbClicked(android
	 * .widget.ImageView, com.solbera.model.domain.BasicUser)
	 */
	@Override
	public void handleUserThumbClicked(ImageView container, BasicUser selected) {
		// Opens the tapped user's profile, with "tag" passed as the source.
		klipController.showUserProfile(selected, "tag");
	}

	/*
	 * @see com.solbera.view.activities.BaseKlipActivity#onHideKlipAnimationEnd()
	 */
	@Override
	public void onHideKlipAnimationEnd() {
		super.onHideKlipAnimationEnd();
		// After the klip view closes, the selection bar's indicator is reset and the first tab is
		// selected again.
		hashtagSelectionBar.resetIndicator();
		hashtagSelectionBar.selectButton(0);
	}

	@Override
	public void doOnConfigurationChanged(Configuration newConfig) {
		// Views and controller resources are released on every configuration change. Only tablets
		// on Honeycomb or later then rebuild the layout; others reload them.
		mosaicHashtagView.releaseViews();
		// Released before either branch; the else branch reloads them, and changeContentView
		// rebuilds through initViews.
		getKlipViewController().unloadResources();

		// Re-init content view on tablets only
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && DisplayUtils.amIOnTablet(this)) {
			// Rebuilds views, controller bindings and adapters for the layout matching the new
			// orientation.
			changeContentView();
		} else {
			mosaicHashtagView.reloadViews();
			getKlipViewController().reloadResources();
		}
	}

	@Override
	protected void doOnStop() {
		super.doOnStop();
		// Pairs with reloadResources in doOnResume.
		getKlipViewController().unloadResources();
	}

	private void changeContentView() {
		// Change current content view
		initContentView(DisplayUtils.getFallbackDisplayWidth(this));

		// Reset the pull-to-refresh view and selection bar so that they are re-inited
		hashtagViewPullToRefresh = null;
		// Both lazy getters look the view up again in the newly set layout.
		hashtagSelectionBar = null;

		// Re-init views
		initViews();
		// The existing controller was created with the old views, so it is rebound to the new ones
		// instead of being recreated.
		klipViewController.resetViews(animationLayout, zoomingImageView, hashtagNavBarFlipper);

		// Reset adapters
		userKlipListAdapter = null;
		// The adapters belong to the old mosaic; nulling currentMosaicListAdapter too makes the
		// next tab load rebuild and set them.
		contributorsListAdapter = null;
		followersListAdapter = null;
		currentMosaicListAdapter = null;

		// Select the Klips button
		getHashtagSelectionBar().selectButton(0);

		// Refresh
		refreshContent();

		// If we are showing the KlipViewController then re-populate views
		ApplicationState applicationState = getKlipController().getApplicationState();
		// A fullscreen klip goes back one state. The check below uses the value read before this
		// transition, so a fullscreen klip does not also get its views repopulated.
		if (applicationState == ApplicationState.KLIP_VIEW_FULLSCREEN) {
			getKlipController().transitionApplicationStateToPreviousState();
   		}

		// When a klip was open, the nav bar flips to the klip header and the controller fills the
		// new views with the open klip.
		if (applicationState == ApplicationState.KLIP_VIEW) {
			hashtagNavBarFlipper.showNext();
			klipViewController.populateViews();
		}
	}

	// ------------------------------------------------------------------------------------------
	// INIT VIEWS
	// ------------------------------------------------------------------------------------------

	private void initViews() {
		// All lookups target the current content view, so this must run after initContentView.
		animationLayout = (KlipAnimationLayout) findViewById(R.id.rootLayout);
		hashtagNameText = (KlipTextView) findViewById(R.id.hashtagName);
		hashtagStartedBy = (KlipTextView) findViewById(R.id.hashtagStartedBy);
		hashtagAge = (KlipTextView) findViewById(R.id.hashtagAge);
		hashtagKlipsCount = (TextView) findViewById(R.id.hashtagKlipsCount);
		hashtagContributorsCount = (TextView) findViewById(R.id.hashtagContributorsCount);
		hashtagFollowersCount = (TextView) findViewById(R.id.hashtagFollowersCount);
		hashtagImage = (ImageView) findViewById(R.id.hashtagImage);

		hashtagNavBarFlipper = (ViewFlipper) findViewById(R.id.hashtag_navbar_flipper);
		hashtagBackButton = (ImageView) findViewById(R.id.hashtag_back_button);
		hashtagBackButtonCaret = findViewById(R.id.back_button_caret);
		hashtagFollowButton = (KlipTextView) findViewById(R.id.hashtag_follow_button);
		hashtagUnfollowButton = (KlipTextView) findViewById(R.id.hashtag_unfollow_button);
		klipViewBackButton = (ImageView) findViewById(R.id.klipview_header_back);
		klipViewBackButtonCaret = findViewById(R.id.klipview_back_button_caret);

		zoomingImageView = (ZoomingImageView) findViewById(R.id.hashtagZoomImageView);
		// Getting the pull-to-refresh view here also binds it and registers its refresh listener.
		zoomingImageView.setContainerView(getHashtagViewPullToRefresh());

		// The mosaic is looked up inside the pull-to-refresh view, not across the whole layout.
		mosaicHashtagView = (MosaicListView) getHashtagViewPullToRefresh().findViewById(R.id.mosaicHashtagView);
		mosaicHashtagView.setOnDataEndReachedListener(this);
		mosaicHashtagView.resetScrubCount();
		mosaicHashtagView.setZoomingImageView(zoomingImageView);

		// Every back button and caret, in both the hashtag header and the klip view header, goes
		// through onBackPressed, so the klip view still gets first chance to handle back.
		hashtagBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashtagActivity.this.onBackPressed();
			}
		});
		hashtagBackButtonCaret.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashtagActivity.this.onBackPressed();
			}
		});

		hashtagFollowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFollowClicked();
			}
		});

		hashtagUnfollowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onUnfollowClicked();
			}
		});

		klipViewBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashtagActivity.this.onBackPressed();
			}
		});
		klipViewBackButtonCaret.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HashtagActivity.this.onBackPressed();
			}
		});
	}

	// ------------------------------------------------------------------------------------------
	// ACTION BAR
	// ------------------------------------------------------------------------------------------

	/**
	 * Checks if the setup is a tablet in landscape.
	 * 
	 * @return True if this is only for tablets running in Landscape, False
	 *         otherwise.
	 */
	private boolean isTabletLandscape() {
		// Both conditions must hold; a tablet in portrait gets the phone column counts.
		return DisplayUtils.amIOnTablet(this)
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public void actionTriggered(int actionId) {
		// Action ids come from the list built in getActions; other ids are ignored.
		switch (actionId) {
		case R.id.ACTION_ABOUT:
			doAbout();
			break;
		case R.id.ACTION_SIGNOUT:
			showLogoutDialog();
			break;
		case R.id.ACTION_SETTINGS:
			showSettings();
			break;

		default:
			break;
		}
	}

	@Override
	public int getOrder() {
		return 10;
	}

	@Override
	public List<Action> getActions() {
		List<Action> actions;
		// Settings and sign-out are offered only when a user is logged in; everyone gets About.
		if (klipController.isUserLoggedIn()) {
			actions = new ArrayList<Action>();
			actions.add(new Action(R.id.ACTION_SETTINGS, getResources().getString(R.string.TITLE_SETTINGS_LABEL)));
			actions.add(new Action(R.id.ACTION_ABOUT, getResources().getString(R.string.SETTINGS_ABOUT_TITLE)));
			actions.add(new Action(R.id.ACTION_SIGNOUT, getResources().getString(R.string.TITLE_SIGNOUT_LABEL)));
		} else {
			actions = new ArrayList<Action>();
			actions.add(new Action(R.id.ACTION_ABOUT, getResources().getString(R.string.SETTINGS_ABOUT_TITLE)));
		}
		return actions;
	}

	private void showLogoutDialog() {
		// The two label arguments are passed as NO, then YES.
		final TwoButtonMessageDialog messageDialog = new TwoButtonMessageDialog(this, getResources().getString(
				R.string.TITLE_SIGNOUT_LABEL), getResources().getString(R.string.TEXT_SIGNOUT_LABEL), getResources()
				.getString(R.string.NO), getResources().getString(R.string.YES));
		// The button handler is attached inside the show listener, so the button lookup runs once
		// the dialog is shown.
		messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				//
				// Add an on click listener to the negative button
				//
				messageDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						messageDialog.dismiss();

						Intent intent = IntentUtils.resetToMainActivityIntent(HashtagActivity.this);
						// Only the negative button gets a handler here. It dismisses the dialog
						// and starts the main activity with the reset extra.
						intent.putExtra("reset-to-root-state", true);
						startActivity(intent);
					}
				});
			}
		});
		messageDialog.show();
	}

	/**
	 * Show settings page for signed in user.
	 */
	protected void showSettings() {
		// Opens settings with a bottom-entry animation.
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
	}

	private void doAbout() {
		// The About dialog's message is the version string from the controller.
		showDialogMessage(R.string.SETTINGS_ABOUT_TITLE, klipController.getApplicationVersion(),
				R.string.SETTINGS_ABOUT_BUTTON);
	}

	/**
	 * Show a dialog message to the user.
	 * 
	 * @param titleId
	 *            - Resources ID for the title contents.
	 * @param message
	 *            - Body of the dialog message.
	 * @param buttonLabelId
	 *            - Resources ID for the string of the OK button.
	 */
	protected void showDialogMessage(int titleId, String message, int buttonLabelId) {
		// Title and button come from resource ids, while the message is plain text.
		final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(this, getResources().getString(titleId),
				message, getResources().getString(buttonLabelId));
		messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				//
				// Add a on click listener to OK button
				//
				messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						messageDialog.dismiss();
					}
				});
			}
		});
		// The positive button's handler, attached once the dialog is shown, only dismisses it.
		messageDialog.show();
	}
}
