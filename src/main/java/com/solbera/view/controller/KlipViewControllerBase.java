/*
 * Drives the screen that shows one klip in detail: it wires click handlers on the header, comment
 * bar and list rows, loads the klip and its related rows on a background executable, and feeds
 * those rows into a list adapter through the controller's async callbacks. A show starts in
 * showKlipView, which resets the header and footer, binds the like state and user info, starts the
 * loader kept in showKlipViewExecutable and may start a pop-out animation from a thumbnail.
 * Leaving runs through hideKlipView, which plays the reverse push-in animation, cancels the loader
 * and drops the adapter. View references are looked up lazily by id and cached in fields;
 * clearHeaderAndFooter and resetViews null them so the next getter call finds them again in the
 * current layout. Subclasses decide whether a show may proceed and what happens once the detail
 * view has been reached.
 */
package com.solbera.view.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.R;
import com.solbera.cache.BitmapLoader;
import com.solbera.controller.AsyncController;
import com.solbera.controller.KlipAsyncController;
import com.solbera.controller.KlipController;
import com.solbera.controller.async.AbstractAsyncExecutable;
import com.solbera.controller.async.AsyncCallable;
import com.solbera.controller.async.AsyncExecutable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.AddCommentResult;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.KlipComment;
import com.solbera.model.domain.KlipComments;
import com.solbera.model.domain.KlipModel;
import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;
import com.solbera.model.domain.User;
import com.solbera.model.service.FrameService;
import com.solbera.model.service.KlipService;
import com.solbera.model.service.NetworkService;
import com.solbera.model.service.PhotoService;
import com.solbera.model.service.UserSessionService;
import com.solbera.utils.EmojiFilter;
import com.solbera.utils.ExceptionUtils;
import com.solbera.utils.IntentUtils;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.view.KlipAnimationLayout;
import com.solbera.view.KlipButton;
import com.solbera.view.KlipMediaPlayer;
import com.solbera.view.KlipViewListAdapter;
import com.solbera.view.KlipViewListAdapter.CommentRowModel;
import com.solbera.view.KlipViewListAdapter.LocationAgeRowModel;
import com.solbera.view.KlipViewListAdapter.NoCommentsRowModel;
import com.solbera.view.KlipViewListAdapter.ParentKlipRowModel;
import com.solbera.view.KlipViewListAdapter.PreviewRowModel;
import com.solbera.view.KlipViewListAdapter.ReklipRowModel;
import com.solbera.view.KlipViewListAdapter.ReplyKlipRowModel;
import com.solbera.view.KlipViewListTwoPaneAdapter;
import com.solbera.view.KlipViewPresentation;
import com.solbera.view.ZoomingImageView;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.activities.PostCommentActivity;
import com.solbera.view.dialogs.OneButtonMessageDialog;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Abstract base for klip view controllers; subclasses supply transitionToKlipView and
 * isShowKlipViewTransitionAllowed. The click listeners, the background loaders and the UI
 * callbacks all read and mutate the same currentKlip and klipListViewAdapter fields, so those
 * fields must only be replaced on the UI side.
 */
public abstract class KlipViewControllerBase implements KlipViewController {

    /**
     * Used only to warn about reply klips that fail with a client error, to log a failed titles
     * refresh, and to trace the no-comments row in refreshAllComments.
     */
    private static Logger logger = LoggerFactory
            .getLogger(KlipViewControllerBase.class);

    protected BaseKlipActivity activity;
    /**
     * Klip currently on screen. Listeners read it at click time, so they always act on the most
     * recently shown klip; like and unlike change its counters locally, and loader results are
     * merged into it with updateFrom.
     */
    protected Klip currentKlip;

    protected ZoomingImageView zoomingImageView;
    protected ViewFlipper navBarFlipper;
    /**
     * Created when the preview row of a load reaches the UI, and set back to null when the back
     * animation starts. Most UI callbacks check it for null before adding rows.
     */
    protected KlipViewListAdapter klipListViewAdapter;
    /**
     * Screen name of the caller; passed to showUserProfile when the header is tapped and to the
     * adapter as its fragment name.
     */
    protected String source;

    private View klipViewHeaderProfileView;
    private View commentBar;

    private View smileButton;
    private View laughButton;
    private View frownButton;
    private View surpriseButton;

    private View unlikeKlip;
    private View likeKlip;
    private TextView likeCount;
    private View shareKlip;
    private View commentBox;
    private TextView headerProfileName;
    private TextView followerCountTextView;
    private View followButton;
    private View unfollowButton;
    private View followDivider;
    /**
     * Follower count of the user in the header. Set from the server in populateUserInfo and then
     * changed locally by followUser and unfollowUser, so the label updates without waiting for a
     * reload.
     */
    private int followerCount;
    private View actionMenuButton;
    private View actionMenuLayout;
    /**
     * Set to true when the comment activity is launched. The one-tap comment path clears it
     * through the activity's current klip view controller, and other code reads it through
     * isAddingComment.
     */
    private boolean addingComment;
    @Inject
    protected BitmapLoader bitmapCache;

    protected KlipAnimationLayout animationLayout;
    /**
     * Latest background job started by any of the four loaders. showKlipView cancels the previous
     * job before replacing it, while the refresh methods overwrite it without cancelling; each job
     * sets it back to null when it finishes without being cancelled.
     */
    protected AsyncExecutable showKlipViewExecutable;
    @Inject
    protected KlipService klipService;
    @Inject
    protected PhotoService photoService;
    @Inject
    protected FrameService frameService;
    @Inject
    protected UserSessionService userSessionService;
    @Inject
    protected NetworkService networkService;
    @Inject
    @Named("klipsUrl")
    protected String klipsUrl;
    /**
     * Set when the main load finishes while the app is still in the klip view state, marking when
     * the viewer could see the full content.
     */
    protected long visitStartTimestamp;
    /**
     * Start and end rects of the last pop-out animation, kept so the back animation can run it in
     * reverse. Both stay null until the first animated show, and the back animation does nothing
     * while either is null.
     */
    private Rect latestStartAnimationStartRect;
    private Rect latestStartAnimationEndRect;
    private KlipViewControllerFactory klipViewControllerFactory;
    private KlipViewPresentation klipView;

    public KlipViewControllerBase(BaseKlipActivity activity,
            KlipAnimationLayout animationLayout,
            ZoomingImageView zoomingImageView, ViewFlipper navBarFlipper,
            KlipViewControllerFactory klipViewControllerFactory) {
        this.activity = activity;
        this.animationLayout = animationLayout;
        this.zoomingImageView = zoomingImageView;
        this.navBarFlipper = navBarFlipper;
        this.klipViewControllerFactory = klipViewControllerFactory;
    }

