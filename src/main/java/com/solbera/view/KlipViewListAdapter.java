/*
 * Feeds a ListView that shows one klip's detail page, with rows for a parent klip, the klip
 * preview and player, a reklip, a location, and either comments or a single no-comments
 * placeholder. Row models are plain objects held in the ArrayAdapter's list. getView inflates a
 * layout chosen by model class and display width, or reuses one, caches child views in a metadata
 * object stored as the view's tag, and fills them from the model. Reply klips passed to add do not
 * become list items; they are drawn into the preview row's replies strip, or queued until that row
 * has been bound. Comments are paged from the server as the user scrolls near the end, with
 * fetchedCommentsCount and totalCommentsCount deciding when to stop, and commenter photos load
 * asynchronously and are cancelled and released as rows are recycled.
 */
package com.solbera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.cache.AsyncBitmapLoader;
import com.solbera.cache.BitmapAvalabilityCallback;
import com.solbera.cache.BitmapLoader;
import com.solbera.cache.CancellableTask;
import com.solbera.controller.KlipAsyncController;
import com.solbera.controller.KlipController;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Age;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.KlipComment;
import com.solbera.model.domain.KlipComments;
import com.solbera.model.domain.Photo;
import com.solbera.model.domain.PhotoSize;
import com.solbera.model.domain.Preview;
import com.solbera.model.domain.Thumbnail;
import com.solbera.model.service.FrameService;
import com.solbera.model.service.PhotoService;
import com.solbera.model.service.UserSessionService;
import com.solbera.utils.EmojiFilter;
import com.solbera.utils.HashtagUtils;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.controller.KlipViewControllerFactory;
import com.solbera.view.utils.BitmapUtils;
import com.solbera.view.utils.DisplayUtils;
import com.solbera.view.utils.I18NUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Android model adapter used to display a klip together with its replies and
 * comments.
 */
public class KlipViewListAdapter extends ArrayAdapter<Object> implements VideoRepliesPresentation, OverlayedImageView.OverlayProvider, AbsListView.RecyclerListener {


	/**
     * The minimum number of list items that have to be left to view/use before we start fetching the next batch of comments.
     */
    public static final int MIN_DISTANCE_TO_START_FETCHING = 10;

	/**
	 * The number of comments fetched by default with each request.
	 */
	public static final int COMMENTS_PAGE_SIZE = 26;

	/**
	 * UI type the adapter should use.
	 */
	public static int UI_TYPE_NORMAL = 0;
	/**
	 * UI type the adapter should use.
	 */
	public static int UI_TYPE_PLAYER = 1;
	/**
	 * UI type the adapter should use.
	 */
	public static int UI_TYPE_COMMENTS = 2;

	/**
	 * Target width of the reply thumbnails
	 */
	public static final int REPLY_IMAGE_WIDTH_PORTRAIT = 50;
	/**
	 * Both orientations use the same target width, passed to BitmapUtils.decodeFileToWidth when a
	 * reply's preview frame is decoded in addKlipReplyRowModel.
	 */
	public static final int REPLY_IMAGE_WIDTH_LANDSCAPE = 50;

	private static Logger logger = LoggerFactory.getLogger(KlipViewListAdapter.class);

	/**
	 * Reference to the Klip controller.
	 */
	protected KlipController klipController;

	/**
	 * Klip view controller factory
	 */
	protected KlipViewControllerFactory klipViewControllerFactory;
	/**
	 * The UI source of this klip being displayed.
	 */
	protected String source;

    /**
     * Must be set through setBitmapLoader before any comment row is bound, because getPlaceholder
     * and handleCommentPhotoVisibilityChange call it without a null check.
     */
    private BitmapLoader bitmapLoader;

	/**
	 * Vertical offset for the reklip badge, chosen per display width in the constructor; the
	 * ImageGetter in the reklip refreshView subtracts it from both the top and bottom bounds,
	 * moving the badge up.
	 */
	private int reklipDrawableAdjustment = 0;

	/**
	 * Rounded placeholder avatar built on first use, at the width of the first ImageView that
	 * asks, and then shared by every small user photo and by reply owners without a photo.
	 */
	private Bitmap smallAvatarPlaceholder = null;


	/**
	 * Indicates that this adapter has more comments which should be fetched from the server.
	 */
	private boolean hasMoreCommentsToFetch = true;

	/**
	 * Indicates how many comments were fetched by this adapter.
	 */
	private int fetchedCommentsCount = 0;

	/**
	 * Indicates to this adapter how many comments exist in total.
	 * This is a very important property because it defines the point of truth for <code>hasMoreCommentsToFetch</code>
	 */
	private int totalCommentsCount = 0;

	/**
	 * True while a comment page request is outstanding; getView and fetchMoreComments both check
	 * it so scrolling issues one request at a time, and the current request's completion handler
	 * clears it on every outcome, including a failure, so a later getView can retry.
	 */
	private boolean fetchCallRunning = false;

	/**
	 * Set when a PreviewRowModel is added; fetched comments use it to compute their bold flag, and
	 * addKlipReplyRowModel reads its auto-play flag.
	 */
	private Klip currentKlip;

	/**
	 * Id that comment pages are requested for; taken from the preview model when a new preview
	 * view is first bound, or set through setDetailKlipId.
	 */
	private String detailKlipId = null;

	/**
	 * Selects the player view id handed to each new KlipMediaPlayer; see getKlipViewId.
	 */
	private int uiType = UI_TYPE_NORMAL;

	/**
	 * The view last bound to the preview row. Reply thumbnails are inflated into it, and
	 * showReplyKlips and hideReplyKlips look up their child views in it, so those two must not run
	 * before the preview row has been bound once.
	 */
	private View previewRow;

	/**
	 * Observer of the newest comment request; a response delivered to any other observer fails the
	 * identity check in onAsyncOperationCompleted and is ignored.
	 */
	private AsyncOperationCompletedHandlerableObserver<KlipComments> currentRequestHandler = null;

	/**
	 * Reply rows added while previewRow is still null wait here. The preview refreshView draws
	 * them into the strip and clears the list while holding its lock, so no add to the
	 * synchronized list can interleave with that loop; adding a ParentKlipRowModel discards them.
	 */
	protected final List<ReplyKlipRowModel> orphanedReplyKlipRowModels = Collections.synchronizedList(new ArrayList<ReplyKlipRowModel>());

	/**
	 * The placeholder row currently in the list, if any; kept so the first added or created
	 * comment can remove it again.
	 */
	private NoCommentsRowModel noCommentsRowModel = null;

	/**
	 * Reply rows already drawn into the replies strip; getKlipViewListTwoPaneAdapter passes them
	 * on to the new adapter and then empties this list.
	 */
	private List<ReplyKlipRowModel> replyKlipRowModels = new ArrayList<KlipViewListAdapter.ReplyKlipRowModel>();
	
	/**
	 * Drawable id of the reklip badge, chosen per display width in the constructor and resolved by
	 * the reklip title's ImageGetter.
	 */
	private int reklipDrawableId;

	/**
	 * Supplies the logged-in user id used when fetched comments are wrapped, which decides their
	 * owned and bold flags.
	 */
	protected UserSessionService userSessionService;

    /**
     * Corner radius in pixels, read lazily from a dimension resource by getUserPhotoCornerRadius
     * and cached here.
     */
    private Integer userPhotoCornerRadius48X48;

    /**
     * Overlay drawn on every commenter photo; built once in getOverlayDrawable and shared across
     * rows.
     */
    private ShapeDrawable overlayDrawable;

	/**
	 * Generic empty-avatar drawable, built once by getPlaceholder and shown while a commenter
	 * photo loads or when there is none.
	 */
	private Drawable userPlaceholder;

	/**
	 * Player bound to the preview row. The preview refreshView creates it for a newly inflated
	 * preview view and takes it back from the view's metadata on reuse; stopVideoPlayback and
	 * pauseVideoPlayback act on it.
	 */
	private KlipMediaPlayer klipMediaPlayer;

	/**
	 * Passed into getView's preview branch and from there into each KlipMediaPlayer the preview
	 * refreshView creates.
	 */
	private String ownerName;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param klipController
	 * @param textViewResourceId
	 * @param objects
	 * @param source
	 */
	public KlipViewListAdapter(Context context, KlipController klipController, int textViewResourceId, List<Object> objects, String source, KlipViewControllerFactory klipViewControllerFactory, UserSessionService userSessionService) {
		// The given list becomes the adapter's backing list through ArrayAdapter, so items already
		// in it are shown without passing through the overridden add and its counters.
		super(context, textViewResourceId, objects);
		this.klipController = klipController;
		this.source = source;
		this.klipViewControllerFactory = klipViewControllerFactory;
		this.userSessionService = userSessionService;

		// DisplayUtils.selectForDisplayWidth returns one of the five candidates according to the
		// display width; four of the five candidates here are the same badge.
		reklipDrawableId = DisplayUtils.selectForDisplayWidth(
				context,
				R.drawable.badge_reklip_480,
				R.drawable.badge_reklip_540,
				R.drawable.badge_reklip_480,
				R.drawable.badge_reklip_480,
				R.drawable.badge_reklip_480);

		// Same per-width selection for the badge offset that the reklip title's ImageGetter
		// applies when it sets the badge bounds.
		reklipDrawableAdjustment = DisplayUtils.selectForDisplayWidth(
				context,
				6,
				6,
				8,
				9,
				8);
	}

	/**
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A convert view is reused only when its metadata tag carries the view type
		// getItemViewType reports for this position; otherwise a fresh layout is inflated, because
		// a layout for another row kind lacks the ids that the matching refreshView overload looks
		// up.
		View row = convertView;
		boolean isCommentRow = false;

		Object rowModel = getItem(position);

		if (row == null || !isViewReusableForIndex(position, row)) {
			// The context must be an Activity, as this cast requires, to get its layout inflater.
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			int layoutId = findLayoutId(rowModel);
			row = inflater.inflate(layoutId, parent, false);
		}

		// Dispatch on model class. Anything not matched by the earlier branches is treated as a
		// CommentRowModel, so any other model type placed in the list makes the cast throw
		// ClassCastException.
		if (rowModel instanceof ParentKlipRowModel) {
			refreshView(row, (ParentKlipRowModel) rowModel);
		} else if (rowModel instanceof PreviewRowModel) {
			refreshView(row, (PreviewRowModel) rowModel, ownerName);
		} else if (rowModel instanceof LocationAgeRowModel) {
			refreshView(row, (LocationAgeRowModel) rowModel);
		} else if (rowModel instanceof NoCommentsRowModel) {
			refreshView(row, (NoCommentsRowModel) rowModel, parent);
		} else if (rowModel instanceof ReklipRowModel) {
			refreshView(row, (ReklipRowModel) rowModel);
		} else {
			refreshView(row, (CommentRowModel) rowModel, position);
			isCommentRow = true;
		}

		// Only comment rows trigger paging. The distance to the end is fetchedCommentsCount minus
		// the row's index within the comment block. Example: with 26 fetched and comments starting
		// at index 3, binding position 20 leaves 26 - 17 = 9, which is within 10, so the next page
		// is requested; position 18 leaves 11 and nothing is requested.
		if (isCommentRow && this.hasMoreCommentsToFetch) {
			if (this.fetchedCommentsCount - (position - getCommentsFirstPosition()) <= MIN_DISTANCE_TO_START_FETCHING) {
				if (!this.fetchCallRunning) {
					this.fetchMoreComments();
				}
			}
		}

		return row;
	}

	/**
	 * Keeps paging counters, the placeholder row and the replies strip consistent as models
	 * arrive; a null model is logged with a stack trace and dropped.
	 */
	public void add(Object rowModel) {

		if (rowModel == null) {
			logger.warn("Trying to add a null row model", new Exception("Trying to add a null row model"));
		} else {

			// A parent row starts a new klip, so replies queued for an earlier preview are
			// discarded.
			if (rowModel instanceof ParentKlipRowModel) {
				this.orphanedReplyKlipRowModels.clear();
			}

			// Reply and location models take their own paths and are not appended at the end of
			// the list.
			if (rowModel instanceof ReplyKlipRowModel) {
				addKlipReplyRowModel((ReplyKlipRowModel) rowModel);
			} else if (rowModel instanceof LocationAgeRowModel) {
				addLocationAgeRowModel((LocationAgeRowModel) rowModel);
			} else {
				if (rowModel instanceof NoCommentsRowModel) {
					this.noCommentsRowModel = (NoCommentsRowModel) rowModel;
				} else if (rowModel instanceof CommentRowModel) {
					// Every comment added here, whether from a fetched page or a caller, moves
					// fetchedCommentsCount toward totalCommentsCount, and reaching it stops
					// paging; with a total of 30, the thirtieth add turns it off. If no preview
					// row has been added yet the total is still 0, so the first comment already
					// turns paging off; the preview row therefore has to be added before comments.
					this.fetchedCommentsCount++;
					if (this.fetchedCommentsCount >= this.totalCommentsCount) {
						this.hasMoreCommentsToFetch = false;
					}

					// The first real comment replaces the placeholder; super.remove goes straight
					// to the list and skips the overridden remove.
					if (this.noCommentsRowModel != null) {
						super.remove(this.noCommentsRowModel);
						this.noCommentsRowModel = null;
					}

				} else if (rowModel instanceof PreviewRowModel) {
					// The preview row brings the klip whose comments are listed, and its server
					// total becomes the stop condition for paging.
					PreviewRowModel model = (PreviewRowModel) rowModel;
					currentKlip = model.getKlip();
					// make sure totalCommentsCount is set
					this.totalCommentsCount = model.getKlip().getComments().getTotalCount();
				}
				super.add(rowModel);
			}
		}

	}