    /**
     * Called on every show and on populateViews, so each call replaces the previous listeners. The
     * handlers read currentKlip when they fire, not when they are installed.
     */
    private void initializeViewListeners() {
        getKlipViewHeaderProfileView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Taps are ignored outside the KLIP_VIEW state, for example during a transition.
                // The reklipper is preferred over the owner, which matches the name shown in the
                // header.
                if (activity.getKlipController().getApplicationState() == ApplicationState.KLIP_VIEW) {
                    BasicUser user = currentKlip.getReklipper();
                    if (user == null) {
                        user = currentKlip.getOwner();
                    }
                    if (user != null) {
                        activity.getKlipController().showUserProfile(user,
                                source);
                    }
                }
            }
        });
        // disable header view until comments are loaded
        getKlipViewHeaderProfileView().setEnabled(false);

        // Unlike needs a network connection; offline, only an error dialog is shown and nothing
        // changes.
        this.getUnlikeKlip().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!networkService.isConnected()) {
                    activity.showErrorDialog(R.string.error_network_unavailable);
                } else {
                    // A reklip is addressed by its reklip id and flagged as such by the second
                    // argument; a plain klip is addressed by its klip id.
                    activity.getKlipController().unlikeKlip(
                            currentKlip.getReKlipId() != null ? currentKlip
                                    .getReKlipId() : currentKlip.getKlipId(),
                            currentKlip.getReKlipId() != null,
                            currentKlip.getOwnerUid());
                    // The count is changed locally without waiting for the server, e.g. 5 likes
                    // become 4 and the like button is shown again with "4".
                    currentKlip.setLikes(currentKlip.getLikes() - 1);
                    currentKlip.setCallerLikes(false);
                    showLikeButton();
                }
            }
        });

        // Liking needs both a connection and a logged-in user; when
        // openLoginRequiredDialogIfNotLoggedIn returns true, the like is not performed.
        this.getLikeKlip().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!networkService.isConnected()) {
                    activity.showErrorDialog(R.string.error_network_unavailable);
                } else if (!activity
                        .openLoginRequiredDialogIfNotLoggedIn(
                                R.string.TITLE_LIKE_KLIP_DIALOG,
                                R.string.MESSAGE_LIKE_KLIP_DIALOG, "view",
                                "like", currentKlip.getKlipId(), null)) {
                    // The like is sent only after the permission check calls back on the
                    // activity's handler, so it runs on the UI thread.
                    activity.getKlipController().ensureFacebookPermissions(
                            activity, SocialChannelUtils.SocialAction.LIKE,
                            new AsyncOperationCompletedHandlerableObserver<Void>() {
                                @Override
                                public Handler getHandler() {
                                    return activity.getHandler();
                                }

                                @Override
                                public void onAsyncOperationCompleted(
                                        Void result) {
                                    activity.getKlipController().likeKlip(
                                            currentKlip.getReKlipId() != null ? currentKlip
                                                    .getReKlipId()
                                                    : currentKlip.getKlipId(),
                                            currentKlip.getReKlipId() != null,
                                            currentKlip.getOwnerUid());
                                    // Same local update as unlike, in the other direction: 4 likes
                                    // become 5 and the unlike button is shown.
                                    currentKlip.setLikes(currentKlip.getLikes() + 1);
                                    currentKlip.setCallerLikes(true);
                                    showUnlikeButton();
                                }
                            });
                }
            }
        });

        // Sharing goes through the same login gate, then shareKlip decides between the reklip
        // screen and the cannot-reklip dialog.
        this.getShareKlip().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!activity
                        .openLoginRequiredDialogIfNotLoggedIn(
                                R.string.TITLE_SHARE_KLIP_DIALOG,
                                R.string.MESSAGE_SHARE_KLIP_DIALOG, "view",
                                "share", currentKlip.getKlipId(), null)) {
                    shareKlip();
                }
            }
        });

        // Commenting goes through the login gate before the comment activity is opened.
        this.getCommentBox().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!activity
                        .openLoginRequiredDialogIfNotLoggedIn(
                                R.string.TITLE_COMMENT_KLIP_DIALOG,
                                R.string.MESSAGE_COMMENT_KLIP_DIALOG, "view",
                                "comment", currentKlip.getKlipId(), null)) {
                    commentKlip();
                }
            }
        });

        // Rows that carry an enabled delete button with a tag use two taps: tapping the row
        // reveals the button, and tapping the button deletes the comment. Rows without such a
        // button ignore the tap.
        this.getKlipView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        final KlipButton deleteButton = (KlipButton) view
                                .findViewById(R.id.commentDeleteButton);
                        final KlipViewListAdapter adapter = (KlipViewListAdapter) parent
                                .getAdapter();
                        // Position captured at the time of the first tap; the later delete removes
                        // the adapter row at exactly this position.
                        final int itemPosition = position;
                        // only if this is a delete button
                        if (deleteButton != null && deleteButton.isEnabled()
                                && deleteButton.getTag() != null) {
                            deleteButton.setVisibility(View.VISIBLE);
                            deleteButton.setFocusable(true);
                            deleteButton.setFocusableInTouchMode(true);
                            deleteButton.requestFocus();
                            // The button is registered as the animation layout's touch interceptor
                            // until it is clicked, when the interceptor is reset to null.
                            animationLayout
                                    .setChildViewTouchInterceptor(deleteButton);
                            deleteButton
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            deleteButton
                                                    .setVisibility(View.GONE);
                                            deleteButton.setFocusable(false);
                                            deleteButton
                                                    .setFocusableInTouchMode(true);
                                            animationLayout
                                                    .setChildViewTouchInterceptor(null);
                                            // The tag holds the comment id as a String. The delete
                                            // request is sent together with the klip id and the
                                            // owner uid.
                                            activity.getKlipController()
                                                    .deleteComment(
                                                            (String) deleteButton
                                                                    .getTag(),
                                                            currentKlip
                                                                    .getKlipId(),
                                                            currentKlip
                                                                    .getOwnerUid());
                                            // The row is removed locally right after the request
                                            // is issued, without waiting for the server.
                                            adapter.removeCommentRow(itemPosition);
                                        }
                                    });
                        }
                    }
                });
        // listeners for the 4 one tap comments
        if (getSmileButton() != null) {
            // The presence of the smile button alone decides whether all four one-tap buttons get
            // listeners.
            this.getSmileButton().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each one-tap button sends its own fixed literal string through
                            // oneTapCommentSelected.
                            oneTapCommentSelected("\ud83d\ude0a");
                        }
                    });

            this.getLaughButton().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            oneTapCommentSelected("\ud83d\ude04");
                        }
                    });

            this.getFrownButton().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            oneTapCommentSelected("\ud83d\ude12");
                        }
                    });

            this.getSurpriseButton().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            oneTapCommentSelected("\ud83d\ude28");
                        }
                    });
        }
    }

    /**
     * Posts a one-tap comment. Nothing happens when the text or the klip id is null; otherwise
     * permissions are checked first, then addComment runs, and its result is added to the list
     * locally.
     */
    private void oneTapCommentSelected(final String commentData) {
        if (commentData != null && currentKlip.getKlipId() != null) {
            // Both observers return the activity's handler, so the nested callbacks run on the UI
            // thread.
            activity.getKlipController().ensureFacebookPermissions(activity,
                    SocialChannelUtils.SocialAction.COMMENT, new AsyncOperationCompletedHandlerableObserver<Void>() {
                        @Override
                        public Handler getHandler() {
                            return activity.getHandler();
                        }

                        @Override
                        public void onAsyncOperationCompleted(Void result) {
                            activity.getKlipController().addComment(
                                    currentKlip.getKlipId(), commentData,
                                    currentKlip.getOwnerUid(),
                                    new AsyncOperationCompletedHandlerableObserver<AddCommentResult>() {
                                        @Override
                                        public void onAsyncOperationCompleted(AddCommentResult result) {
                                            handleLocalAddComment(result);
                                            // The flag is cleared on the activity's current klip
                                            // view controller, which is not necessarily this
                                            // instance.
                                            activity.getKlipViewController().setAddingComment(false);
                                        }

                                        @Override
                                        public Handler getHandler() {
                                            return activity.getHandler();
                                        }
                                    });
                        }
                    });
        }
    }

    @Override
    public void handleLocalAddComment(AddCommentResult result) {
        KlipViewPresentation theKlipView = getKlipView();
        // The activity check comes last, after getKlipView has already used the activity.
        if (theKlipView != null && theKlipView.getAdapter() instanceof KlipViewListAdapter && (activity != null)) {
            KlipModel model = activity.getKlipController().getKlipModel();
            if (model != null && model.getUser() != null) {
                KlipViewListAdapter adapter = (KlipViewListAdapter) theKlipView.getAdapter();
                BasicUser user = activity.getKlipController().getKlipModel().getUser();
                if (user != null) {
                    // The row is built from the logged-in user's names and the text returned in
                    // the result, then gets the server's comment id and the user's handle.
                    KlipComment tempComment = new KlipComment(user.getUserId(), user.getFirstName(),
                            user.getLastName(), result.getComment(), 0);
                    tempComment.setCommentId(result.getCommentId());
                    tempComment.setCommenterHandle(user.getHandle());
                    // EmojiFilter gets the comment object as well as the text; its output replaces
                    // the stored text.
                    tempComment.setComment(EmojiFilter.filter(result.getComment(), tempComment));
                    // The same -1 position is used by refreshComments for its new rows, so both
                    // append through the same adapter method.
                    adapter.createNewCommentRow(-1, new KlipViewListAdapter.CommentRowModel(currentKlip,
                            tempComment, user.getUserId()));
                }
            }
        }
    }

    /**
     * Writes the current count first, then leaves exactly one of the two like buttons visible;
     * showUnlikeButton is the mirror case.
     */
    private void showLikeButton() {
        this.getLikeCount().setText(currentKlip.getLikes() + "");
        this.getUnlikeKlip().setVisibility(View.GONE);
        this.getLikeKlip().setVisibility(View.VISIBLE);
    }

    /**
     * Shown when the caller already likes the klip, so the next tap unlikes it.
     */
    private void showUnlikeButton() {
        this.getLikeCount().setText(currentKlip.getLikes() + "");
        this.getUnlikeKlip().setVisibility(View.VISIBLE);
        this.getLikeKlip().setVisibility(View.GONE);
    }

    /**
     * Follows the user optimistically: the unfollow button is shown and the count rises before the
     * timed event is sent. The label is singular only for exactly 1, e.g. 0 becomes "1 follower"
     * and 1 becomes "2 followers".
     */
    private void followUser(User user) {
        showUnfollowButton();
        followerCount++;
        String followerText;
        // The label is built by the same code in followUser, unfollowUser and populateUserInfo,
        // choosing between the follower and followers strings.
        if (followerCount == 1) {
            followerText = followerCount + " "
                    + activity.getString(R.string.follower);
        } else {
            followerText = followerCount + " "
                    + activity.getString(R.string.followers);
        }
        this.getFollowerCountTextView().setText(followerText);
        activity.getKlipController().initTimedEvent(KlipAsyncController.FOLLOW, activity, user,
                currentKlip.getKlipId(), "details", activity.getHandler());
    }

    /**
     * Mirror of followUser: e.g. 2 becomes "1 follower" and 1 becomes "0 followers", then the
     * UNFOLLOW timed event is sent.
     */
    private void unfollowUser(User user) {
        showFollowButton();
        followerCount--;
        String followerText;
        if (followerCount == 1) {
            followerText = followerCount + " "
                    + activity.getString(R.string.follower);
        } else {
            followerText = followerCount + " "
                    + activity.getString(R.string.followers);
        }
        this.getFollowerCountTextView().setText(followerText);
        activity.getKlipController().initTimedEvent(KlipAsyncController.UNFOLLOW, activity, user,
                currentKlip.getKlipId(), "details", activity.getHandler());
    }

    /**
     * Marks a comment as in progress, then opens the comment screen with the klip id and owner
     * uid; its result returns to the activity under POST_COMMENT_REQUEST_CODE.
     */
    private void commentKlip() {
        addingComment = true;
        Intent commentActivity = new Intent(activity,
                PostCommentActivity.class);
        commentActivity.putExtra("KLIPID", currentKlip.getKlipId());
        commentActivity.putExtra("COMMENT_NOT_EMTPY", true);
        commentActivity.putExtra("OWNER",
                currentKlip.getOwnerUid());
        // The comment screen enters from the bottom while the current screen stays put through the
        // identity animation.
        activity.startActivityForResult(commentActivity, PostCommentActivity.POST_COMMENT_REQUEST_CODE);
        activity.overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
    }

    /**
     * INVISIBLE rather than GONE keeps the buttons' space in the layout.
     */
    private void hideFollowButtons() {
        this.getFollowButton().setVisibility(View.INVISIBLE);
        this.getUnfollowButton().setVisibility(View.INVISIBLE);
        this.getFollowDivider().setVisibility(View.INVISIBLE);
        // change the relative layout rules to point to the share divider
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The divider is re-anchored to the share divider because the follow buttons it normally
        // sits beside are hidden.
        params.addRule(RelativeLayout.LEFT_OF, R.id.share_divider);
        this.getFollowDivider().setLayoutParams(params);
    }

    /**
     * The divider is placed left of the unfollow button and centred vertically, then shown; the
     * follow button stays in the layout but invisible.
     */
    private void showUnfollowButton() {
        this.getFollowButton().setVisibility(View.INVISIBLE);
        this.getUnfollowButton().setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, R.id.klipview_header_unfollow_btn);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        this.getFollowDivider().setLayoutParams(params);
        this.getFollowDivider().setVisibility(View.VISIBLE);
        this.getUnfollowButton().setEnabled(true);
    }

    /**
     * Same layout as showFollowButton, but the follow button is disabled; used when the caller is
     * blocked by the shown user.
     */
    private void disableFollowButton() {
        this.getUnfollowButton().setVisibility(View.INVISIBLE);
        this.getFollowButton().setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, R.id.klipview_header_follow_btn);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        this.getFollowDivider().setLayoutParams(params);
        this.getFollowDivider().setVisibility(View.VISIBLE);
        this.getFollowButton().setEnabled(false);
    }

    /**
     * The follow button is shown and enabled, with the divider placed left of it.
     */
    private void showFollowButton() {
        this.getUnfollowButton().setVisibility(View.INVISIBLE);
        this.getFollowButton().setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.LEFT_OF, R.id.klipview_header_follow_btn);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        this.getFollowDivider().setLayoutParams(params);
        this.getFollowDivider().setVisibility(View.VISIBLE);
        this.getFollowButton().setEnabled(true);
    }

    @SuppressWarnings("deprecation")
    private void shareKlip() {
        // For a klip that can't be reklipped, the dialog's only button simply dismisses it.
        if (!currentKlip.isReklipable()) {
            final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(
                    activity, activity.getString(R.string.CANNOT_REKLIP_TITLE),
                    activity.getString(R.string.CANNOT_REKLIP_MESSAGE),
                    activity.getString(R.string.CANNOT_REKLIP_BUTTON));
            // The button is fetched inside onShow, after the dialog has been shown.
            messageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    messageDialog.getButton(OneButtonMessageDialog.BUTTON1)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    messageDialog.dismiss();
                                }
                            });
                }
            });
            messageDialog.show();
        } else {
            // Reklipping opens the screen built by IntentUtils for this klip id, entering from the
            // bottom like the comment screen.
            Intent pickFriendsActivity = IntentUtils.buildReklipIntent(
                    activity, currentKlip.getKlipId());
            activity.startActivity(pickFriendsActivity);
            activity.overridePendingTransition(R.anim.enter_from_bottom,
                    R.anim.identity_anim);
        }
    }

    /**
     * Lazily finds the list view by id; resetViews nulls the cache so that a new layout is
     * searched.
     */
    protected KlipViewPresentation getKlipView() {
        if (klipView == null) {
            klipView = (KlipViewPresentation) activity.findViewById(R.id.klipView);
        }
        return klipView;
    }

    /**
     * Start animations to {@code klipView} layout. Animate the image in {@code thumb} from {@code animationStartRect}
     *
     * @param thumb              image view
     * @param animationStartRect {@code thumb} bound rect
     */
    private void startKlipViewAnimations(ImageView thumb, Rect animationStartRect) {
        // A running zoom animation blocks a new start, so repeated taps don't restart it halfway.
        if (zoomingImageView == null || !zoomingImageView.isAnimationRunning()) {
            // The end geometry comes from the presentation view, given the thumbnail's inner size;
            // e.g. a 200-pixel-wide thumb with 10 pixels of padding on each side passes 180.
            Rect animationEndRect = getKlipView().getVideoPlayerGeometry(currentKlip,
                    thumb.getWidth()
                            - (thumb.getPaddingLeft() + thumb.getPaddingRight()),
                    thumb.getHeight()
                            - (thumb.getPaddingTop() + thumb.getPaddingBottom()));
            animationLayout.setFinalRect(animationEndRect);
            AnimationSet animationSet = activity.getAnimationSet();

            // The show listener is attached to the shared set before the idle check, so it is
            // attached even when the set is busy and nothing is started.
            activity.setShowKlipAnimationListener(animationSet, null);
            // Only an idle or finished set is reused: it is reset, its old child animations are
            // dropped, and the pop-out animation plus the header and footer slides are added
            // before it starts.
            if (!animationSet.hasStarted() || animationSet.hasEnded()) {
                animationSet.reset();
                animationSet.getAnimations().clear();
                if (zoomingImageView != null) {
                    zoomingImageView.setVisibility(View.VISIBLE);
                    zoomingImageView.initPopOutAnimations(animationSet, thumb, animationStartRect,
                            animationEndRect);
                }

                this.playHeaderAndFooterAnimation(0);
                // Saved so startBackFromKlipViewAnimations can reverse this exact path.
                latestStartAnimationEndRect = animationEndRect;
                latestStartAnimationStartRect = animationStartRect;
                animationSet.start();
            }
        }
    }

    /**
     * Start animations to go back from the klip view layout to last selected klip to show.
     */
    private void startBackFromKlipViewAnimations() {
        // Reverses the last pop-out: the image moves from wherever the preview is now back to the
        // thumbnail's rect, while the list is hidden and its loader and adapter are dropped. It
        // does nothing while the shared set is running or before any animated show has happened.
        AnimationSet animationSet = activity.getAnimationSet();
        if (!animationSet.hasStarted() || animationSet.hasEnded()) {
            animationSet.reset();
            animationSet.getAnimations().clear();
            if (latestStartAnimationStartRect != null
                    && latestStartAnimationEndRect != null) {
                activity.setHideKlipAnimationListener(animationSet, null);
                // Starts as a copy of the last pop-out's end rect and is then adjusted to where
                // the preview currently is in the scrolled list.
                Rect animationStartRect = new Rect(
                        latestStartAnimationEndRect);
                int firstVisiblePosition = this.getKlipView()
                        .getFirstVisiblePosition();
                int lastVisiblePosition = this.getKlipView()
                        .getLastVisiblePosition();
                // If there is more than 1 item displayed except the preview,
                // make the display go up
                if (firstVisiblePosition > 1) {
                    // The rect is moved just above the top edge: with a height of 300, top becomes
                    // -300 and bottom 0.
                    animationStartRect.top = -animationStartRect
                            .height();
                    animationStartRect.bottom = 0;
                } else if (lastVisiblePosition == 0) {
                    // on a tablet in landscape the start rect is kept as is
                    if (!DisplayUtils.amIOnTablet(activity) || activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        // Comments are not loaded yet or preview is the only
                        // item displayed: make the display slide
                        // down
                        animationStartRect.bottom = this.getKlipView()
                                .getHeight() + animationStartRect.height();
                        // Top is set after bottom because bottom reads the rect's own height; e.g.
                        // with a list 800 high and a rect 300 high, bottom becomes 1100 and top
                        // 800.
                        animationStartRect.top = this.getKlipView()
                                .getHeight();
                    }
                } else {
                    // Otherwise the preview is visible: the child at index 1 -
                    // firstVisiblePosition is list position 1, e.g. child 1 when the first visible
                    // position is 0 and child 0 when it is 1.
                    View theFirstView = this.getKlipView()
                            .getChildAt(1 - firstVisiblePosition);
                    if (theFirstView != null) {
                        View thePhotoView = theFirstView
                                .findViewById(R.id.klipPreview);
                        if (thePhotoView != null) {
                            animationStartRect = new Rect(0, 0,
                                    thePhotoView.getWidth(),
                                    thePhotoView.getHeight());
                            // The preview's local bounds are converted into the list view's
                            // coordinates, so the image starts exactly over the preview.
                            this.getKlipView()
                                    .offsetDescendantRectToMyCoords(
                                            thePhotoView,
                                            animationStartRect);
                        }
                    }
                }
                // The animation ends on the thumbnail's original rect.
                Rect animationEndRect = new Rect(
                        latestStartAnimationStartRect);
                if (zoomingImageView != null) {
                    zoomingImageView.initPushInAnimations(animationSet,
                            animationStartRect, animationEndRect);
                    zoomingImageView.setVisibility(View.VISIBLE);
                    this.getZoomContainerView().setVisibility(View.VISIBLE);
                }
                // hide the klipView object: the animation layout will take
                // control
                this.getKlipView().setVisibility(View.GONE);
                // Views are released as soon as the list is hidden; the animation layout draws the
                // transition from here on.
                this.getKlipView().releaseViews();

                // The action menu button and anchor are cleared; the private showKlipView sets
                // them again on the next show.
                activity.setActiveMenuButton(null);
                activity.setActionMenuAnchor(null);

                // cancel(true) stops the loader, so no more rows arrive for an adapter that is
                // about to be dropped.
                if (showKlipViewExecutable != null) {
                    showKlipViewExecutable.cancel(true);
                }
                getKlipView().setAdapter(null);
                klipListViewAdapter = null;

                // Both the image animation and the header and footer slides belong to the same set
                // and start together.
                this.playHeaderAndFooterAnimation(1);
                animationSet.start();
            }

        }
    }

    /**
     * Callers check zoomingImageView for null before calling this.
     */
    private View getZoomContainerView() {
        return zoomingImageView.getContainerView();
    }

    /**
     * Adds the header, nav bar and comment bar slides to the activity's shared animation set:
     * state 0 slides them in for the show, state 1 slides them out for the hide. Any other state
     * only sets fill-after and clears the flipper's own animations. Four fresh animations are
     * loaded on each call.
     */
    private void playHeaderAndFooterAnimation(final int state) {
        Animation slideUpwardAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.slide_upward);
        Animation slideDownwardAnimation = AnimationUtils.loadAnimation(
                activity, R.anim.slide_downward);
        Animation enterFromBottomAnimation = AnimationUtils.loadAnimation(
                activity, R.anim.enter_from_bottom);
        Animation enterFromTopAnimation = AnimationUtils.loadAnimation(
                activity, R.anim.enter_from_top);
        AnimationSet animationSet = activity.getAnimationSet();
        // Fill-after keeps the final frame of the set on screen once it ends.
        animationSet.setFillAfter(true);
        // The flipper's own in and out animations are cleared so that only the per-child
        // animations set below move its children.
        navBarFlipper.setInAnimation(null);
        navBarFlipper.setOutAnimation(null);
        if (state == 0) {
            // These listeners are registered without a callback; only the end of
            // enterFromBottomAnimation runs code on the show path.
            activity.setShowKlipAnimationListener(slideUpwardAnimation, null);
            activity.setShowKlipAnimationListener(enterFromTopAnimation, null);
            // The slide-down animation joins the set only when the activity accepts it for the
            // show.
            if (activity.setUpShowKlipAnimation(slideDownwardAnimation)) {
                animationSet.addAnimation(slideDownwardAnimation);
                activity.setShowKlipAnimationListener(slideDownwardAnimation,
                        null);
            }
            // Nav bar children are animated only when the flipper is visible: child 0 slides up
            // and child 1 enters from the bottom.
            if (navBarFlipper.getVisibility() == View.VISIBLE) {
                if (navBarFlipper.getChildAt(0) != null) {
                    navBarFlipper.getChildAt(0).setAnimation(
                            slideUpwardAnimation);
                }
                if (navBarFlipper.getChildAt(1) != null) {
                    navBarFlipper.getChildAt(1).setAnimation(
                            enterFromBottomAnimation);
                }
            }
            // The comment bar shares its enter animation with flipper child 1; the end of that
            // animation completes the show.
            this.getCommentBar().setAnimation(enterFromBottomAnimation);
            animationSet.addAnimation(enterFromBottomAnimation);

            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // At the end of the show, the activity is told first, then the comment bar is
                    // shown, the child animations are cleared and child 1 is displayed before the
                    // layout is redone.
                    activity.onShowKlipAnimationEnd();
                    KlipViewControllerBase.this.getCommentBar().setVisibility(
                            View.VISIBLE);
                    if (navBarFlipper.getChildAt(0) != null) {
                        navBarFlipper.getChildAt(0).setAnimation(null);
                    }
                    if (navBarFlipper.getChildAt(1) != null) {
                        navBarFlipper.getChildAt(1).setAnimation(null);
                        // Child 1 is displayed only when it exists.
                        navBarFlipper.setDisplayedChild(1);
                    }
                    animationLayout.requestLayout();
                    animationLayout.postInvalidate();
                }
            };
            activity.setShowKlipAnimationListener(enterFromBottomAnimation,
                    animationListener);
        } else if (state == 1) {
            // Mirror of the show path: child 0 enters from the top, child 1 and the comment bar
            // slide down, and the slide-down's end listener finishes the hide.
            activity.setHideKlipAnimationListener(slideUpwardAnimation, null);
            activity.setHideKlipAnimationListener(enterFromTopAnimation, null);
            if (activity.setUpHideKlipAnimation(enterFromBottomAnimation)) {
                animationSet.addAnimation(enterFromBottomAnimation);
                activity.setHideKlipAnimationListener(
                        enterFromBottomAnimation, null);
            }
            if (navBarFlipper.getVisibility() == View.VISIBLE) {
                if (navBarFlipper.getChildAt(0) != null) {
                    navBarFlipper.getChildAt(0).setAnimation(
                            enterFromTopAnimation);
                }
                if (navBarFlipper.getChildAt(1) != null) {
                    navBarFlipper.getChildAt(1).setAnimation(
                            slideDownwardAnimation);
                }
            }
            this.getCommentBar().setAnimation(slideDownwardAnimation);
            animationSet.addAnimation(slideDownwardAnimation);

            Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (navBarFlipper.getChildAt(0) != null) {
                        navBarFlipper.getChildAt(0).setAnimation(null);
                    }
                    if (navBarFlipper.getChildAt(1) != null) {
                        navBarFlipper.getChildAt(1).setAnimation(null);
                    }
                    // Unlike the show path, child 0 is displayed even when it is missing, and the
                    // comment bar is set to GONE after the activity has been notified.
                    navBarFlipper.setDisplayedChild(0);
                    activity.onHideKlipAnimationEnd();
                    KlipViewControllerBase.this.getCommentBar()
                            .setVisibility(View.GONE);
                    animationLayout.postInvalidate();
                }
            };
            activity.setHideKlipAnimationListener(slideDownwardAnimation,
                    animationListener);
        }
    }

    @Override
    public final void showKlipViewDontAnimate(BaseKlipActivity baseKlipActivity,
            Klip klip, String source) {
        this.showKlipView(baseKlipActivity, klip, null, null, false, source);
        transitionToKlipView();
    }

    @Override
    public final void showKlipView(BaseKlipActivity baseKlipActivity, Klip klip,
            ImageView thumb, Rect startRect, String source) {
        this.showKlipView(baseKlipActivity, klip, thumb, startRect, true, source);
    }

    /**
     * Shared by both public show methods. Order matters: listeners are installed, cached header
     * views are dropped, currentKlip is set and only then are the like state and user info read
     * from it. Loading and animation happen only when the subclass allows the transition.
     */
    private void showKlipView(final BaseKlipActivity baseKlipActivity, final Klip klip,
            ImageView thumb, Rect startRect, boolean animate, final String source) {
        this.source = source;
        // Listeners are installed before the header cache is cleared; the header getter then finds
        // the view again by id.
        initializeViewListeners();
        clearHeaderAndFooter();
        this.currentKlip = klip;
        // Reads currentKlip, so it must run after the assignment above.
        this.updateViewWithKlipInfo();
        this.updateViewWithUserInfo();
        // When the transition is refused, the header and like state are already updated, but
        // nothing is loaded or animated.
        if (isShowKlipViewTransitionAllowed()) {
            if (showKlipViewExecutable != null) {
                // cancel(false) lets a running step finish, but marks the old job so its
                // isCancelled checks stop it.
                showKlipViewExecutable.cancel(false);
            }
            // Loads the full klip and publishes its rows one kind at a time: the klip with its
            // preview, an optional reklip row, the parent row, the location row, the comments as
            // one list or a no-comments row, and then each processed reply. Every return yields an
            // empty list, so rows reach the UI only through progress.
            showKlipViewExecutable = new AbstractAsyncExecutable<Klip, Object, List>() {
                @Override
                public Klip[] getParams() {
                    return new Klip[] { klip };
                }

                @Override
                public List doInBackground(final Klip... params) {
                    try {
                        Klip klip = params[0];
                        // A fresh copy is fetched by reklip id when the klip is a reklip,
                        // otherwise by klip id. The tag names the request so
                        // handleKlipViewHttpStatusCodeException can pick a message for it.
                        if (klip.getReKlipId() == null) {
                            ExceptionUtils.setTag("getklip");
                            klip = klipService.getKlip(klip.getKlipId());
                        } else {
                            ExceptionUtils.setTag("getreklip");
                            klip = klipService.getReKlip(klip.getReKlipId());
                        }
                        // The logged-in user id is read once and passed to every row model built
                        // in this load.
                        final String loggedInUserId = userSessionService
                                .getLoggedInUserId();
                        // Klip and reklip comments are filtered without a comment object, unlike
                        // comment rows.
                        if (klip.getComment() != null) {
                            klip.setComment(EmojiFilter.filter(klip.getComment(), null));
                        }
                        if (klip.getReKlipComment() != null) {
                            klip.setReKlipComment(EmojiFilter.filter(klip.getReKlipComment(), null));
                        }
                        PreviewRowModel previewRowModel = new PreviewRowModel(
                                klip, frameService, photoService,
                                loggedInUserId, klipsUrl, baseKlipActivity);
                        if (isCancelled()) {
                            return Collections.emptyList();
                        }
                        // The adapter is created only when this preview row reaches the UI, and
                        // the later row branches use it without a null check, so the preview has
                        // to be published first. The fetched klip travels with it and is merged
                        // into currentKlip.
                        publishProgress(klip, previewRowModel);

                        // A reklip row is built only for klips that have a reklipper.
                        if (klip.getReklipper() != null) {
                            ReklipRowModel reklipRowModel = new ReklipRowModel(
                                    klip, loggedInUserId, klipsUrl, baseKlipActivity);
                            if (isCancelled()) {
                                return Collections.emptyList();
                            }
                            publishProgress(klip, reklipRowModel);
                        }

                        // A parent row is always published; it carries a parent klip only when the
                        // parent id is not blank, e.g. an id of spaces triggers no fetch.
                        ParentKlipRowModel parentKlipRowModel = new ParentKlipRowModel();
                        if (klip.getParentKlipId() != null
                                && klip.getParentKlipId().trim().length() > 0) {
                            Klip parentKlip = klipService.getKlip(klip
                                    .getParentKlipId());
                            parentKlipRowModel.setParentKlip(parentKlip);
                        }
                        if (isCancelled()) {
                            return Collections.emptyList();
                        }
                        publishProgress(klip, parentKlipRowModel);

                        // Published without the klip, so the UI only appends it.
                        LocationAgeRowModel locationAgeRowModel = new LocationAgeRowModel();
                        locationAgeRowModel.setLocation(klip.getLocationName());
                        if (isCancelled()) {
                            return Collections.emptyList();
                        }
                        publishProgress(locationAgeRowModel);

                        if (isCancelled()) {
                            return Collections.emptyList();
                        }

                        // Comments are collected and published as one list so the UI adds them in
                        // one callback; 50 is only the initial capacity.
                        List<CommentRowModel> commentRowModels = new ArrayList<KlipViewListAdapter.CommentRowModel>(
                                50);
                        KlipComments klipComments = klip.getComments();
                        if (klipComments != null && klipComments.getComments() != null
                                && !klipComments.getComments().isEmpty()) {
                            int commentCount = klipComments.getComments().size();
                            for (int i = 0; i < commentCount; i++) {
                                if (isCancelled()) {
                                    return Collections.emptyList();
                                }
                                KlipComment klipComment = (KlipComment) klipComments.getComments().get(i);
                                klipComment.setComment(EmojiFilter.filter(klipComment.getComment(), klipComment));
                                CommentRowModel commentRowModel = new CommentRowModel(
                                        klip, klipComment, userSessionService
                                        .getLoggedInUserId());
                                commentRowModels.add(commentRowModel);

                                if (isCancelled()) {
                                    return Collections.emptyList();
                                }
                            }
                        }
                        // A klip without comments gets a single NoCommentsRowModel instead of the
                        // list.
                        if (commentRowModels.size() > 0) {
                            publishProgress(commentRowModels);
                        } else {
                            publishProgress(new NoCommentsRowModel());
                        }

                        // Replies are fetched one at a time after the comments; with none, the
                        // load ends here.
                        List<String> replyKlipIds = klip.getReplyKlipIds();
                        if (replyKlipIds == null || replyKlipIds.isEmpty()) {
                            return Collections.emptyList();
                        } else {
                            for (String replyKlipId : replyKlipIds) {
                                if (isCancelled()) {
                                    return Collections.emptyList();
                                }

                                ReplyKlipRowModel klipReplyRowModel = new ReplyKlipRowModel();
                                // A client error (4xx) on one reply is logged and that reply
                                // skipped, so the remaining replies still load; any other
                                // exception leaves the loop through the outer catch.
                                try {
                                    Klip replyKlip = klipService.getKlip(replyKlipId);
                                    if (replyKlip.isProcessed()) { // only show it if processed
                                        klipReplyRowModel.setReplyKlip(replyKlip);
                                        if (replyKlip.isOwnerHavingPicture()) {
                                            klipReplyRowModel
                                                    .setReplyOwnerPhotoPath(photoService.getPhoto(
                                                            replyKlip.getOwnerUid(),
                                                            PhotoSize.SIZE_64X64).getPath());
                                        }
                                        klipReplyRowModel.setReplyPreview(frameService.getFirstPreview(replyKlipId));
                                        publishProgress(klipReplyRowModel);
                                    }
                                } catch (HttpClientErrorException e) {
                                    logger.warn("DELETED? " +  e.getMessage() + " BODY = " + e.getResponseBodyAsString(), e);
                                }
                                if (isCancelled()) {
                                    return Collections.emptyList();
                                }

                            }
                        }
                    } catch (Exception ex) {
                        // wait for running animations to end before reporting the error
                        while ((activity.getAnimationSet() != null)
                                && !activity.areAllAnimationsEnded()) {
                            try {
                                // The error is reported only after running animations end, polling
                                // every 10 ms; an interrupt ends the wait early.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        // Called inside the catch, before the finally clears the tag, so the tag
                        // of the failing request is still set at that point.
                        activity.getKlipController().handleException(ex);
                    } finally {
                        // The tag is cleared whether the load succeeded or failed, so a later
                        // error doesn't carry this request's tag.
                        ExceptionUtils.setTag(null);
                    }

                    // Reached after an exception; rows published before the failure stay in the
                    // list.
                    return Collections.emptyList();
                }

                // Each batch is handed to the UI through executeAsyncCallback, where cancellation
                // is checked again, because a cancel can come after publishProgress. Models are
                // dispatched by type in the order they were published.
                @Override
                public void onProgressUpdate(final Object... models) {
                    ((AsyncController) activity.getKlipController())
                            .executeAsyncCallback(
                                    baseKlipActivity,
                                    new AsyncCallable() {
                                        @Override
                                        public void call() {
                                            // A cancelled job's late batches are dropped here, so
                                            // they can't reach a newer adapter.
                                            if (!isCancelled()) {
                                                if (models != null) {
                                                    for (Object model : models) {

                                                        if (model instanceof Klip) {
                                                            // The fetched data is merged into the existing
                                                            // object, so listeners holding currentKlip see it,
                                                            // and the like buttons are refreshed.
                                                            currentKlip.updateFrom(((Klip) model));
                                                            updateViewWithKlipInfo();
                                                        } else if (model instanceof PreviewRowModel) {
                                                            // Each load starts a new, empty adapter, attaches it
                                                            // and makes the list visible before adding the
                                                            // preview.
                                                            klipListViewAdapter = createNewKlipListViewAdapter(
                                                                    baseKlipActivity,
                                                                    activity.getKlipController(),
                                                                    0,
                                                                    new ArrayList<Object>(),
                                                                    source,
                                                                    klipViewControllerFactory,
                                                                    userSessionService);

                                                            getKlipView()
                                                                    .setAdapter(klipListViewAdapter);
                                                            // the layout
                                                            // containing the
                                                            // klipView is
                                                            // visible only when
                                                            // transition to new
                                                            // fragment is
                                                            // completed ->
                                                            // This call will
                                                            // ensure that the
                                                            // view is actually
                                                            // shown
                                                            toggleKlipViewVisibility(true);
                                                            klipListViewAdapter
                                                                    .add(model);
                                                        } else if (model instanceof ParentKlipRowModel) {
                                                            // Parent and reklip rows go to the top. With the
                                                            // order of arrival (preview added, reklip inserted
                                                            // at 0, parent inserted at 0) the list reads parent,
                                                            // reklip, preview.
                                                            klipListViewAdapter
                                                                    .insert(model,
                                                                            0);
                                                        } else if (model instanceof ReklipRowModel) {
                                                            klipListViewAdapter
                                                                    .insert(model,
                                                                            0);
                                                        } else if (model instanceof List) {
                                                            // Only non-empty lists that start with a
                                                            // CommentRowModel are handled; they are appended in
                                                            // order and the header is enabled.
                                                            List modelList = (List) model;
                                                            if (modelList != null
                                                                    && modelList.size() > 0
                                                                    && modelList.get(0) instanceof CommentRowModel) {
                                                                List<CommentRowModel> commentRowModels = (List<CommentRowModel>) modelList;
                                                                for (CommentRowModel commentRowModel : commentRowModels) {
                                                                    klipListViewAdapter
                                                                            .add(commentRowModel);
                                                                }
                                                                // comments are loaded, enable header view
                                                                getKlipViewHeaderProfileView().setEnabled(true);
                                                            }
                                                        } else {
                                                            // Location, no-comments and reply rows are appended
                                                            // in the order they arrive.
                                                            klipListViewAdapter
                                                                    .add(model);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    });

                }

                // Runs only when the job wasn't cancelled and the app is still in klip view; it
                // appends the result rows (none from this loader), clears the job field and stamps
                // the visit start.
                @Override
                public void onPostExecute(final List klipViewModels) {
                    ((AsyncController) activity.getKlipController())
                            .executeAsyncCallback(baseKlipActivity,
                                    new AsyncCallable() {
                                        @Override
                                        public void call() {
                                            if (!isCancelled()
                                                    && activity.getKlipController()
                                                            .isKlipViewState()) {
                                                if (klipListViewAdapter != null) {
                                                    for (Object model : klipViewModels) {
                                                        klipListViewAdapter
                                                                .add(model);
                                                    }
                                                }
                                                // The field is cleared only here, on an uncancelled
                                                // finish, so a cancelled job leaves it as it is.
                                                showKlipViewExecutable = null;
                                                visitStartTimestamp = System
                                                        .currentTimeMillis();
                                            }
                                        }
                                    });

                }

                // Both cancel callbacks share one path.
                @Override
                public void onCancelled(List result) {
                    onCancelled();
                }

                // On cancel the list is hidden only if it is visible, through
                // toggleKlipViewVisibility, which waits for running animations.
                @Override
                public void onCancelled() {
                    ((AsyncController) activity.getKlipController())
                            .executeAsyncCallback(baseKlipActivity,
                                    new AsyncCallable() {
                                        @Override
                                        public void call() {
                                            if (getKlipView().getVisibility() == View.VISIBLE) {
                                                toggleKlipViewVisibility(false);
                                            }
                                        }
                                    });

                }
            };
            ((AsyncController) activity.getKlipController())
                    .executeAsyncExecutable(showKlipViewExecutable);
            // The pop-out starts after the loader has been queued, only when animation is wanted
            // and a start rect exists.
            if (animate && startRect != null) {
                this.startKlipViewAnimations(thumb, startRect);
            }
        }
    }

    /**
     * Chooses a message from the status code, the request tag and the response body, and reacts
     * only to codes the controller marks for automatic back. Outside klip view, the dialog
     * finishes the activity, except in MainActivity, where nothing is shown. In klip view, the
     * dialog triggers a back press. Returns true only when a dialog was shown.
     */
    @Override
    public boolean handleKlipViewHttpStatusCodeException(
            HttpStatusCodeException ex) {
        boolean errorHandled = false;
        // The tag is the one a loader set before its request, for example "getklip" or
        // "getreklip".
        int errorCode = ex.getStatusCode().value();
        String errorTag = ExceptionUtils.getTag();
        String errorBody = ex.getResponseBodyAsString();
        int messageId = ExceptionUtils.findErrorMessageId(errorCode, errorTag,
                errorBody, activity.getResources());

        if (((AsyncController) activity.getKlipController())
                .isNotKlipViewState()) {
            if (activity.getKlipController().isAutomaticBackErrrorCode(
                    messageId)) {
                // In MainActivity the error is left to other handling, and false is returned.
                if (!(activity instanceof MainActivity)) {
                    activity.showErrorDialog(messageId, new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            activity.finish();
                            return null;
                        }
                    });
                    errorHandled = true;
                }
            }
        } else {
            // If we are still in the KLIP_VIEW state and an error
            // occurs, exit the current empty KlipView (just init and error)
            if (activity.getKlipController().isAutomaticBackErrrorCode(
                    messageId)) {
                // Backing out leaves the klip view that failed to load.
                activity.showErrorDialog(messageId, new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        activity.onBackPressed();
                        return null;
                    }
                });
                errorHandled = true;
            }
        }

        return errorHandled;
    }

    /**
     * Fetches the newest single comment (offset 0, count 1) and appends it as a new row. The
     * request uses currentKlip's id; klipId is only returned by getParams. The job replaces
     * showKlipViewExecutable without cancelling the previous one.
     */
    @Override
    public void refreshComments(final String klipId) {
        showKlipViewExecutable = new AbstractAsyncExecutable<String, Object, List>() {
            @Override
            public String[] getParams() {
                return new String[] { klipId };
            }

            @Override
            public List doInBackground(String... params) {
                try {
                    // With no klip on screen there is nothing to refresh and an empty list is
                    // returned.
                    Klip klip = currentKlip;
                    if (klip == null) {
                        return Collections.emptyList();
                    }

                    ExceptionUtils.setTag("getklipcomments");
                    KlipComments klipComments = klipService.getKlipComments(
                            klip.getKlipId(), 0, 1);

                    if (isCancelled()) {
                        return Collections.emptyList();
                    }

                    // Takes the one comment the page request returned and filters its text like
                    // every other comment row.
                    KlipComment klipComment = (KlipComment) klipComments.getComments().get(0);
                    klipComment.setComment(EmojiFilter.filter(klipComment.getComment(), klipComment));
                    CommentRowModel commentRowModel = new CommentRowModel(klip,
                            klipComment, userSessionService.getLoggedInUserId());

                    if (isCancelled()) {
                        return Collections.emptyList();
                    }

                    publishProgress(commentRowModel);
                    if (isCancelled()) {
                        return Collections.emptyList();
                    }
                } catch (Exception ex) {
                    // On failure the job marks itself cancelled before reporting, so onPostExecute
                    // keeps the field and onCancelled can hide the list.
                    cancel(false);
                    activity.getKlipController().handleException(ex);
                } finally {
                    ExceptionUtils.setTag(null);
                }

                return Collections.emptyList();
            }

            @Override
            public void onProgressUpdate(final Object... models) {
                ((AsyncController) activity.getKlipController())
                        .executeAsyncCallback(activity, new AsyncCallable() {
                            @Override
                            public void call() {
                                // The row is added only while still in klip view and only if an
                                // adapter exists; models other than CommentRowModel are ignored.
                                if (activity.getKlipController()
                                        .isKlipViewState()) {
                                    if (klipListViewAdapter != null) {
                                        Object model = models[0];
                                        if (model instanceof CommentRowModel) {
                                            klipListViewAdapter
                                                    .createNewCommentRow(
                                                            -1,
                                                            (CommentRowModel) model);
                                        }
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onPostExecute(final List klipViewModels) {
                ((AsyncController) activity.getKlipController())
                        .executeAsyncCallback(activity, new AsyncCallable() {
                            @Override
                            public void call() {
                                // The job field is cleared only on an uncancelled finish.
                                if (!isCancelled()) {
                                    showKlipViewExecutable = null;
                                }
                            }
                        });

            }

            @Override
            public void onCancelled(final List result) {
                onCancelled();
            }

            @Override
            public void onCancelled() {
                ((AsyncController) activity.getKlipController())
                        .executeAsyncCallback(activity, new AsyncCallable() {
                            @Override
                            public void call() {
                                // Unlike the main loader, this cancel path hides the list without
                                // checking its visibility; the toggle decides by application
                                // state.
                                toggleKlipViewVisibility(false);
                            }
                        });

            }
        };
        ((AsyncController) activity.getKlipController())
                .executeAsyncExecutable(showKlipViewExecutable);
    }

    /**
     * Reloads every comment page by page and appends the rows in batches of 25. With 60 comments:
     * the first page of 25 is flushed at 25, the next request asks for 50 from offset 25 and
     * returns 35, another 25 are flushed, the loop ends with 10 pending, and those 10 are
     * published after the loop. One more page is requested at offset 60 before the loop check ends
     * it.
     */
    @Override
    public void refreshAllComments(final String klipId) {
        showKlipViewExecutable = new AbstractAsyncExecutable<String, Object, List>() {
            @Override
            public String[] getParams() {
                return new String[] { klipId };
            }

            @Override
            public List doInBackground(String... params) {
                try {
                    // The klip is fetched again so each row refers to its current state.
                    Klip klip = klipService.getKlip(klipId);
                    KlipComments klipComments = klipService.getKlipComments(
                            klipId, 0, 25);
                    // The total count decides how many rows to expect across all pages, while each
                    // page's own count reduces the remainder.
                    int commentCount = klipComments.getTotalCount();
                    if (isCancelled()) {
                        return Collections.emptyList();
                    }
                    List<Object> models = new ArrayList<Object>(25);
                    int commentRemaining = commentCount;
                    while (commentRemaining > 0) {
                        if (isCancelled()) {
                            return Collections.emptyList();
                        }
                        for (int i = 0; i < klipComments.getComments().size(); i++) {
                            if (isCancelled()) {
                                return Collections.emptyList();
                            }

                            KlipComment klipComment = (KlipComment) klipComments.getComments().get(i);
                            klipComment.setComment(EmojiFilter.filter(klipComment.getComment(), klipComment));
                            // Besides the constructor, the row's text, id, commenter name and
                            // commenter are set explicitly, and a 24x24 photo is attached when the
                            // commenter has one.
                            CommentRowModel commentRowModel = new CommentRowModel(
                                    klip, klipComment, userSessionService
                                            .getLoggedInUserId());

                            commentRowModel.setComment(klipComment
                                    .getComment());
                            commentRowModel.setCommentId(klipComment
                                    .getCommentId());
                            commentRowModel.setCommenterName(klipComment
                                    .getCommenterName());
                            commentRowModel.setCommenter(klipComment
                                    .getCommenter());
                            // save the photo path
                            if (klipComment.isCommenterHavingPicture()) {
                                Photo commenterPhoto = photoService.getPhoto(
                                        klipComment.getCommenterUid(),
                                        PhotoSize.SIZE_24X24);
                                if (commenterPhoto != null) {
                                    commentRowModel.setCommenterPhotoPath(commenterPhoto
                                            .getPath());
                                    commentRowModel.getCommenter()
                                            .getUserPhoto()
                                            .setReference(commenterPhoto);
                                }
                            }

                            String userId = userSessionService
                                    .getLoggedInUserId();

                            // A comment counts as owned only when the logged-in user wrote it;
                            // with no login it never is.
                            commentRowModel.setOwnedComment(false);
                            if (userId != null
                                    && userId.equals(commentRowModel
                                            .getCommenter().getUserId())) {
                                commentRowModel.setOwnedComment(true);
                            }

                            // Bold only when the logged-in user owns the klip and also wrote this
                            // comment.
                            commentRowModel
                                    .setBoldComment(userId != null
                                            && userId.equals(klip
                                                    .getOwnerUid())
                                            && userId.equals(commentRowModel
                                                    .getCommenter().getUserId()));
                            models.add(commentRowModel);
                            if (isCancelled()) {
                                return Collections.emptyList();
                            }

                            // A flush happens at every multiple of 25, or when the pending rows
                            // equal the total; the second case can only match a total below 25,
                            // e.g. 7 comments flush at 7.
                            if ((models.size() % 25) == 0
                                    || (models.size() == commentCount)) {
                                publishProgress(models.toArray());
                                models.clear();
                            }

                        }

                        // The remainder drops by the page's count, and the next request starts
                        // right after the rows seen so far.
                        commentRemaining -= klipComments.getCount();
                        if (isCancelled()) {
                            return Collections.emptyList();
                        }
                        ExceptionUtils
                                .setTag("getklipcomments");
                        klipComments = klipService.getKlipComments(klipId,
                                commentCount - commentRemaining, 50);
                    }

                    // Rows not yet flushed are published here; a klip with no comments gets a
                    // single NoCommentsRowModel.
                    if (!models.isEmpty()) {
                        publishProgress(models.toArray());
                    } else if (commentCount == 0) {
                        logger.debug("--- adding NoCommentsRowModel");
                        publishProgress(new NoCommentsRowModel());
                    }
                    // Rows reach the UI only through progress; the result is always empty.
                    return Collections.emptyList();

                } catch (Exception ex) {
                    cancel(false);
                    activity.getKlipController().handleException(ex);
                } finally {
                    ExceptionUtils.setTag(null);
                }

                return Collections.emptyList();
            }

            // Appends every model of a batch, keeping their order, while in klip view with an
            // adapter.
            @Override
            public void onProgressUpdate(final Object... models) {
                ((AsyncController) activity.getKlipController())
                        .executeAsyncCallback(activity, new AsyncCallable() {
                            @Override
                            public void call() {
                                if (activity.getKlipController()
                                        .isKlipViewState()) {
                                    if (klipListViewAdapter != null) {
                                        for (Object model : models) {
                                            klipListViewAdapter.add(model);
                                            // A preview row among the models also makes the list
                                            // visible.
                                            if (model instanceof PreviewRowModel) {
                                                toggleKlipViewVisibility(true);
                                            }
                                        }
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onPostExecute(final List klipViewModels) {
                ((AsyncController) activity.getKlipController())
                        .executeAsyncCallback(activity, new AsyncCallable() {
                            @Override
                            public void call() {
                                if (!isCancelled()) {
                                    showKlipViewExecutable = null;
                                }
                            }
                        });

            }

            @Override
            public void onCancelled(final List klipViewModels) {
                onCancelled();
            }

            @Override
            public void onCancelled() {
                ((AsyncController) activity.getKlipController())
                        .executeAsyncCallback(activity, new AsyncCallable() {
                            @Override
                            public void call() {
                                toggleKlipViewVisibility(false);
                            }
                        });

            }
        };
        ((AsyncController) activity.getKlipController())
                .executeAsyncExecutable(showKlipViewExecutable);
    }

    /**
     * False when no adapter exists; otherwise the adapter decides.
     */
    @Override
    public boolean areCommentsLoaded() {
        return (klipListViewAdapter != null) ? klipListViewAdapter.areCommentsLoaded() : false;
    }

    /**
     * Reloads the klip or reklip by id and refreshes the titles of the existing preview and reklip
     * rows in place instead of adding rows.
     */
    @Override
    public void refreshTitles(final String klipId, final boolean isReklip) {
        showKlipViewExecutable = new AbstractAsyncExecutable<String, Object, List>() {
            @Override
            public String[] getParams() {
                return new String[] { klipId };
            }

            @Override
            public List doInBackground(String... params) {
                try {
                    String klipId = params[0];
                    ExceptionUtils.setTag("getklip");
                    Klip klip;
                    // The flag decides between the reklip and the klip request, and the tag is set
                    // for that request.
                    if (isReklip) {
                        ExceptionUtils.setTag("getreklip");
                        klip = klipService.getReKlip(klipId);
                    } else {
                        ExceptionUtils.setTag("getklip");
                        klip = klipService.getKlip(klipId);
                    }

                    ExceptionUtils.setTag(null);
                    // A null klip is only logged, and nothing is refreshed.
                    if (klip == null) {
                        logger.error("cannot retrieve klip for titles refresh");
                        return Collections.emptyList();
                    }

                    final String loggedInUserId = userSessionService.getLoggedInUserId();
                    PreviewRowModel previewRowModel = new PreviewRowModel(klip, frameService, photoService,
                            loggedInUserId, klipsUrl, activity);
                    // As in showKlipView, the klip travels with its row so currentKlip is updated
                    // in the same batch.
                    publishProgress(klip, previewRowModel);

                    if (isCancelled()) {
                        return Collections.emptyList();
                    }

                    if (klip.getReklipper() != null) {
                        ReklipRowModel reklipRowModel = new ReklipRowModel(klip, loggedInUserId, klipsUrl, activity);

                        if (isCancelled()) {
                            return Collections.emptyList();
                        }

                        publishProgress(klip, reklipRowModel);
                    }
                } catch (Exception ex) {
                    cancel(false);
                    activity.getKlipController().handleException(ex);
                } finally {
                    ExceptionUtils.setTag(null);
                }

                return Collections.emptyList();
            }

            @Override
            public void onProgressUpdate(final Object... models) {
                ((AsyncController) activity.getKlipController())
                        .executeAsyncCallback(activity, new AsyncCallable() {
                            @Override
                            public void call() {
                                if (activity.getKlipController().isKlipViewState()) {
                                    if (klipListViewAdapter != null) {
                                        for (Object model : models) {
                                            if (model instanceof Klip) {
                                                // Each batch puts the klip first, so models[0] is
                                                // that klip.
                                                currentKlip.updateFrom(((Klip) models[0]));
                                            } else if (model instanceof PreviewRowModel) {
                                                // Only existing rows are refreshed; the adapter
                                                // receives the new models.
                                                klipListViewAdapter.refreshTitles((PreviewRowModel) model);
                                            } else if (model instanceof ReklipRowModel) {
                                                klipListViewAdapter.refreshTitles((ReklipRowModel) model);
                                            }
                                        }
                                    }
                                }
                            }
                        });
            }

            @Override
            public void onPostExecute(final List klipViewModels) {
                ((AsyncController) activity.getKlipController())
                        .executeAsyncCallback(activity, new AsyncCallable() {
                            @Override
                            public void call() {
                                if (!isCancelled()) {
                                    showKlipViewExecutable = null;
                                }
                            }
                        });
            }

            // Cancelling hides the list through toggleKlipViewVisibility.
            @Override
            public void onCancelled() {
                ((AsyncController) activity.getKlipController())
                        .executeAsyncCallback(activity, new AsyncCallable() {
                            @Override
                            public void call() {
                                toggleKlipViewVisibility(false);
                            }
                        });
            }
        };
        ((AsyncController) activity.getKlipController()).executeAsyncExecutable(showKlipViewExecutable);
    }

    /* (non-Javadoc)
     * @see com.solbera.view.controller.KlipViewController#unloadResources()
     */
    @Override
    public void unloadResources() {
        // Media player resources are freed only when an adapter exists, while the list's views are
        // released whenever the list is found.
        if (klipListViewAdapter != null) {
            KlipMediaPlayer kmp = klipListViewAdapter.getKlipMediaPlayer();
            if (kmp != null) {
                kmp.unloadResources();
            }
        }
        if (getKlipView() != null) {
            getKlipView().releaseViews();
        }
    }

    /* (non-Javadoc)
     * @see com.solbera.view.controller.KlipViewController#reloadResources()
     */
    @Override
    public void reloadResources() {
        // Reloading needs an adapter for both the media player and the list's views.
        if (klipListViewAdapter != null) {
            KlipMediaPlayer kmp = klipListViewAdapter.getKlipMediaPlayer();
            if (kmp != null) {
                kmp.reloadResources();
            }
            if (getKlipView() != null) {
                getKlipView().reloadViews();
            }
        }
    }

    /**
     * Hides the zoom container once the pop-out has finished, then lets the subclass complete the
     * transition.
     */
    @Override
    public void onShowKlipAnimationEnd() {
        if (zoomingImageView != null) {
            this.getZoomContainerView().setVisibility(View.INVISIBLE);
        }
        transitionToKlipView();
    }

    /**
     * Called when the pop-out animation ends, or directly by showKlipViewDontAnimate.
     */
    protected abstract void transitionToKlipView();

    /**
     * The zooming image is set to GONE after the push-in animation, leaving the previous screen
     * visible.
     */
    @Override
    public void onHideKlipAnimationEnd() {
        if (zoomingImageView != null) {
            zoomingImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the list once all activity animations have ended. While they run, it re-posts
     * itself through the handler and returns false, so it retries on each handler turn until they
     * end. Afterwards it acts only in the four klip view states; in any other state it does
     * nothing and returns false, so true means it acted now.
     */
    protected boolean toggleKlipViewVisibility(final boolean showKlip) {
        boolean animationsAlreadyEnded = true;
        // Each retry goes through executeAsyncCallback like the loader callbacks.
        if (!activity.areAllAnimationsEnded()) {
            activity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ((AsyncController) activity.getKlipController())
                            .executeAsyncCallback(activity, new AsyncCallable() {
                                @Override
                                public void call() {
                                    toggleKlipViewVisibility(showKlip);
                                }
                            });
                }
            });
            animationsAlreadyEnded = false;
        } else {
            // Showing and hiding use the same four states; hiding starts the back animation.
            ApplicationState applicationState = activity
                            .getKlipController().getApplicationState();
            if (showKlip) {
                switch (applicationState) {
                    case KLIP_VIEW:
                    case TRANSITION_TO_KLIP_VIEW:
                    case TRANSITION_TO_REPLY_VIEW_KLIP:
                    case KLIP_VIEW_FULLSCREEN:
                        this.showKlipView();
                        break;
                    // In states outside the klip view, nothing is changed.
                    default:
                        animationsAlreadyEnded = false;
                        break;
                }
            } else {
                switch (applicationState) {
                    case KLIP_VIEW:
                    case TRANSITION_TO_KLIP_VIEW:
                    case TRANSITION_TO_REPLY_VIEW_KLIP:
                    case KLIP_VIEW_FULLSCREEN:
                        this.hideKlipView();
                        break;
                    default:
                        animationsAlreadyEnded = false;
                        break;
                }
            }
        }
        return animationsAlreadyEnded;
    }

    /**
     * Replaces the zoom overlay with the real list and registers the header's action menu button
     * and anchor with the activity.
     */
    private void showKlipView() {
        if (zoomingImageView != null) {
            this.getZoomContainerView().setVisibility(View.GONE);
            zoomingImageView.setVisibility(View.GONE);
        }
        this.getKlipView().setVisibility(View.VISIBLE);

        // The anchor is the view with the follow button's id, see getActionMenuAnchor.
        activity.setActiveMenuButton(getActionMenuButton());
        activity.setActionMenuAnchor(getActionMenuAnchor());
    }

    /**
     * Stops any video in the list, then starts the back animation, which itself does nothing when
     * the animation set is busy or no pop-out rects are saved.
     */
    protected void hideKlipView() {
        // If still visiting the KlipView fragment (and the KlipView is
        // visible), stop the video playback if any
        KlipViewListAdapter adapter = (KlipViewListAdapter) getKlipView()
                .getAdapter();
        // No adapter means no playback to stop.
        if (adapter != null) {
            adapter.stopVideoPlayback();
        }

        startBackFromKlipViewAnimations();
    }

    /**
     * Lazily found in the activity and cached; resetViews clears the cache.
     */
    @Override
    public View getCommentBar() {
        if (commentBar == null) {
            commentBar = activity.findViewById(R.id.comment_bar_layout);
        }
        return commentBar;
    }

    /**
     * Fills the header at once from the klip's reklipper or owner, then populateUserInfo replaces
     * the name and follower data with the fetched user. Does nothing when no klip is set.
     */
    @Override
    public void updateViewWithUserInfo() {
        if (currentKlip != null) {
            BasicUser user = currentKlip.getReklipper();
            if (user == null) {
                user = currentKlip.getOwner();
            }
            // update profile name
            String profileName = user.getHandle();
            // Without a handle the name is built from the parts present, e.g. first "A" and last
            // "B" give "A B", and only first "A" gives "A " with a trailing space.
            if ((profileName == null || profileName.equals(""))) {
                profileName = "";
                if (user.getFirstName() != null) {
                    profileName += user.getFirstName() + " ";
                }
                if (user.getLastName() != null) {
                    profileName += user.getLastName();
                }
            }
            getHeaderProfileName().setText(profileName);
            // The fetched user is compared with the logged-in one to decide whether follow buttons
            // are shown.
            populateUserInfo(userSessionService.getLoggedInUserId(),
                    user.getUserId());
            getKlipViewHeaderProfileView().setVisibility(View.VISIBLE);
            this.getKlipViewHeaderProfileView().invalidate();
            this.getKlipViewHeaderProfileView().requestLayout();
        }
    }

    /**
     * Fetches the header user asynchronously and, on the UI handler, sets the follower label, the
     * display name and the follow buttons. A null user changes nothing.
     */
    private void populateUserInfo(final String loggedInUserId,
            final String followeeId) {
        activity.getKlipController().getUserAsync(followeeId,
                new AsyncOperationCompletedHandlerableObserver<User>() {
                    @Override
                    public Handler getHandler() {
                        return activity.getHandler();
                    }

                    @Override
                    public void onAsyncOperationCompleted(final User user) {
                        if (user != null) {
                            // The field is set from the server so later follow and unfollow taps
                            // count from this value; the label itself uses the local copy declared
                            // below.
                            followerCount = user.getFollowerTotalCount();
                            String followerText;
                            int followerCount = user.getFollowerTotalCount();
                            if (followerCount == 1) {
                                followerText = followerCount
                                        + " "
                                        + activity
                                                .getString(R.string.follower);
                            } else {
                                followerText = followerCount
                                        + " "
                                        + activity
                                                .getString(R.string.followers);
                            }
                            // update profile name
                            String profileName = "";
                            // "@" is prefixed only when the user has a non-blank handle, e.g.
                            // handle "  " gives just the displayable name.
                            if (!(user.getHandle() == null || user.getHandle()
                                    .trim().equals(""))) {
                                profileName = "@";
                            }
                            profileName += user.getDisplayableName();
                            getHeaderProfileName().setText(profileName);
                            getFollowerCountTextView().setText(followerText);
                            // If we are looking at the "current" user, no need to display follow buttons
                            if (!(isSameUser(loggedInUserId, user.getUserId()))) {
                                getUnfollowButton().setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View arg0) {
                                                unfollowUser(user);
                                            }
                                        });
                                getFollowButton().setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (!activity
                                                        .openLoginRequiredDialogIfNotLoggedIn(
                                                                R.string.TITLE_KLIP_ACTION_DIALOG,
                                                                R.string.MESSAGE_KLIP_ACTION_DIALOG,
                                                                "view", "follow",
                                                                null, user.getUserId())) {
                                                    followUser(user);
                                                }
                                            }
                                        });
                                // Blocking takes precedence over following: a blocked caller sees
                                // a disabled follow button even if already following.
                                if (user.getBlockedByCaller()) {
                                    disableFollowButton();
                                } else if (user.getFollowedByCaller()) {
                                    showUnfollowButton();
                                } else {
                                    showFollowButton();
                                }
                            } else {
                                hideFollowButtons();
                            }
                            getKlipViewHeaderProfileView().setVisibility(View.VISIBLE);
                            getKlipViewHeaderProfileView().invalidate();
                            getKlipViewHeaderProfileView().requestLayout();
                        }
                    }

                    // False when either id is null, so with no login every user is treated as
                    // someone else.
                    private boolean isSameUser(final String loggedInUserId,
                            final String testFollowerId) {
                        boolean isCurrentUser = false;
                        if ((loggedInUserId != null) && (testFollowerId != null)
                                && (loggedInUserId != null)) {
                            isCurrentUser = loggedInUserId.equals(testFollowerId);
                        }
                        return isCurrentUser;
                    }
                });
    }

    /**
     * Empties the name and follower labels until the user fetch fills them.
     */
    private void clearFollowers() {
        this.getFollowerCountTextView().setText("");
        this.getHeaderProfileName().setText("");
    }

    /**
     * Drops the cached header views so that the next getters find them again. Follow buttons are
     * hidden and labels emptied before the follow button caches are dropped, so those calls still
     * use the old references.
     */
    private void clearHeaderAndFooter() {
        klipViewHeaderProfileView = null;
        headerProfileName = null;
        followerCountTextView = null;
        hideFollowButtons();
        clearFollowers();
        followButton = null;
        unfollowButton = null;
        actionMenuButton = null;
        actionMenuLayout = null;
    }

    /**
     * Requires currentKlip to be set; the caller's liked flag picks which button is shown.
     */
    private void updateViewWithKlipInfo() {
        if (currentKlip.isCallerLikes()) {
            showUnlikeButton();
        } else {
            showLikeButton();
        }
    }

    /**
     * Exposed to subclasses; cleared by clearHeaderAndFooter and resetViews.
     */
    protected View getKlipViewHeaderProfileView() {
        if (klipViewHeaderProfileView == null) {
            klipViewHeaderProfileView = activity
                    .findViewById(R.id.klipview_header_profile);
        }
        return klipViewHeaderProfileView;
    }

    private View getUnlikeKlip() {
        if (unlikeKlip == null) {
            unlikeKlip = activity.findViewById(R.id.comment_bar_dislike);
        }
        return unlikeKlip;
    }

    private View getLikeKlip() {
        if (likeKlip == null) {
            likeKlip = activity.findViewById(R.id.comment_bar_like);
        }
        return likeKlip;
    }

    private TextView getLikeCount() {
        if (likeCount == null) {
            likeCount = (TextView) activity
                    .findViewById(R.id.comment_bar_like_count);
        }
        return likeCount;
    }

    private View getShareKlip() {
        if (shareKlip == null) {
            shareKlip = activity.findViewById(R.id.navigation_bar_share);
        }
        return shareKlip;
    }

    private View getCommentBox() {
        if (commentBox == null) {
            commentBox = activity.findViewById(R.id.comment_bar_chat);
        }
        return commentBox;
    }

    private TextView getHeaderProfileName() {
        if (headerProfileName == null) {
            // The name and follower labels are searched inside the header view rather than the
            // whole activity.
            headerProfileName = (TextView) getKlipViewHeaderProfileView().findViewById(
                    R.id.klipview_header_profile_name);
        }
        return headerProfileName;
    }

    private TextView getFollowerCountTextView() {
        if (followerCountTextView == null) {
            followerCountTextView = (TextView) getKlipViewHeaderProfileView().findViewById(
                    R.id.klipview_header_followers);
        }
        return followerCountTextView;
    }

    private View getFollowDivider() {
        if (followDivider == null) {
            followDivider = activity.findViewById(R.id.follow_divider);
        }
        return followDivider;
    }

    private View getFollowButton() {
        if (followButton == null) {
            followButton = activity.findViewById(R.id.klipview_header_follow_btn);
        }
        return followButton;
    }

    private View getUnfollowButton() {
        if (unfollowButton == null) {
            unfollowButton = activity.findViewById(R.id.klipview_header_unfollow_btn);
        }
        return unfollowButton;
    }

    public View getActionMenuButton() {
        if (actionMenuButton == null) {
            actionMenuButton = activity.findViewById(R.id.button_menu_icon);
        }
        return actionMenuButton;
    }

    /**
     * The anchor is looked up by the follow button's id and cached in actionMenuLayout.
     */
    public View getActionMenuAnchor() {
        if (actionMenuLayout == null) {
            actionMenuLayout = activity.findViewById(R.id.klipview_header_follow_btn);
        }
        return actionMenuLayout;
    }

    private View getSmileButton() {
        if (smileButton == null) {
            smileButton = activity.findViewById(R.id.comment_bar_smile);
        }
        return smileButton;
    }

    private View getLaughButton() {
        if (laughButton == null) {
            laughButton = activity.findViewById(R.id.comment_bar_laugh);
        }
        return laughButton;
    }

    private View getFrownButton() {
        if (frownButton == null) {
            frownButton = activity.findViewById(R.id.comment_bar_frown);
        }
        return frownButton;
    }

    private View getSurpriseButton() {
        if (surpriseButton == null) {
            surpriseButton = activity.findViewById(R.id.comment_bar_surprise);
        }
        return surpriseButton;
    }

    /**
     * Set when the comment screen opens and cleared by the one-tap comment callback.
     */
    @Override
    public boolean isAddingComment() {
        return addingComment;
    }

    /**
     * Called by the one-tap comment callback on the activity's current klip view controller.
     */
    @Override
    public void setAddingComment(boolean addingComment) {
        this.addingComment = addingComment;
    }

    /**
     * This method creates a new KlipViewListAdapter based on the orientation
     * of the device. 
     * 
     * @param context
     * @param controller
     * @param textViewResourceId
     * @param objects
     * @param fragmentName
     * @param klipViewControllerFactory
     * @param uss
     * @return the new adapter
     */
    protected KlipViewListAdapter createNewKlipListViewAdapter(
            final Context context, final KlipController controller,
            final int textViewResourceId, final List<Object> objects,
            final String fragmentName,
            KlipViewControllerFactory klipViewControllerFactory,
            UserSessionService uss) {
        KlipViewListAdapter adapter;
        // A two-pane adapter is used only on a tablet in landscape; otherwise the single-column
        // adapter. Both get the injected bitmap loader.
        if ((DisplayUtils.amIOnTablet(activity)) && (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            adapter = new KlipViewListTwoPaneAdapter(context, controller,
                    textViewResourceId, objects, fragmentName,
                    klipViewControllerFactory, uss);
        } else {
            adapter = new KlipViewListAdapter(context, controller,
                    textViewResourceId, objects, fragmentName,
                    klipViewControllerFactory, uss);
        }
        adapter.setBitmapLoader(bitmapCache);
        return adapter;
    }

    /**
     * Swaps in new layout views and drops every cached view reference so the getters search the
     * new layout. The klip, the adapter and the saved animation rects are kept, and populateViews
     * rebinds them.
     */
    @Override
    public void resetViews(KlipAnimationLayout animationLayout, ZoomingImageView zoomingImageView, 
            ViewFlipper navBarFlipper) {
        this.animationLayout = animationLayout;
        this.zoomingImageView = zoomingImageView;
        this.navBarFlipper = navBarFlipper;
        this.klipViewHeaderProfileView = null;
        this.commentBar = null;
        this.klipView = null;
        this.smileButton = null;
        this.laughButton = null;
        this.frownButton = null;
        this.surpriseButton = null;
        this.unlikeKlip = null;
        this.likeKlip = null;
        this.likeCount = null;
        this.shareKlip = null;
        this.commentBox = null;
        this.headerProfileName = null;
        this.followerCountTextView = null;
        this.followButton = null;
        this.unfollowButton = null;
        this.followDivider = null;
        this.actionMenuButton = null;
        this.actionMenuLayout = null;
    }

    /**
     * Rebinds everything to the current views: listeners, header, like state and the existing
     * adapter. Requires currentKlip to be set, since the like state reads it.
     */
    @Override
    public void populateViews() {
        this.initializeViewListeners();
        this.clearHeaderAndFooter();
        this.updateViewWithKlipInfo();
        this.updateViewWithUserInfo();
        this.getKlipView().setAdapter(klipListViewAdapter);
        if (klipListViewAdapter != null) {
            klipListViewAdapter.stopVideoPlayback();
        }
        // The field is re-read from the list, so it matches whatever adapter the list holds after
        // the reattach.
        klipListViewAdapter = (KlipViewListAdapter) getKlipView().getAdapter();

        // When the list is hidden it is shown at once, together with the comment bar, without any
        // animation.
        if (this.getKlipView().getVisibility() != View.VISIBLE) {
            showKlipView();
            this.getCommentBar().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pauses video while keeping the adapter.
     */
    @Override
    public void pausePlaying() {
        if (klipListViewAdapter != null) {
            klipListViewAdapter.pauseVideoPlayback();
        }
    }

    /**
     * 
     * @param commentStr
     *            the comment to check
     * @return a boolean indicating if the comment is one of the one tap comments
     */
    private boolean isOneTapComment(String commentStr) {
        // True only for a string of exactly two chars whose first code point EmojiFilter maps to a
        // one-tap id other than NONE. A single code point outside the basic plane is two chars
        // long, and codePointAt(0) reads both; for two ordinary chars only the first is checked.
        boolean isOneTapComment = false;
        if (commentStr.length() == 2) {
            int codePoint = commentStr.codePointAt(0);
            if (EmojiFilter.getOneTapCommentId(codePoint) != EmojiFilter.OneTapCommentId.NONE) {
                isOneTapComment = true;
            }
        }
        return isOneTapComment;
    }

    /**
     * Checked in showKlipView after the header and like state are updated; false skips both the
     * loader and the animation.
     */
    protected abstract boolean isShowKlipViewTransitionAllowed();
}