	/**
	 * The location row goes immediately before the first comment, or at the end when there are
	 * none yet, so it stays above the comment block whenever it arrives.
	 */
	private void addLocationAgeRowModel(LocationAgeRowModel rowModel) {
		int insertPosition = getCommentsFirstPosition();
		super.insert(rowModel, insertPosition);
	}

	/**
	 * Requests the next page starting at offset fetchedCommentsCount; with 26 comments fetched it
	 * asks for up to 26 more starting at offset 26.
	 */
	private void fetchMoreComments() {

		if (!fetchCallRunning) {
			fetchCallRunning = true;
			// A new observer is created for each request and stored before the call, so an
			// observer from an older request that completes late fails the identity check below
			// and its result is dropped.
			this.currentRequestHandler = new AsyncOperationCompletedHandlerableObserver<KlipComments>() {

				@Override
				public Handler getHandler() {
					// The observer hands the controller the hosting context's handler, so the
					// context must implement Handlerable or this cast throws.
					return ((Handlerable) getContext()).getHandler();
				}

				@Override
				public void onAsyncOperationCompleted(KlipComments result) {
					// A null result counts as a failure: clearing the flag lets the next
					// qualifying getView retry the same offset. An empty page means the server has
					// nothing more, whatever the counters say.
					if (currentRequestHandler == this) {
						if (result == null) {
							// error occured -> retry fetching
							fetchCallRunning = false;
						} else if (result.getComments() == null || result.getComments().isEmpty()) {
							// all fetched
							hasMoreCommentsToFetch = false;
							fetchCallRunning = false;
						} else {
							// The rows are appended through add, which bumps fetchedCommentsCount
							// per comment, so the next request's offset already includes this
							// page.
							appendNewlyFetchedComments(result);
							fetchCallRunning = false;
						}
					}
				}
			};

			klipController.loadMoreCommentsForKlip(detailKlipId, fetchedCommentsCount, COMMENTS_PAGE_SIZE, currentRequestHandler);
		}
	}

	/**
	 * Wraps each fetched comment in a CommentRowModel, with its owned and bold flags computed from
	 * the logged-in user and currentKlip, and adds it through add so counters and the placeholder
	 * are updated per comment. A null or empty result changes nothing.
	 */
	protected void appendNewlyFetchedComments(KlipComments result) {
		if (result != null && result.getComments() != null && result.getComments().size() > 0) {

			List<KlipComment> comments = result.getComments();

			for (int i = 0; i < comments.size(); i++) {
				KlipComment comment = comments.get(i);
				CommentRowModel commentRowModel = new CommentRowModel(currentKlip, comment, userSessionService.getLoggedInUserId());
				add(commentRowModel);
			}

			if (fetchedCommentsCount >= totalCommentsCount) {
				hasMoreCommentsToFetch = false;
			}

			// One change notification for the whole batch after all comments are in.
			notifyDataSetChanged();
		}
	}

	private void displayKlipTitle(String title, TextView klipTitle) {
		// The title is HTML-encoded before Html.fromHtml, so markup characters typed by users are
		// shown literally instead of being parsed as tags.
		klipTitle.setText(Html.fromHtml(TextUtils.htmlEncode("" + title)));
		HashtagUtils.addApplicationLinks(klipTitle, null /* ownerName */, null /* user */, false, null /*mentioned*/);
	}

	/**
	 * Shows the shared rounded placeholder at once, then asks the controller for the user's photo
	 * and replaces the placeholder with a rounded copy when it arrives. A click opens the user's
	 * profile with this adapter's source.
	 */
	private void displaySmallUserPhoto(final BasicUser user, final ImageView photoImageView) {
		// A view that has not been laid out reports width 0; measure(0, 0) asks for its
		// unconstrained size so the placeholder can be decoded to a real width, and roundCorners
		// falls back to 24 if it is still 0.
		if (photoImageView.getMeasuredWidth() == 0) {
			photoImageView.measure(0, 0);
		}

		Bitmap bmp = getSmallAvatarPlaceholder(photoImageView.getMeasuredWidth());
		if (bmp != null) {
			photoImageView.setImageBitmap(bmp);
		}

		// Displays at least 720 pixels wide request the 128x128 size, narrower ones 64x64.
		PhotoSize size = DisplayUtils.getDisplayWidth(getContext()) >= 720 ? PhotoSize.SIZE_128X128 : PhotoSize.SIZE_64X64;
		klipController.getUserPhotoAsync(user, size, new AsyncOperationCompletedHandlerableObserver<Photo>() {

			@Override
			public void onAsyncOperationCompleted(Photo photo) {
				// A null photo, or a bitmap that fails to decode, leaves the placeholder showing.
				if (photo != null) {

					if (DisplayUtils.getDisplayWidth(getContext()) >= 720) {
						Bitmap bmp = BitmapUtils.roundCorners(photo.getPath());
						if (bmp != null) {
							photoImageView.setImageBitmap(bmp);
						}
					} else {
						Bitmap bmp = BitmapUtils.roundCorners(photo.getPath());
						if (bmp != null) {
							photoImageView.setImageBitmap(bmp);
						}
					}
				}

			}

			@Override
			public Handler getHandler() {
				return ((Handlerable) getContext()).getHandler();
			}
		});

		photoImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				klipController.showUserProfile(user, source);
			}
		});
	}

	/**
	 * Built on the first call at that call's width; later calls with another width still get the
	 * same bitmap.
	 */
	private Bitmap getSmallAvatarPlaceholder(int width) {
		if (this.smallAvatarPlaceholder == null) {
			this.smallAvatarPlaceholder = roundCorners(R.drawable.avatar_empty_48, width);
		}

		return this.smallAvatarPlaceholder;
	}

	/**
	 * Child views are looked up once and kept in the row's tag, so rebinding a recycled row skips
	 * findViewById.
	 */
	private void refreshView(View row, final ParentKlipRowModel rowModel) {
		KlipViewListParentKlipMetadata meta = (KlipViewListParentKlipMetadata) row.getTag();

		if (meta == null) {
			meta = new KlipViewListParentKlipMetadata();
			meta.setParentKlipIcon((ImageView) row.findViewById(R.id.parentKlipIcon));
			meta.setParentKlipTitle((TextView) row.findViewById(R.id.parentKlipTitle));
			meta.setViewType(KlipViewListMetadata.VIEW_TYPE_PARENT_KLIP);
			row.setTag(meta);
		}

		// Without a parent klip the icon and title are hidden; the row itself stays in the list.
		if (rowModel.getParentKlip() != null) {

			// A non-blank parent comment becomes the reply-to text and is linked with the extra
			// details-page argument; otherwise the parent owner's displayable name is used. In
			// both cases a click on the icon opens the parent klip in regular view mode.
			if (rowModel.getParentKlip().getComment() != null && rowModel.getParentKlip().getComment().trim().length() > 0) {
				meta.getParentKlipTitle().setText(getContext().getString(R.string.in_reply_to, rowModel.getParentKlip().getComment()));
				HashtagUtils.addKlipTitleLinks(meta.getParentKlipTitle(), rowModel.getParentKlip().getComment(), rowModel.getParentKlip().getKlipId(), "Details-page");
				meta.getParentKlipIcon().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						klipController.launchKlipViewActivity(rowModel.getParentKlip().getKlipId(), KlipAsyncController.VIEW_TYPE_REGULAR);
					}
				});
			} else {
				meta.getParentKlipTitle().setText(getContext().getString(R.string.in_reply_to, rowModel.getParentKlip().getOwnerDisplayableName()));
				HashtagUtils.addKlipTitleLinks(meta.getParentKlipTitle(), rowModel.getParentKlip().getOwnerDisplayableName(), rowModel.getParentKlip().getKlipId());
				meta.getParentKlipIcon().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						klipController.launchKlipViewActivity(rowModel.getParentKlip().getKlipId(), KlipAsyncController.VIEW_TYPE_REGULAR);
					}
				});
			}

			meta.getParentKlipIcon().setVisibility(View.VISIBLE);
			meta.getParentKlipTitle().setVisibility(View.VISIBLE);

		} else {
			meta.getParentKlipIcon().setVisibility(View.GONE);
			meta.getParentKlipTitle().setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the reklip line once per model and caches the resulting Spannable on it, so later
	 * binds of the same model only reapply the cached spans.
	 */
	private void refreshView(View row, final ReklipRowModel rowModel) {
		KlipViewListReklipMetadata meta = (KlipViewListReklipMetadata) row.getTag();

		if (meta == null) {
			meta = new KlipViewListReklipMetadata();
			meta.reklipLayout = row.findViewById(R.id.reklipLayout);
			meta.reklipUserPhoto = (ImageView) row.findViewById(R.id.reklipOwnerPhoto);
			meta.reklipTitle = (TextView) row.findViewById(R.id.reklipTitle);
			meta.klipAgeAndViewCount = (TextView) row.findViewById(R.id.reklipAgeAndViewCount);
			row.setTag(meta);
		}

		// A model without a reklipper hides the reklip layout; the age and view-count text is set
		// in either case.
		final BasicUser reklipper = rowModel.getReklipper();
		if (reklipper != null) {
			meta.reklipLayout.setVisibility(View.VISIBLE);
			meta.reklipLayout.bringToFront();

			displaySmallUserPhoto(reklipper, meta.reklipUserPhoto);

			// The HTML is an optional @ when the reklipper has a non-blank handle, the encoded
			// name, an inline img tag that the ImageGetter below resolves to the reklip badge, and
			// the encoded reklip comment. commenterName mirrors the name part without markup and
			// is what HashtagUtils receives.
			if (rowModel.getCachedSpannable() == null) {
				meta.reklipTitle.setMovementMethod(LinkMovementMethod.getInstance());
				StringBuilder html = new StringBuilder();
				StringBuilder commenterName = new StringBuilder();
				if (rowModel.getReklipper().getHandle() != null && !rowModel.getReklipper().getHandle().trim().equals("")) {
					html.append('@');
					commenterName.append('@');
				}
				html.append(TextUtils.htmlEncode(rowModel.getReklipper().getDisplayableName())).append(" <img src=\"icon_image\" /> ");
				commenterName.append(rowModel.getReklipper().getDisplayableName());
				html.append(TextUtils.htmlEncode(rowModel.getReklipComment()));
				meta.reklipTitle.setText(alignImages(Html.fromHtml(html.toString(), new Html.ImageGetter() {

					@Override
					public Drawable getDrawable(String source) {
						// The badge is drawn at half its intrinsic size and shifted up by
						// reklipDrawableAdjustment. Example: a 40 by 30 badge with an adjustment
						// of 6 gets bounds (0, -6, 20, 9), since 30 / 2 - 6 = 9.
						Drawable resDrawable = getContext().getResources().getDrawable(reklipDrawableId);
						resDrawable.setBounds(0, -reklipDrawableAdjustment, resDrawable.getIntrinsicWidth() / 2, resDrawable.getIntrinsicHeight() / 2
								- reklipDrawableAdjustment);
						return resDrawable;
					}
				}, null /*TagHandler*/)));

				HashtagUtils.addApplicationLinks(meta.reklipTitle, commenterName.toString(), rowModel.getReklipper(), false, null);

				meta.reklipTitle.setTag(reklipper.getUserId());

				// Returning true consumes long presses on the title, so no long-click action goes
				// further.
				meta.reklipTitle.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});

				// The movement method set above makes the TextView keep its text as a Spannable,
				// which this cast relies on.
				rowModel.setCachedSpannable((Spannable) meta.reklipTitle.getText());
			} else {
				meta.reklipTitle.setText(rowModel.getCachedSpannable());
			}

			// Only the user's own reklip gets an edit action, for the reklip comment; it passes
			// true where the preview row's title edit passes false.
			if (rowModel.isOwnReklip()) {
				meta.reklipTitle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						klipController.launchEditKlipTitle(rowModel.getReklipId(), rowModel.getReklipComment(), true);
					}
				});
			}

		} else {
			meta.reklipLayout.setVisibility(View.GONE);
		}

		meta.klipAgeAndViewCount.setText(rowModel.getAgeAndViewCount());
	}

	/**
	 * While the player is playing or preparing nothing is rebound, so list refreshes during
	 * playback leave the preview row and its player alone.
	 */
	private void refreshView(View row, final PreviewRowModel rowModel, final String ownerName) {
		if (klipMediaPlayer != null && (klipMediaPlayer.isPlaying() || klipMediaPlayer.isPreparing())) {
			logger.debug("No need to refresh anything since we are already playing ....");
		} else {
			// Records the view now on screen so reply thumbnails and the show and hide animations
			// target it.
			previewRow = row;
			KlipViewListPreviewMetadata meta = (KlipViewListPreviewMetadata) row.getTag();

			// A view without metadata is new: any previous player is cleaned up, a KlipMediaPlayer
			// bound to this row is created, a view event is sent for the klip, and detailKlipId is
			// taken from the model for comment paging. A reused view keeps its stored player, so
			// the event is sent once per inflated preview view.
			if (meta == null) {
				meta = new KlipViewListPreviewMetadata();
				meta.setViewType(rowModel.isPortrait() ? KlipViewListPreviewMetadata.VIEW_TYPE_PREVIEW_PORTRAIT : KlipViewListPreviewMetadata.VIEW_TYPE_PREVIEW_LANDSCAPE);
				if (klipMediaPlayer != null) {
					klipMediaPlayer.cleanup();
				}
				klipMediaPlayer = new KlipMediaPlayer(getContext(), klipController, row, rowModel, source, klipViewControllerFactory, ownerName, getKlipViewId(), this);
				klipController.eventViewKlip(rowModel.getKlipId());
				meta.setMediaPlayer(klipMediaPlayer);
				row.setTag(meta);
				detailKlipId = rowModel.klipId;
			} else {
				klipMediaPlayer = meta.getMediaPlayer();
			}

			final BasicUser reklipper = rowModel.getKlip().getReklipper();

			ImageView userPhoto = (ImageView) row.findViewById(R.id.ownerPhoto);
			displaySmallUserPhoto(rowModel.getOwner(), userPhoto);

			TextView klipTitle = (TextView) row.findViewById(R.id.klipTitle);
			if (klipTitle != null) {
				displayKlipTitle(rowModel.getTitle(), klipTitle);
			}

			klipTitle.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			// Title editing is offered only for the user's own klip that has no non-blank reklip
			// id.
			if (rowModel.isOwnKlip() && (rowModel.getReklipId() == null || rowModel.getReklipId().trim().length() == 0)) {
				klipTitle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						klipController.launchEditKlipTitle(rowModel.getKlipId(), rowModel.getTitle(), false);
					}
				});
			}

			// The age and view-count line is filled here only for a klip without a reklipper;
			// ReklipRowModel carries the same text for the reklip row.
			if (reklipper == null) {
				TextView klipAgeAndViewCount = (TextView) (TextView) row.findViewById(R.id.klipAgeAndViewCount);
				klipAgeAndViewCount.setText(rowModel.getAgeAndViewCount());
			}

			TextView repliesCount = (TextView) row.findViewById(R.id.repliesCount);

			// With replies, the header is placed directly above the replies container with no
			// bottom margin and the count is shown; without replies the header aligns with the
			// bottom of the preview and the count is hidden.
			if (rowModel.getReplyIds() != null && !rowModel.getReplyIds().isEmpty()) {

				// display 'reply bar' different from normal reply bar
				RelativeLayout repliesHeaderLayout = (RelativeLayout) row.findViewById(R.id.repliesHeaderLayout);
				RelativeLayout.LayoutParams repliesHeaderLayoutParams = (RelativeLayout.LayoutParams) repliesHeaderLayout.getLayoutParams();
				repliesHeaderLayoutParams.addRule(RelativeLayout.ABOVE, R.id.repliesListContainer);
				repliesHeaderLayoutParams.bottomMargin = 0;
				repliesHeaderLayout.setLayoutParams(repliesHeaderLayoutParams);

				LinearLayout repliesList = (LinearLayout) row.findViewById(R.id.repliesList);
				repliesList.setVisibility(View.VISIBLE);

				repliesCount.setVisibility(View.VISIBLE);
				// One reply uses repliesCount_single; three replies format repliesCount_plural
				// with 3.
				if (rowModel.getReplyIds().size() == 1) {
					repliesCount.setText(getContext().getString(R.string.repliesCount_single));
				} else {
					repliesCount.setText(getContext().getString(R.string.repliesCount_plural, rowModel.getReplyIds().size()));
				}
			} else {

				// display 'reply bar' as usual

				RelativeLayout repliesHeaderLayout = (RelativeLayout) row.findViewById(R.id.repliesHeaderLayout);
				RelativeLayout.LayoutParams repliesHeaderLayoutParams = (RelativeLayout.LayoutParams) repliesHeaderLayout.getLayoutParams();
				repliesHeaderLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.klipPreview);
				repliesHeaderLayout.setLayoutParams(repliesHeaderLayoutParams);
				repliesHeaderLayout.setVisibility(View.VISIBLE);

				repliesCount.setVisibility(View.GONE);
			}

			View replyLayout = row.findViewById(R.id.replyLayout);
			// The reply area starts the controller's video-reply flow for this klip.
			replyLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					klipController.launchVideoReply(rowModel.getKlipId());
				}
			});

			// Replies that arrived before this row existed are drawn now and the strip is
			// revealed. A klip with no reply ids reveals the header straight away; one still
			// waiting for its replies may be revealed later when addKlipReplyRowModel draws the
			// first one.
			if (orphanedReplyKlipRowModels != null && !orphanedReplyKlipRowModels.isEmpty()) {

				synchronized (orphanedReplyKlipRowModels) {
					for (ReplyKlipRowModel orphanedReplyKlipRowModel : orphanedReplyKlipRowModels) {
						addKlipReplyRowModel(orphanedReplyKlipRowModel);
					}
					orphanedReplyKlipRowModels.clear();
				}

				showReplyKlips();
			} else if (rowModel.getReplyIds() == null || rowModel.getReplyIds().isEmpty()) {
				showReplyKlips();
			}
		}
	}

	/**
	 * Get the ID of the klip view for the current UI type
	 * 
	 * @return
	 *     The view ID
	 */
	private int getKlipViewId() {
		// UI_TYPE_NORMAL and UI_TYPE_PLAYER map to their player views; UI_TYPE_COMMENTS, or any
		// other value, yields 0.
		return uiType == UI_TYPE_NORMAL ? R.id.klipView : uiType == UI_TYPE_PLAYER ? R.id.klipViewPlayer : 0;
	}

	@Override
	public void remove(Object object) {
		if (object != null) {
			if (object instanceof ReplyKlipRowModel) {
				removeKlipReplyRowModel(null);
			} else {
				super.remove(object);
			}
		}
	}

	/**
	 * Hook for subclasses; the base class draws replies into the preview row and keeps no list
	 * entry to remove.
	 */
	protected void removeKlipReplyRowModel(ReplyKlipRowModel replyKlipRowModel) {
		// Nothing to do by default
	}

	/**
	 * Inflates one reply thumbnail into the preview row's replies strip, or queues the model when
	 * no preview view exists yet.
	 */
	protected void addKlipReplyRowModel(ReplyKlipRowModel rowModel) {
		if (previewRow == null) {
			// not associated with UI -> queue for later
			orphanedReplyKlipRowModels.add(rowModel);
		} else {
			getReplyKlipRowModels().add(rowModel);

			View repliesSpacer = previewRow.findViewById(R.id.repliesSpacer);
			LinearLayout repliesList = (LinearLayout) previewRow.findViewById(R.id.repliesList);

			// The first reply drawn into an empty strip reveals it unless the klip auto-plays;
			// this needs currentKlip, set when the preview row model was added.
			if (repliesSpacer.getVisibility() != View.VISIBLE && repliesList.getChildCount() == 0 && !currentKlip.isAutoPlay()) {
				showReplyKlips();
			}

			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();

			final Klip replyKlip = rowModel.getReplyKlip();

			final int layoutId;
			if (replyKlip.isPortrait()) {
				layoutId = R.layout.klip_view_reply_portrait_row;
			} else {
				layoutId = R.layout.klip_view_reply_landscape_row;
			}

			// The preview row is passed only for layout params; attachToRoot is false and the view
			// is added to the replies list at the end.
			View replyView = inflater.inflate(layoutId, (ViewGroup) previewRow, false);

			final int imageWidth;
			if (replyKlip.isPortrait()) {
				imageWidth = REPLY_IMAGE_WIDTH_PORTRAIT;
			} else {
				imageWidth = REPLY_IMAGE_WIDTH_LANDSCAPE;
			}

			ImageView klipReplyPreview = (ImageView) replyView.findViewById(R.id.klipReplyPreview);

			// Measuring an unlaid-out view gives it a usable measured width for the placeholder
			// path below.
			if (klipReplyPreview.getMeasuredWidth() == 0) {
				klipReplyPreview.measure(0, 0);
			}

			final Preview replyPreview = rowModel.getReplyPreview();
			if (replyPreview != null) {
				// The preview frame is decoded to the target width on the calling thread, before
				// the view is added.
				klipReplyPreview.setImageBitmap(BitmapUtils.decodeFileToWidth(replyPreview.getPath(), imageWidth));
			}

			klipReplyPreview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					klipController.launchKlipViewActivity(replyKlip.getKlipId(), KlipAsyncController.VIEW_TYPE_REPLY);
				}

			});

			// An owner photo path is decoded and rounded at width 24; if decoding fails the
			// layout's default image stays. Without a path the shared placeholder is used, built
			// at this view's measured width only if nothing built it earlier.
			String replyOwnerPhotoPath = rowModel.getReplyOwnerPhotoPath();
			ImageView replyOwnerPhoto = (ImageView) replyView.findViewById(R.id.replyOwnerPhoto);
			if (replyOwnerPhotoPath != null) {
				Bitmap replyOwnerPhotoBitmap = roundCorners(replyOwnerPhotoPath, 24);
				if (replyOwnerPhotoBitmap != null) {
					replyOwnerPhoto.setImageBitmap(replyOwnerPhotoBitmap);
				}
			} else {
				Bitmap replyOwnerPhotoBitmap = getSmallAvatarPlaceholder(replyOwnerPhoto.getMeasuredWidth());
				replyOwnerPhoto.setImageBitmap(replyOwnerPhotoBitmap);
			}

			replyOwnerPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					klipController.launchUserProfileActivity(replyKlip.getOwnerUid());
				}

			});

			repliesList.addView(replyView);
		}
	}

	/**
	 * Reads the dimension on the first call and caches it; getDimensionPixelSize rounds it to
	 * whole pixels.
	 */
	private Integer getUserPhotoCornerRadius(Context context) {

		if (this.userPhotoCornerRadius48X48 == null) {
			this.userPhotoCornerRadius48X48 = context.getResources().getDimensionPixelSize(R.dimen.MOSAIC_PROFILE_VIEW_USER_PHOTO_ROUND_CORNER_RADIUS);
		}

		return this.userPhotoCornerRadius48X48;
	}

	/**
	 * Stops and then releases the preview player; pauseVideoPlayback below only pauses it.
	 */
	public void stopVideoPlayback() {
		if (klipMediaPlayer != null) {
			klipMediaPlayer.stop();
			klipMediaPlayer.releaseAndCleanupPlayer();
		}
	}

	public void pauseVideoPlayback() {
		if (klipMediaPlayer != null) {
			klipMediaPlayer.pause();
		}
	}

	/**
	 * Tags the row as a location row so it can be recycled as one. A null or blank location hides
	 * both the icon and the text.
	 */
	private void refreshView(View row, LocationAgeRowModel rowModel) {
		KlipViewListMetadata meta = (KlipViewListMetadata) row.getTag();

		if (meta == null) {
			KlipViewListMetadata newMeta = new KlipViewListMetadata();
			newMeta.setViewType(KlipViewListMetadata.VIEW_TYPE_LOCATION);
			row.setTag(newMeta);
		}

		ImageView locationIcon = (ImageView) row.findViewById(R.id.locationIcon);
		TextView locationInfo = (TextView) row.findViewById(R.id.locationInfo);
		if (rowModel.getLocation() != null && rowModel.getLocation().trim().length() > 0) {
			locationIcon.setVisibility(View.VISIBLE);
			locationInfo.setVisibility(View.VISIBLE);
			locationIcon.invalidate();
			// Only the location is shown
			String locationString = String.format(
					getContext().getResources().getString(R.string.LOCATION_ROW_STRING),
					rowModel.getLocation());
			locationInfo.setText(locationString);
		} else {
			locationIcon.setVisibility(View.GONE);
			locationInfo.setVisibility(View.GONE);
		}
	}

	/**
	 * Sizing runs only when the view is freshly inflated: the placeholder is stretched to fill the
	 * list below the last visible child. Example: an 800-pixel list whose last child ends at 500
	 * gets a 300-pixel placeholder. With one child or fewer the inflated height is kept.
	 */
	private void refreshView(View row, NoCommentsRowModel rowModel, ViewGroup parentGroup) {
		KlipViewListMetadata meta = (KlipViewListMetadata) row.getTag();

		if (meta == null) {
			KlipViewListMetadata newMeta = new KlipViewListMetadata();
			newMeta.setViewType(KlipViewListMetadata.VIEW_TYPE_NO_COMMENTS);
			row.setTag(newMeta);

			if (parentGroup != null) {
				// The parent must be a ListView or this cast throws.
				ListView lv = (ListView) parentGroup;
				if (lv != null) {
					int listHeight = lv.getHeight();
					AbsListView.LayoutParams params = (AbsListView.LayoutParams) row.getLayoutParams();
					if (parentGroup.getChildCount() > 1) {
						int lastY = parentGroup.getChildAt(parentGroup.getChildCount() - 1).getBottom();
						params.height = (listHeight - lastY);
						row.setLayoutParams(params);
					}
				}
			}
		}
	}

	/**
	 * On reuse, the bitmap and pending load from the previous comment are released and cancelled
	 * before binding, so the earlier commenter's photo is not left on the row.
	 */
	private void refreshView(View row, final CommentRowModel rowModel, int itemPosition) {
		KlipViewListCommentMetadata meta = (KlipViewListCommentMetadata) row.getTag();

		if (meta == null) {
			meta = new KlipViewListCommentMetadata();
			meta.setViewType(KlipViewListMetadata.VIEW_TYPE_COMMENT);
			row.setTag(meta);
		} else {
			if (meta.userBitmap != null) {
				AsyncBitmapLoader.releaseBitmap(meta.userBitmap);
				meta.userBitmap = null;
				if (meta.userThumb != null) {
					meta.userThumb.setImageDrawable(null);
				}
			}

			if (meta.userAsyncBitampLoadTask != null) {
				meta.userAsyncBitampLoadTask.cancel(true);
				meta.userAsyncBitampLoadTask = null;
			}
		}

		// Position and user identify what the row now shows; the photo load callback compares
		// against them to drop results meant for an earlier binding.
		meta.position = itemPosition;
		meta.user = rowModel.getCommenter();

		View rootDetailsLayout = row.findViewById(R.id.commentInfoLayout);
		if (rootDetailsLayout != null) {
			// The photo view is looked up once per view and set to draw this adapter's overlay
			// from getOverlayDrawable.
			if (meta.userThumb == null) {
				OverlayedImageView commenterPhoto = (OverlayedImageView) rootDetailsLayout.findViewById(R.id.commenterPhoto);
				meta.userThumb = commenterPhoto;
				commenterPhoto.setOverlayProvider(this);
			}

			meta.userThumb.setImageDrawable(getPlaceholder());
			meta.userThumb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					klipController.showUserProfile(rowModel.getCommenter(), source);
				}
			});

			KlipButton deleteButton = (KlipButton) row.findViewById(R.id.commentDeleteButton);

			KlipTextView klipComment = (KlipTextView) rootDetailsLayout.findViewById(R.id.klipComment);
			klipComment.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});

			if (rowModel.isOwnedComment()) {
				if (deleteButton != null) {
					// The delete button carries the comment id as its tag and is enabled only for
					// the user's own comments; other comments get a null tag and a disabled
					// button.
					deleteButton.setTag(rowModel.getCommentId());
					deleteButton.setEnabled(true);
				}
			} else {
				if (deleteButton != null) {
					deleteButton.setTag(null);
					deleteButton.setEnabled(false);
				}
			}

			// The comment text is built once per model and cached as a Spannable, the same way as
			// the reklip title.
			if (rowModel.getCachedSpannable() != null) {
				klipComment.setText(rowModel.getCachedSpannable());
			} else {

				// With a commenter name the text is an optional @ for a non-blank handle, the
				// encoded name, a space, then the encoded comment, wrapped in bold tags when the
				// logged-in user wrote it on their own klip. Without a name only the encoded
				// comment is shown.
				if (rowModel.getCommenterName() != null && rowModel.getCommenterName().trim().length() > 0) {
					klipComment.setMovementMethod(LinkMovementMethod.getInstance());
					StringBuilder html = new StringBuilder();
					StringBuilder commenterName = new StringBuilder();
					if (rowModel.getCommenter().getHandle() != null && !rowModel.getCommenter().getHandle().trim().equals("")) {
						html.append("@");
						commenterName.append("@");
					}

					html.append(TextUtils.htmlEncode(rowModel.getCommenterName()));
					commenterName.append(rowModel.getCommenterName());
					html.append(" ");

					if (rowModel.isBoldComment()) {
						html.append("<b>");
					}

					html.append(TextUtils.htmlEncode(rowModel.getComment()));

					if (rowModel.isBoldComment()) {
						html.append("</b>");
					}

					klipComment.setText(Html.fromHtml(html.toString()));

					HashtagUtils.addApplicationLinks(klipComment, commenterName.toString(), rowModel.getCommenter(), true, rowModel.getMentioned());
				} else {
					klipComment.setText(Html.fromHtml(TextUtils.htmlEncode(rowModel.getComment())));
				}
				// Cached so later binds of the same model skip HTML parsing and link building.
				Spannable cachedSpans = (Spannable) klipComment.getText();
				rowModel.setCachedSpannable(cachedSpans);
			}
		}

		// The row is being bound for display, so the commenter photo starts loading straight away.
		handleCommentPhotoVisibilityChange(meta, true);

		// rootDetailsLayout is used here without a null check, so the comment layout must contain
		// commentInfoLayout.
		if (meta.userThumbOverlay == null) {
			ImageView commenterPhotoOverlay = (ImageView) rootDetailsLayout.findViewById(R.id.commenterPhotoOverlay);
			meta.userThumbOverlay = commenterPhotoOverlay;
		}

		// A recognized one-tap comment puts the matching face icon over the photo; NONE, null or
		// any other value hides the overlay.
		if (rowModel.getOneTapMatched() != null && rowModel.getOneTapMatched() != EmojiFilter.OneTapCommentId.NONE) {

			switch (rowModel.getOneTapMatched()) {
				case SMILE:
					meta.userThumbOverlay.setImageResource(R.drawable.smile);
					meta.userThumbOverlay.setVisibility(View.VISIBLE);
					break;
				case LAUGH:
					meta.userThumbOverlay.setImageResource(R.drawable.laugh);
					meta.userThumbOverlay.setVisibility(View.VISIBLE);
					break;
				case FROWN:
					meta.userThumbOverlay.setImageResource(R.drawable.frown);
					meta.userThumbOverlay.setVisibility(View.VISIBLE);
					break;
				case SURPRISE:
					meta.userThumbOverlay.setImageResource(R.drawable.surprise);
					meta.userThumbOverlay.setVisibility(View.VISIBLE);
					break;
				default:
					meta.userThumbOverlay.setVisibility(View.GONE);
					break;
			}
		} else {
			meta.userThumbOverlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Given a photo path, this method creates a round corner user photo
	 * 
	 * @param imagePath
	 * @param imageWidth 
	 * @return
	 *        The resulting bitmap
	 */
	private Bitmap roundCorners(String imagePath, int imageWidth) {
		// Width 0, as reported by an unmeasured view, falls back to 24. A radius of half the
		// decoded width turns a square bitmap into a circle; a decoded width of 48 gives radius
		// 24.
		int width;

		if (imageWidth == 0) {
			width = 24;
		} else {
			width = imageWidth;
		}

		Bitmap bitmap = BitmapUtils.decodeFileToWidth(imagePath, width);
		if (bitmap != null) {
			int radius = bitmap.getWidth() / 2;
			bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, radius);
		}

		return bitmap;
	}

	/**
	 * Given a drawable resource, this method creates a round corner user photo
	 * 
	 * @param resource
	 * @param imageWidth 
	 * @return
	 *        The resulting bitmap
	 */
	private Bitmap roundCorners(int resource, int imageWidth) {
		// Same rounding as the path variant, but the source is a drawable resource decoded to the
		// given width.
		int width;

		if (imageWidth == 0) {
			width = 24;
		} else {
			width = imageWidth;
		}

		Bitmap bitmap = BitmapUtils.decodeResourceToWidth(getContext().getResources(), resource, width);
		if (bitmap != null) {
			int radius = bitmap.getWidth() / 2;
			bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, radius);
		}

		return bitmap;
	}

	public void removeCommentRow(int position) {
		// The item at this position must be a CommentRowModel or the cast throws.
		CommentRowModel comment = (CommentRowModel) getItem(position);
		if (comment != null) {
			remove(comment);
			// Both counters drop by one so the paging offset and stop condition follow the
			// removal; when the last comment goes, the placeholder row comes back through add.
			this.fetchedCommentsCount--;
			this.totalCommentsCount--;
			if (this.totalCommentsCount == 0) {
				add(new NoCommentsRowModel());
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Creates in the adapter and the UI a new comment row
	 * 
	 * @param insertPosition
	 *            The position to insert the row. If -1, then
	 *            <code>getCommentsFirstPosition()</code> will be used.
	 * @param row
	 *            the comment row model that will be inserted
	 */
	public void createNewCommentRow(int insertPosition, CommentRowModel row) {
		if (noCommentsRowModel != null) {
			remove(noCommentsRowModel);
			noCommentsRowModel = null;
		}

		if (insertPosition == -1) {
			// -1 puts the new comment at the top of the comment block, or at the end when there
			// are no comments.
			insertPosition = getCommentsFirstPosition();
		}

		insert(row, insertPosition);
		// Incrementing both counters moves the next page's offset one further and keeps the stop
		// condition in step.
		fetchedCommentsCount++;
		totalCommentsCount++;
		notifyDataSetChanged();
	}

	/**
	 * This method verifies if the given view can be used for this row. If the
	 * view can be used - true will be returned.
	 * 
	 * @param position
	 * @param convertView
	 * @return true If the given convertView can be reused.
	 */
	private boolean isViewReusableForIndex(int position, View convertView) {
		// A null view, a null tag, or a tag of another row kind means the view must be inflated
		// again.
		boolean reusable = false;

		if (convertView != null) {
			int expectedTypeId = getItemViewType(position);
			KlipViewListMetadata meta = (KlipViewListMetadata) convertView.getTag();
			reusable = (meta != null && meta.getViewType() == expectedTypeId);
		}

		return reusable;
	}

	/**
	 * This method will return the layout id depending on the width of the
	 * display.
	 * 
	 * @param rowModel
	 *            The row model
	 * @return The layout id reference
	 */
	private int findLayoutId(Object rowModel) {
		// Layouts depend on row kind, orientation and the bucket value from
		// DisplayUtils.getFallbackDisplayWidth. Only 720, 768 and 800 have their own layouts, and
		// 768 only for parent rows, so a portrait preview in the 768 bucket uses the 480 layout.
		// Models of any other class get 0.
		int layoutId = 0;

		if (rowModel instanceof ParentKlipRowModel) {

			switch (DisplayUtils.getFallbackDisplayWidth(getContext())) {
				case 720:
					layoutId = R.layout.klip_view_parent_klip_row_720;
					break;
				case 768:
					layoutId = R.layout.klip_view_parent_klip_row_768;
					break;
				case 800:
					layoutId = R.layout.klip_view_parent_klip_row_800;
					break;
				default:
					layoutId = R.layout.klip_view_parent_klip_row_480;
			}

		} else if (rowModel instanceof PreviewRowModel && ((PreviewRowModel) rowModel).isPortrait()) {

			switch (DisplayUtils.getFallbackDisplayWidth(getContext())) {
				case 720:
					layoutId = R.layout.klip_view_preview_row_portrait_720;
					break;
				case 800:
					layoutId = R.layout.klip_view_preview_row_portrait_800;
					break;
				default:
					layoutId = R.layout.klip_view_preview_row_portrait_480;
			}
		} else if (rowModel instanceof PreviewRowModel && !((PreviewRowModel) rowModel).isPortrait()) {

			switch (DisplayUtils.getFallbackDisplayWidth(getContext())) {
				case 720:
					layoutId = R.layout.klip_view_preview_row_landscape_720;
					break;
				case 800:
					layoutId = R.layout.klip_view_preview_row_landscape_800;
					break;
				default:
					layoutId = R.layout.klip_view_preview_row_landscape_480;
			}
		} else if (rowModel instanceof CommentRowModel) {

			layoutId = R.layout.klip_view_comment_row;
		} else if (rowModel instanceof ReklipRowModel && ((ReklipRowModel) rowModel).isPortrait()) {

			switch (DisplayUtils.getFallbackDisplayWidth(getContext())) {
				case 720:
					layoutId = R.layout.klip_view_reklip_row_portrait_720;
					break;
				case 800:
					layoutId = R.layout.klip_view_reklip_row_portrait_800;
					break;
				default:
					layoutId = R.layout.klip_view_reklip_row_portrait_480;
			}
		} else if (rowModel instanceof ReklipRowModel && !((ReklipRowModel) rowModel).isPortrait()) {

			switch (DisplayUtils.getFallbackDisplayWidth(getContext())) {
				case 720:
					layoutId = R.layout.klip_view_reklip_row_landscape_720;
					break;
				case 800:
					layoutId = R.layout.klip_view_reklip_row_landscape_800;
					break;
				default:
					layoutId = R.layout.klip_view_reklip_row_landscape_480;
			}
		} else if (rowModel instanceof LocationAgeRowModel) {

			switch (DisplayUtils.getFallbackDisplayWidth(getContext())) {
				case 800:
					layoutId = R.layout.klip_view_location_age_row_800;
					break;
				default:
					layoutId = R.layout.klip_view_location_age_row;
			}
		} else if (rowModel instanceof NoCommentsRowModel) {

			switch (DisplayUtils.getFallbackDisplayWidth(getContext())) {
				case 800:
					layoutId = R.layout.klip_view_no_comments_800;
					break;
				default:
					layoutId = R.layout.klip_view_no_comments;
			}
		}

		return layoutId;
	}

	/**
	 * This method will take a Spannable instance and look for all the images
	 * that it contains. Each of the images found is re-aligned to the
	 * baseline of the text.
	 * 
	 * @param s
	 */
	private Spanned alignImages(Spanned s) {

		// Each ImageSpan is replaced by one aligned to the text baseline over the same range,
		// keeping its drawable. Spans in input that is not Spannable are left as they are, and the
		// same object is returned.
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		for (ImageSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			if (s instanceof Spannable) {
				((Spannable) s).removeSpan(span);
				ImageSpan newSpan = new ImageSpan(span.getDrawable(), ImageSpan.ALIGN_BASELINE);
				((Spannable) s).setSpan(newSpan, start, end, 0);
			}
		}

		return s;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		// ListView requires every type from getItemViewType to be below this count; the ids used
		// run from 1 to 7, so 8 covers them.
		return 8;
	}

	
	@Override
	public int getItemViewType(int position) {
		// Must agree with the view type stored in each row's metadata, because
		// isViewReusableForIndex compares the two. Unmatched models get -1, the value of
		// AdapterView.ITEM_VIEW_TYPE_IGNORE, which ListView does not recycle.
		int expectedTypeId = -1;
		Object rowModel = getItem(position);

		if (rowModel instanceof ParentKlipRowModel) {
			expectedTypeId = KlipViewListMetadata.VIEW_TYPE_PARENT_KLIP;
		} else if (rowModel instanceof PreviewRowModel && ((PreviewRowModel) rowModel).isPortrait()) {
			expectedTypeId = KlipViewListMetadata.VIEW_TYPE_PREVIEW_PORTRAIT;
		} else if (rowModel instanceof PreviewRowModel && !((PreviewRowModel) rowModel).isPortrait()) {
			expectedTypeId = KlipViewListMetadata.VIEW_TYPE_PREVIEW_LANDSCAPE;
		} else if (rowModel instanceof LocationAgeRowModel) {
			expectedTypeId = KlipViewListMetadata.VIEW_TYPE_LOCATION;
		} else if (rowModel instanceof CommentRowModel) {
			expectedTypeId = KlipViewListMetadata.VIEW_TYPE_COMMENT;
		} else if (rowModel instanceof NoCommentsRowModel)
			expectedTypeId = KlipViewListMetadata.VIEW_TYPE_NO_COMMENTS;
		else if (rowModel instanceof ReklipRowModel) {
			expectedTypeId = KlipViewListMetadata.VIEW_TYPE_REKLIP;
		}

		if(expectedTypeId == -1)
			logger.debug("expectedTypeId  == -1");
		return expectedTypeId;
	}

	public KlipMediaPlayer getKlipMediaPlayer() {
		return klipMediaPlayer;
	}

	/**
	 * This method will replace the preview row with the given model
	 * 
	 * @param model
	 */
	public void refreshTitles(final PreviewRowModel model) {
		// Swapping the model at the same index makes the preview row rebind with the new titles,
		// unless the player is busy, in which case the preview refreshView skips the bind.
		int previewRowIndex = getPreviewRowIndex();

		remove(getItem(previewRowIndex));
		insert(model, previewRowIndex);
		notifyDataSetChanged();
	}
	
	@Override
	public void hideReplyKlips() {

		// Fades out the replies list, header and title with one shared animation and hides them,
		// along with the spacer and container, when it ends. Nothing happens if the title layout
		// is already gone, and previewRow must have been set.
		final View repliesList = previewRow.findViewById(R.id.repliesList);

		final View repliesSpacer = previewRow.findViewById(R.id.repliesSpacer);

		final View repliesListContainer = previewRow.findViewById(R.id.repliesListContainer);

		final View repliesHeaderLayout = previewRow.findViewById(R.id.repliesHeaderLayout);

		final View klipTitleLayout = previewRow.findViewById(R.id.klipTitleLayout);

		previewRow.findViewById(R.id.reklipLayout);

		if (klipTitleLayout.getVisibility() != View.GONE) {
			Animation animation;

			animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_replies);
			repliesList.setAnimation(animation);
			repliesHeaderLayout.setAnimation(animation);
			klipTitleLayout.setAnimation(animation);

			final PreviewRowModel previewRowModel = (PreviewRowModel) getItem(getPreviewRowIndex());

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					repliesList.setVisibility(View.GONE);
					repliesSpacer.setVisibility(View.GONE);
					repliesListContainer.setVisibility(View.GONE);

					repliesHeaderLayout.setVisibility(View.GONE);
					klipTitleLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			repliesListContainer.invalidate();
		}
	}

	/**
	 * Iterates over all the items and returns the index of the one which is a <code>PreviewRowModel</code>.
	 * This is usually the first item which is simply returned, but in some cases might be the last.
	 * 
	 * @return  The index of <code>PreviewRowModel</code> or the size of the adapter if for some reason such an item is not present in the list
	 */
	private int getPreviewRowIndex() {
		// Linear scan for the first PreviewRowModel; when there is none the item count is
		// returned.
		int result = -1;
		int adapterCount = getCount();

		if (adapterCount > 0) {
			for (int i = 0; i < adapterCount; i++) {
				Object rowModel = getItem(i);
				if (rowModel instanceof PreviewRowModel) {
					result = i;
					break;
				}
			}
		}

		if (result == -1) {
			result = adapterCount;
		}

		return result;
	}

	/**
	 * Iterates over all the items and returns the index of the one which is a <code>ReklipRowModel</code>.
	 * 
	 * @return  The index of <code>ReklipRowModel</code> or the size of the adapter if for some reason such an item is not present in the list
	 */
	private int getReklipRowIndex() {
		// Same scan as getPreviewRowIndex, for the first ReklipRowModel.
		int result = -1;
		int adapterCount = getCount();

		if (adapterCount > 0) {
			for (int i = 0; i < adapterCount; i++) {
				Object rowModel = getItem(i);
				if (rowModel instanceof ReklipRowModel) {
					result = i;
					break;
				}
			}
		}

		if (result == -1) {
			result = adapterCount;
		}

		return result;
	}

	@Override
	public void showReplyKlips() {
		// Acts only while the title layout is not visible. The title, header and reply button
		// become visible when the fade-in starts, and the replies list too if the klip has reply
		// ids; for such klips the spacer and container are shown straight away. The preview item
		// must be in the list, since previewRowModel is used without a null check inside the
		// listener.
		final View repliesList = previewRow.findViewById(R.id.repliesList);
		final View repliesSpacer = previewRow.findViewById(R.id.repliesSpacer);
		final View repliesListContainer = previewRow.findViewById(R.id.repliesListContainer);

		final View repliesHeaderLayout = previewRow.findViewById(R.id.repliesHeaderLayout);
		final View replyLayout = previewRow.findViewById(R.id.replyLayout);
		final View klipTitleLayout = previewRow.findViewById(R.id.klipTitleLayout);
		previewRow.findViewById(R.id.reklipLayout);

		if (klipTitleLayout.getVisibility() != View.VISIBLE) {
			Animation animation;

			animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_replies);
			repliesList.setAnimation(animation);
			repliesHeaderLayout.setAnimation(animation);
			klipTitleLayout.setAnimation(animation);

			final PreviewRowModel previewRowModel = (PreviewRowModel) getItem(getPreviewRowIndex());
			if (previewRowModel != null && previewRowModel.getKlip().getReklipper() != null) {
			}

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					klipTitleLayout.setVisibility(View.VISIBLE);
					klipTitleLayout.bringToFront();

					// first show the replies header layout
					repliesHeaderLayout.setVisibility(View.VISIBLE);
					repliesHeaderLayout.bringToFront();
					replyLayout.setVisibility(View.VISIBLE);
					replyLayout.bringToFront();
					if (previewRowModel.getReplyIds() != null && !previewRowModel.getReplyIds().isEmpty()) {
						// now set the replies to be visible
						repliesList.setVisibility(View.VISIBLE);
						repliesList.bringToFront();
					}
				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			if (previewRowModel.getReplyIds() != null && !previewRowModel.getReplyIds().isEmpty()) {
				repliesSpacer.setVisibility(View.VISIBLE);
				repliesListContainer.setVisibility(View.VISIBLE);

				repliesListContainer.bringToFront();
				repliesListContainer.invalidate();
			}
		} else {
			// The UI already is visible

		}
	}

	/**
	 * The value is read when the preview row's player is created, so it must be set before that
	 * row is first bound.
	 */
	public int getUiType() {
		return uiType;
	}

	public void setUiType(int uiType) {
		this.uiType = uiType;
	}

	/**
	 * Example: items parent, preview, location, comment, comment give 3; with no comment the item
	 * count is returned, so inserts there land at the end.
	 */
	public int getCommentsFirstPosition() {
		int result = -1;
		int adapterCount = getCount();

		if (adapterCount > 0) {
			for (int i = 0; i < adapterCount; i++) {
				Object rowModel = getItem(i);
				if (rowModel instanceof CommentRowModel) {
					result = i;
					break;
				}
			}
		}

		if (result == -1) {
			result = adapterCount;
		}

		return result;
	}

	/**
	 * Total the paging stop condition uses; add normally takes it from the preview row's klip.
	 */
	public int getTotalCommentsCount() {
		return totalCommentsCount;
	}

	/**
	 * Replaces that total; paging stops once fetchedCommentsCount reaches the new value.
	 */
	public void setTotalCommentsCount(int totalCommentsCount) {
		this.totalCommentsCount = totalCommentsCount;
	}

	public String getDetailKlipId() {
		return detailKlipId;
	}

	public void setDetailKlipId(String detailKlipId) {
		this.detailKlipId = detailKlipId;
	}

	public Klip getCurrentKlip() {
		return currentKlip;
	}

	public void setCurrentKlip(Klip currentKlip) {
		this.currentKlip = currentKlip;
	}

	/**
	 * True only when the last item is a comment; an empty list or one ending in the placeholder
	 * row gives false.
	 */
	public boolean areCommentsLoaded() {
		return getCount() >= 1 && getItem(getCount() - 1) instanceof CommentRowModel;
	}

	/**
	 * Snapshot of one klip for the preview row, resolved in the constructor from the klip and the
	 * frame and photo services.
	 */
	public static class PreviewRowModel {

		private Klip klip;

		private String klipId;

		// should auto play flag
		private boolean autoPlayKlip = false;

		// Youtube flag
		private boolean youtube = false;

		// Whether the klip can be reklipped
		private boolean reklipable = false;

		// Indicates that its a klip belonging to the current user
		private boolean ownKlip = false;

		// Indicates whether the klip relates to a dynamic one
		private boolean dynamicUrl = false;

		// Expiry time for dynamic klips
		private long urlExpires = 0;

		// Path of the first preview frame
		private String previewPath;

		// The klip's url
		private String klipUrl;

		private boolean portrait;

		private String videoLength;

		private int likes;

		private long views;

		private int commentCount;

		private Age age;

		private String reklipId;

		private String parentKlipId;

		// The user who created the klip
		private BasicUser owner;

		// The user's name
		private String ownerName;

		// The user's photo to be displayed
		private String photoPath;

		// The klip's title
		private String title;

		private String ageAndViewCount;

		// The list of thumbnail paths for this klip
		private List<String> previewFrames;

		private List<String> replyIds;

		public PreviewRowModel(Klip klip, FrameService frameService, PhotoService photoService,
		                       String loggedInUser, String klipsUrl, BaseKlipActivity baseKlipActivity) {
			this.klip = klip;
			this.title = klip.getComment();
			this.ownerName = klip.getOwnerName();
			this.owner = klip.getOwner();

			// A missing or blank owner id is logged with a stack trace, but the model is still
			// built.
			if (this.owner == null || this.owner.getUserId() == null || this.owner.getUserId().trim().length() == 0) {
				logger.warn("setting null owner", new Exception("setting null owner"));
			}

			// The owner photo path is filled only when the klip reports that the owner has a
			// picture.
			if (klip.isOwnerHavingPicture()) {
				final Photo photo = photoService.getPhoto(klip.getOwnerUid(), PhotoSize.SIZE_64X64);
				this.photoPath = photo.getPath();
			}

			Preview preview = frameService.getFirstPreview(klip.getKlipId());
			// The first preview frame is required, as its path is read without a null check.
			this.previewPath = preview.getPath();
			this.portrait = klip.isPortrait();
			this.klipId = klip.getKlipId();

			// Get the auto play flag
			this.autoPlayKlip = klip.isAutoPlay();

			this.videoLength = klip.getLength();

			this.likes = klip.getLikes();
			this.views = klip.getViews();
			this.commentCount = klip.getCommentCount();

			// This is the age of the KLIP
			this.age = klip.getAge();
			this.reklipId = klip.getReKlipId();
			this.parentKlipId = klip.getParentKlipId();

			// If the klip is created by current logged in user the flag is set accordingly
			if (loggedInUser != null) {

				// Check if re-klipped
				if (klip.getReklipper() != null) {
					// For a reklip the logged-in user owns it only as the reklipper; otherwise
					// only as the klip owner. A klip the user owns but someone else reklipped is
					// therefore not marked own.
					if (klip.getReklipper().getUserId().equals(loggedInUser)) {
						ownKlip = true;
					}
				} else {
					// Check if owned
					if (klip.getOwnerUid().equals(loggedInUser)) {
						ownKlip = true;
					}
				}
			}

			// Youtube klips have no preview frames
			if (klip.isYoutube()) {
				previewFrames = new ArrayList<String>();
			} else {
				// Other thumbnails become the frame path list; a null list gives an empty one, so
				// previewFrames is never null once the constructor has finished.
				List<Thumbnail> thumbnails = frameService.getOtherThumbnails(klip.getKlipId());

				if (thumbnails != null) {
					previewFrames = new ArrayList<String>(thumbnails.size());
					for (Thumbnail thumbnail : thumbnails) {
						previewFrames.add(thumbnail.getPath());
					}
				} else {
					previewFrames = new ArrayList<String>();
				}
			}

			this.reklipable = klip.isReklipable();

			this.dynamicUrl = klip.hasDynamicUrl();

			this.urlExpires = klip.getUrlExpires();

			// A klip with its own URL keeps it and may be flagged YouTube; otherwise the URL is
			// built as klipsUrl, a slash, the klip id and _web2.mp4, so id abc on base gives
			// base/abc_web2.mp4.
			if (klip.getUrl() != null) {
				this.klipUrl = klip.getUrl();

				// Sets the youtube flag
				if (klip.isYoutube()) {
					this.youtube = true;
				}
			} else {
				this.klipUrl = new StringBuilder().append(klipsUrl).append("/").append(klip.getKlipId()).append("_web2.mp4").toString();
			}

			// Two localized strings, for the age and the view count, joined by a single space.
			this.ageAndViewCount = new StringBuilder()
					.append(I18NUtils.buildKlipAgeString(baseKlipActivity, klip.getAge()))
					.append(" ")
					.append(I18NUtils.buildKlipViewsCountString(baseKlipActivity, klip.getViews())).toString();

			// replyIds stays null when the klip reports none, which is why callers check for null
			// as well as empty.
			if (klip.getReplyKlipIds() != null) {
				replyIds = new ArrayList<String>(klip.getReplyKlipIds());
			}
		}

		public String getPreviewPath() {
			return previewPath;
		}

		public void setPreviewPath(String previewPath) {
			this.previewPath = previewPath;
		}

		public boolean isPortrait() {
			return portrait;
		}

		public void setPortrait(boolean portrait) {
			this.portrait = portrait;
		}

		public String getKlipUrl() {
			return klipUrl;
		}

		public void setKlipUrl(String klipUrl) {
			this.klipUrl = klipUrl;
		}

		public List<String> getPreviewFrames() {
			return previewFrames;
		}

		public void setPreviewFrames(List<String> previewFrames) {
			this.previewFrames = previewFrames;
		}

		public String getKlipId() {
			return klipId;
		}

		public void setKlipId(String klipId) {
			this.klipId = klipId;
		}

		public void setYoutube(boolean isYoutube) {
			this.youtube = isYoutube;
		}

		public boolean isYoutube() {
			return youtube;
		}

		public void setReklipable(boolean reklipable) {
			this.reklipable = reklipable;
		}

		public boolean isReklipable() {
			return reklipable;
		}

		public boolean isOwnKlip() {
			return ownKlip;
		}

		public void setOwnKlip(boolean ownKlip) {
			this.ownKlip = ownKlip;
		}

		public String getReklipId() {
			return reklipId;
		}

		public void setReklipId(String reklipId) {
			this.reklipId = reklipId;
		}

		public boolean isAutoPlayKlip() {
			return autoPlayKlip;
		}

		public void setAutoPlayKlip(boolean autoPlayKlip) {
			this.autoPlayKlip = autoPlayKlip;
		}

		public boolean hasDynamicUrl() {
			return dynamicUrl;
		}

		public void setDynamicUrl(boolean dynamicUrl) {
			this.dynamicUrl = dynamicUrl;
		}

		public long getUrlExpires() {
			return urlExpires;
		}

		public void setUrlExpires(long urlexpires) {
			this.urlExpires = urlexpires;
		}

		/**
		 * Only a dynamic URL with a nonzero expiry can expire; the current time is converted to
		 * whole seconds before comparing. Example: urlExpires 1000 and a clock reading of 1000500
		 * ms give 1000 seconds, which counts as expired because the test is greater than or equal.
		 */
		public boolean isUrlExpired() {
			boolean expired = false;

			if (this.dynamicUrl && this.urlExpires != 0) {
				long localTime = System.currentTimeMillis() / 1000L;
				if (localTime >= this.urlExpires) {
					expired = true;
				}
			}
			return expired;
		}

		public void setVideoLength(String videoLength) {
			this.videoLength = videoLength;
		}

		public String getVideoLength() {
			return videoLength;
		}

		public void setLikes(int likes) {
			this.likes = likes;
		}

		public int getLikes() {
			return likes;
		}

		public void setViews(long views) {
			this.views = views;
		}

		public long getViews() {
			return views;
		}

		public void setCommentCount(int commentCount) {
			this.commentCount = commentCount;
		}

		public int getCommentCount() {
			return commentCount;
		}

		public void setAge(Age age) {
			this.age = age;
		}

		public Age getAge() {
			return age;
		}

		public String getOwnerName() {
			return ownerName;
		}

		public void setOwnerName(String ownerName) {
			this.ownerName = ownerName;
		}

		public String getPhotoPath() {
			return photoPath;
		}

		public void setPhotoPath(String photoPath) {
			this.photoPath = photoPath;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public BasicUser getOwner() {
			return owner;
		}

		public void setOwner(BasicUser owner) {
			this.owner = owner;
		}

		public void setKlip(Klip klip) {
			this.klip = klip;
		}

		public Klip getKlip() {
			return klip;
		}

		public String getAgeAndViewCount() {
			return ageAndViewCount;
		}

		public void setAgeAndViewCount(String ageAndViewCount) {
			this.ageAndViewCount = ageAndViewCount;
		}

		public List<String> getReplyIds() {
			return replyIds;
		}

		public void setReplyIds(List<String> replyIds) {
			this.replyIds = replyIds;
		}

		public String getParentKlipId() {
			return parentKlipId;
		}

		public void setParentKlipId(String parentKlipId) {
			this.parentKlipId = parentKlipId;
		}

	}

	public static class CommentRowModel {
		private String comment;
		private String commenterName;
		private String commenterPhotoPath;
		private BasicUser commenter;

		private String commentId;
		private Set<String> mentioned;

		private boolean ownedComment = false;
		private boolean boldComment = false;
		private EmojiFilter.OneTapCommentId oneTapMatched;

		public CommentRowModel(Klip klip, KlipComment klipComment, String loggedInUserId) {
			this.comment = klipComment.getComment();
			this.commentId = klipComment.getCommentId();
			this.commenterName = klipComment.getCommenterName();
			this.commenter = klipComment.getCommenter();

			// Owned means the logged-in user wrote the comment; bold means they wrote it and also
			// own the klip. The klip owner's comment on their own klip is both, their comment on
			// someone else's klip is only owned. The commenter must not be null.
			this.ownedComment = loggedInUserId != null && loggedInUserId.equals(this.commenter.getUserId());
			this.boldComment = loggedInUserId != null && loggedInUserId.equals(klip.getOwnerUid()) && loggedInUserId.equals(this.commenter.getUserId());

			// The mentioned ids are copied into a new set, so later changes to the comment's
			// collection do not reach the row.
			this.mentioned = klipComment.getMentioned() != null ? new HashSet<String>(klipComment.getMentioned()) : null;
			this.oneTapMatched = klipComment.getOneTapMatched();
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getCommenterName() {
			return commenterName;
		}

		public void setCommenterName(String commenterName) {
			this.commenterName = commenterName;
		}

		public String getCommenterPhotoPath() {
			return commenterPhotoPath;
		}

		public void setCommenterPhotoPath(String commenterPhotoPath) {
			this.commenterPhotoPath = commenterPhotoPath;
		}

		public BasicUser getCommenter() {
			return this.commenter;
		}

		public void setCommenter(BasicUser commenter) {
			this.commenter = commenter;
		}

		public String getCommentId() {
			return commentId;
		}

		public void setCommentId(String commentId) {
			this.commentId = commentId;
		}

		public void setOwnedComment(boolean ownedComment) {
			this.ownedComment = ownedComment;
		}

		public boolean isOwnedComment() {
			return ownedComment;
		}

		public boolean isBoldComment() {
			return boldComment;
		}

		public void setBoldComment(boolean boldComment) {
			this.boldComment = boldComment;
		}

		public Set<String> getMentioned() {
			return mentioned;
		}

		public void setMentioned(Set<String> mentioned) {
			this.mentioned = mentioned;
		}

		public EmojiFilter.OneTapCommentId getOneTapMatched() {
			return oneTapMatched;
		}

		public void setOneTapMatched(EmojiFilter.OneTapCommentId oneTapMatched) {
			this.oneTapMatched = oneTapMatched;
		}

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("CommentRowModel [");
			buf.append("boldComment=").append(boldComment);
			buf.append(", comment=").append(comment);
			buf.append(", commentId=").append(commentId);
			buf.append(", commenter=").append(commenter);
			buf.append(", commenterName=").append(commenterName);
			buf.append(", commenterPhotoPath=").append(commenterPhotoPath);
			buf.append(", mentioned=").append(mentioned);
			buf.append(", ownedComment=").append(ownedComment);
			buf.append("]");
			return buf.toString();
		}

        public Spannable getCachedSpannable() {
            return cachedSpannable;
        }

        public void setCachedSpannable(Spannable cachedSpannable) {
            this.cachedSpannable = cachedSpannable;
        }

        /**
         * Rendered text cached by the comment refreshView on the first bind; while it is set it is
         * shown instead of rebuilding from the fields.
         */
        private Spannable cachedSpannable;

	}

	/**
	 * Marker row for a klip without comments; add remembers it so the first comment can remove it.
	 */
	public static class NoCommentsRowModel {

		public NoCommentsRowModel() {
		}
	}

	/**
	 * Carries only the location string, which the location refreshView shows or hides.
	 */
	public static class LocationAgeRowModel {
		private String location;

		public String getLocation() {
			return location;
		}

		public void setLocation(String location) {
			this.location = location;
		}
	}

	/**
	 * Adding one clears queued replies; a null parent klip hides the row's icon and title.
	 */
	public static class ParentKlipRowModel {
		private Klip parentKlip;

		public Klip getParentKlip() {
			return parentKlip;
		}

		public void setParentKlip(Klip parentKlip) {
			this.parentKlip = parentKlip;
		}
	}

	/**
	 * Passed to add, it is drawn into the preview row's replies strip instead of being stored as a
	 * list item.
	 */
	public static class ReplyKlipRowModel {
		private Klip replyKlip;
		private String replyOwnerPhotoPath;
		private Preview replyPreview;

		/**
		 * @return the replyKlip
		 */
		public Klip getReplyKlip() {
			return replyKlip;
		}

		/**
		 * @param replyKlip
		 *            the replyKlip to set
		 */
		public void setReplyKlip(Klip replyKlip) {
			this.replyKlip = replyKlip;
		}

		/**
		 * @return the replyOwnerPhotoPath
		 */
		public String getReplyOwnerPhotoPath() {
			return replyOwnerPhotoPath;
		}

		/**
		 * @param replyOwnerPhotoPath
		 *            the replyOwnerPhotoPath to set
		 */
		public void setReplyOwnerPhotoPath(String replyOwnerPhotoPath) {
			this.replyOwnerPhotoPath = replyOwnerPhotoPath;
		}

		/**
		 * @return the replyPreview
		 */
		public Preview getReplyPreview() {
			return replyPreview;
		}

		/**
		 * @param replyPreview
		 *            the replyPreview to set
		 */
		public void setReplyPreview(Preview replyPreview) {
			this.replyPreview = replyPreview;
		}

	}

	interface KlipViewAdapterObserver {

		void onChanged();
	}

	public KlipViewListTwoPaneAdapter getKlipViewListTwoPaneAdapter() {
		// Builds a two-pane adapter with the same collaborators and bitmap loader and copies every
		// list item through its add, then adds the reply models this adapter has drawn, which are
		// removed from this adapter afterwards.
		KlipViewListTwoPaneAdapter result = new KlipViewListTwoPaneAdapter(getContext(), klipController, 0, new ArrayList<Object>(), source, klipViewControllerFactory, userSessionService);
		result.setBitmapLoader(bitmapLoader);
		for(int i = 0; i < getCount(); i++) {
			result.add(getItem(i));
		}

		if (!getReplyKlipRowModels().isEmpty()) {

			for (ReplyKlipRowModel replyKlipRowModel : getReplyKlipRowModels()) {
				result.add(replyKlipRowModel);
			}

			clearReplyKlipRowModels();

		}
		
		return result;
	}
	
	public KlipViewListAdapter getKlipViewListAdapter() {
		return this;
	}
	
	/**
	 * addKlipReplyRowModel and the two-pane copy go through this getter, so a subclass can keep
	 * drawn replies elsewhere.
	 */
	protected List<ReplyKlipRowModel> getReplyKlipRowModels() {
		return replyKlipRowModels;
	}

	protected void clearReplyKlipRowModels() {
		replyKlipRowModels.clear();
		getReplyKlipRowModels().clear();
	}


    /**
     * Represents the drawable for the rounded (user photo) overlay.
     * Part of the <code>OverlayProvider</code> interface.
     */
    @Override
    public Drawable getOverlayDrawable() {
        // Built once. The corner radius is half of 64 on displays at least 720 wide, otherwise
        // half of 48, so 32 or 24. RoundRectShape with square outer corners, a one-pixel inset on
        // each side and inner radii of that size draws a white frame around a rounded hole, so
        // drawn over a photo it covers the corners outside the hole.
        if (overlayDrawable == null) {
            int cornerRadius = DisplayUtils.getDisplayWidth(getContext()) >= 720 ? 64 : 48;
            cornerRadius = cornerRadius / 2;

            float outerR[] = new float[] {0, 0, 0, 0, 0, 0, 0, 0};
            float innerR[] = new float[] {cornerRadius, cornerRadius, cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius};
            RectF  inset   = new RectF(1, 1, 1, 1);

            Shape shape = new RoundRectShape(outerR, inset, innerR);

            overlayDrawable = new ShapeDrawable(shape);
            overlayDrawable.getPaint().setColor(Color.WHITE);
        }

        return this.overlayDrawable;
    }

	public BitmapLoader getBitmapLoader() {
		return bitmapLoader;
	}

	public void setBitmapLoader(BitmapLoader bitmapLoader) {
		this.bitmapLoader = bitmapLoader;
	}

	private Drawable getPlaceholder() {
		// Built once from the loader's placeholder for the empty avatar, so setBitmapLoader must
		// have been called before any comment row is bound.
		if (userPlaceholder == null) {
			userPlaceholder = new BitmapDrawable(
					getContext().getResources(),
					bitmapLoader.getPlaceholderBitmap(getContext(), R.drawable.avatar_empty_48));
		}

		return userPlaceholder;
	}

    /**
     * Per-row state for comment rows, holding the pending load and the bitmap now shown so both
     * can be cancelled or released when the row is rebound, hidden or scrapped.
     */
    private class KlipViewListCommentMetadata extends KlipViewListMetadata {

        ImageView userThumb;

        ImageView userThumbOverlay;

        // Reference to a running task
        CancellableTask userAsyncBitampLoadTask;

        // Keeps track of the current position
        public int position;

        // The commenter whose photo is displayed
        public BasicUser user;

        /**
         * Bitmap from the loader shown in userThumb; every place in this adapter that drops it
         * calls AsyncBitmapLoader.releaseBitmap first.
         */
        Bitmap userBitmap;

        @Override
        public void setViewVisible(boolean visible) {
            // Hidden rows cancel the load, release the bitmap, clear the image and ask the user's
            // photo to cancel loading; visible rows reload through
            // handleCommentPhotoVisibilityChange.
            if (!visible) {
                if (userAsyncBitampLoadTask != null) {
                    userAsyncBitampLoadTask.cancel(true);

                    userAsyncBitampLoadTask = null;
                }

                if (userBitmap != null) {
                    AsyncBitmapLoader.releaseBitmap(userBitmap);

                    userBitmap = null;

                    if (userThumb != null) {
                        userThumb.setImageDrawable(null);
                    }
                }

                this.user.getUserPhoto().attemptCancelLoading();

            } else {
                handleCommentPhotoVisibilityChange(this, true);
            }
        }
    }

	/**
	 * Three cases: placeholder users get the loader's placeholder for their own drawable id; users
	 * with a picture start an async load; all others get the generic placeholder. When the row is
	 * not visible the load is cancelled and the bitmap released.
	 */
	private void handleCommentPhotoVisibilityChange(final KlipViewListCommentMetadata metadata, boolean isVisible) {

		final BasicUser user = metadata.user;

		if (user.isPlaceholder()) {
            if (isVisible) {
                if (metadata.userBitmap != null) {
                    AsyncBitmapLoader.releaseBitmap(metadata.userBitmap);

                    metadata.userBitmap = null;
                }

                metadata.userThumb.setImageBitmap(
                        bitmapLoader.getPlaceholderBitmap(getContext(), user.getPlaceholderDrawableId()));
            } else {
                if (metadata.userBitmap != null) {
                    AsyncBitmapLoader.releaseBitmap(metadata.userBitmap);

                    metadata.userBitmap = null;
                }

                metadata.userThumb.setImageBitmap(null);
            }
        } else if (isVisible) {
            if (user.isHavingPicture()) {
                // Position and user are captured now, and isStillNeeded compares them with the
                // row's current values, so a row since rebound to another comment, or scrapped
                // with position -1, drops the late result.
                final int itemPosition = metadata.position;

                metadata.userAsyncBitampLoadTask = bitmapLoader.loadUserPhoto(user, (Activity) getContext(), new BitmapAvalabilityCallback() {

                    @Override
                    public boolean isStillNeeded() {
                        return metadata.position == itemPosition && user == metadata.user;
                    }

                    @Override
                    public void bitmapAvailable(Bitmap bitmap) {

                        // Releasing any earlier bitmap before storing the new one keeps at most
                        // one loader bitmap per row.
                        if (metadata.userBitmap != null) {
                            AsyncBitmapLoader.releaseBitmap(metadata.userBitmap);

                            metadata.userBitmap = null;
                        }

                        metadata.userBitmap = bitmap;

                        metadata.userThumb.setImageBitmap(metadata.userBitmap);
                    }

                    @Override
                    public void bitmapNotAvailable() {
                       // Do nothing
                    }

                    // The load is still pending, so the generic placeholder is shown meanwhile.
                    @Override
                    public void bitmapNotYetAvailable() {

                        if (metadata.userBitmap != null) {
                            AsyncBitmapLoader.releaseBitmap(metadata.userBitmap);

                            metadata.userBitmap = null;
                        }

                        metadata.userThumb.setImageDrawable(getPlaceholder());
                    }
                });
            } else {
                if (metadata.userBitmap != null) {
                    AsyncBitmapLoader.releaseBitmap(metadata.userBitmap);

                    metadata.userBitmap = null;
                }

                metadata.userThumb.setImageDrawable(getPlaceholder());
            }
        } else { // NOT VISIBLE!!!
            if (metadata.userAsyncBitampLoadTask != null) {
                metadata.userAsyncBitampLoadTask.cancel(true);

                metadata.userAsyncBitampLoadTask = null;
            }

            if (metadata.userBitmap != null) {
                AsyncBitmapLoader.releaseBitmap(metadata.userBitmap);

                metadata.userBitmap = null;
            }

            metadata.userThumb.setImageBitmap(null);
        }
    }

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.RecyclerListener#onMovedToScrapHeap(android.view.View)
	 */
	@Override
	public void onMovedToScrapHeap(View view) {
		// If needed, we are making an image available to be scrapped. Just remove the reference.
		// onMovedToScrapHeap is only called by android framework through the GUI thread
		// if this adapter is attached to a list view. So no need for explicit synchronization

		if (view != null) {
			Object tagObj = view.getTag();

			if(tagObj != null && tagObj instanceof KlipViewListCommentMetadata) {
				// Besides releasing resources, setting position to -1 and user to null makes any
				// callback still in flight fail isStillNeeded.
				KlipViewListCommentMetadata metadata = (KlipViewListCommentMetadata) tagObj;
				if (metadata.userAsyncBitampLoadTask != null) {

					metadata.userAsyncBitampLoadTask.cancel(true);
					metadata.userAsyncBitampLoadTask = null;
				}

				if (metadata.userBitmap != null) {
					AsyncBitmapLoader.releaseBitmap(metadata.userBitmap);

					metadata.userBitmap = null;
				}

				metadata.userThumb.setImageBitmap(null);
				metadata.position = -1;
				metadata.user.getUserPhoto().attemptCancelLoading();
				metadata.user = null;
			}
		}
	}

	/**
	 * Caches the parent row's icon and title views for reuse across binds.
	 */
	private static class KlipViewListParentKlipMetadata extends KlipViewListMetadata {
		private ImageView parentKlipIcon;

		private TextView parentKlipTitle;

		/**
		 * @return the parentKlipIcon
		 */
		public ImageView getParentKlipIcon() {
			return parentKlipIcon;
		}

		/**
		 * @param parentKlipIcon
		 *            the parentKlipIcon to set
		 */
		public void setParentKlipIcon(ImageView parentKlipIcon) {
			this.parentKlipIcon = parentKlipIcon;
		}

		/**
		 * @return the parentKlipTitle
		 */
		public TextView getParentKlipTitle() {
			return parentKlipTitle;
		}

		/**
		 * @param parentKlipTitle
		 *            the parentKlipTitle to set
		 */
		public void setParentKlipTitle(TextView parentKlipTitle) {
			this.parentKlipTitle = parentKlipTitle;
		}
	}

	/**
	 * Keeps the row's player with the view, so a recycled preview view gets its existing player
	 * back instead of a new one.
	 */
	private static class KlipViewListPreviewMetadata extends KlipViewListMetadata {
		private KlipMediaPlayer mediaPlayer;

		public KlipMediaPlayer getMediaPlayer() {
			return mediaPlayer;
		}

		public void setMediaPlayer(KlipMediaPlayer mediaPlayer) {
			this.mediaPlayer = mediaPlayer;
		}
	}

	/**
	 * Same in-place swap as the preview variant, applied to the first reklip row.
	 */
	public void refreshTitles(ReklipRowModel rowModel) {

		final int reklipRowIndex = getReklipRowIndex();

		remove(getItem(reklipRowIndex));
		insert(rowModel, reklipRowIndex);
		notifyDataSetChanged();
	}

	/**
	 * Sets its own view type in its constructor, so the reklip refreshView does not set it.
	 */
	public class KlipViewListReklipMetadata extends KlipViewListMetadata {
		public View reklipLayout;
		public ImageView reklipUserPhoto;
		public TextView reklipTitle;
		public TextView klipAgeAndViewCount;

		public KlipViewListReklipMetadata() {
			this.setViewType(VIEW_TYPE_REKLIP);
		}
	}

	/**
	 * Base tag object for every row. Its view type must equal what getItemViewType returns for
	 * that row kind, or isViewReusableForIndex rejects the view; setViewVisible does nothing
	 * except for comment rows.
	 */
	public static class KlipViewListMetadata {
		static final int VIEW_TYPE_PARENT_KLIP = 1;

		static final int VIEW_TYPE_REKLIP = 2;

		static final int VIEW_TYPE_PREVIEW_PORTRAIT = 3;

		static final int VIEW_TYPE_PREVIEW_LANDSCAPE = 4;

		static final int VIEW_TYPE_LOCATION = 5;

		static final int VIEW_TYPE_COMMENT = 6;

		static final int VIEW_TYPE_NO_COMMENTS = 7;

		private int viewType;

		/**
		 * @return the viewType
		 */
		public int getViewType() {
			return viewType;
		}


		public void setViewVisible(boolean visible) {
			// Do nothing by default
		}

		/**
		 * @param viewType
		 *            the viewType to set
		 */
		public void setViewType(int viewType) {
			this.viewType = viewType;
		}

	}

	public static class ReklipRowModel {

		private Spannable cachedSpannable;
		private BasicUser reklipper = null;
		private String reklipComment = null;
		private boolean isOwnReklip = false;
		private String reklipId = null;
		private String parentKlipId = null;
		private String ageAndViewCount = null;
		private boolean portrait = false;
		
		/**
		 * Ownership follows the same rule as PreviewRowModel: the reklipper if there is one,
		 * otherwise the klip owner.
		 */
		public ReklipRowModel(Klip klip, String loggedInUserId, String klipsUrl, BaseKlipActivity baseKlipActivity) {

			this.setReklipId(klip.getReKlipId());
			this.parentKlipId = klip.getParentKlipId();
			// Orientation picks between the portrait and landscape reklip layouts in findLayoutId.
			this.portrait = klip.isPortrait();
			
			this.reklipper = klip.getReklipper();
			this.reklipComment = klip.getReKlipComment();

			// Sets the own klip flag
			if (loggedInUserId != null) {
				// Check if re-klipped
				if (klip.getReklipper() != null) {
					if (klip.getReklipper().getUserId().equals(loggedInUserId)) {
						isOwnReklip = true;
					}
				} else {
					// Check if owned
					if (klip.getOwnerUid().equals(loggedInUserId)) {
						isOwnReklip = true;
					}
				}
			}

			// Same age and view-count text as the preview row, two localized strings joined by a
			// space.
			setAgeAndViewCount(new StringBuilder()
					.append(I18NUtils.buildKlipAgeString(baseKlipActivity, klip.getAge()))
					.append(" ")
					.append(I18NUtils.buildKlipViewsCountString(baseKlipActivity, klip.getViews())).toString());
		}

		public BasicUser getReklipper() {
			return reklipper;
		}

		public void setReklipper(BasicUser reklipper) {
			this.reklipper = reklipper;
		}

		public String getReklipComment() {
			return reklipComment;
		}

		public void setReklipComment(String reklipComment) {
			this.reklipComment = reklipComment;
		}

		public boolean isOwnReklip() {
			return isOwnReklip;
		}

		public void setOwnReklip(boolean isOwnReklip) {
			this.isOwnReklip = isOwnReklip;
		}

		public String getReklipId() {
			return reklipId;
		}

		public void setReklipId(String reklipId) {
			this.reklipId = reklipId;
		}

		public String getAgeAndViewCount() {
			return ageAndViewCount;
		}

		public void setAgeAndViewCount(String ageAndViewCount) {
			this.ageAndViewCount = ageAndViewCount;
		}

		public boolean isPortrait() {
			return portrait;
		}

		public Spannable getCachedSpannable() {
			return cachedSpannable;
		}

		public void setCachedSpannable(Spannable cachedSpannable) {
			this.cachedSpannable = cachedSpannable;
		}

	}

}
