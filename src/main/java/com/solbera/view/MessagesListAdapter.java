/*
 * Binds chat messages to list rows, picking one of four row layouts by sender and by whether the
 * message carries a klip. getView recycles or inflates a row, caches its subviews in a
 * ViewMetadata tag, then fills in the text, date, status icon and, for klips, either a placeholder
 * or a thumbnail loaded asynchronously. While a message is unread or its klip unprocessed, a
 * status listener on the message posts row updates through the activity's handler. The row's tag
 * remembers that listener so it can be removed when the row is rebound, reloaded or scrapped.
 */
package com.solbera.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.cache.AsyncBitmapLoader;
import com.solbera.cache.BitmapAvalabilityCallback;
import com.solbera.cache.BitmapLoader;
import com.solbera.cache.CancellableTask;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Message;
import com.solbera.utils.HashtagUtils;
import com.solbera.view.activities.MessagingActivity;
import com.solbera.view.utils.DisplayUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesListAdapter extends ArrayAdapter<Message> implements
		AbsListView.RecyclerListener {
	private static final DateFormat TODAY_DATE_FORMAT = new SimpleDateFormat(
			"'Today,' hh:mm a");
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"MMM dd, yyyy, hh:mm a");
	private static Logger logger = LoggerFactory
			.getLogger(MessagesListAdapter.class);

	/**
	 * Tracked apart from getCount; it changes only through the constructor, setTotalCount and
	 * clear, which resets it to zero.
	 */
	private int totalCount;

	private BitmapLoader bitmapLoader;

	private MessagingActivity messagingActivity;

	public MessagesListAdapter(MessagingActivity mosaicActivity,
			int totalCount, BitmapLoader bitmapLoader) {
		// The resource id -1 is never used for inflation, because getView is overridden and
		// inflates its own layouts.
		super(mosaicActivity, -1);
		this.messagingActivity = mosaicActivity;
		this.totalCount = totalCount;
		this.bitmapLoader = bitmapLoader;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int newCount) {
		totalCount = newCount;
	}

	@Override
	public void clear() {
		// Clear all Listeners
		for (int i = 0; i < this.getCount(); i++) {
			Message message = this.getItem(i);
			message.clearAllStatusListeners();
		}

		super.clear();
		totalCount = 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Message model = getItem(position);
		ViewMetadata metadata = null;

		if (convertView != null) {
			// The recycled row's listener belongs to the message it showed before; it is detached
			// first so the old message can no longer update a row that is about to show another
			// one.
			detachStatusListener((ViewMetadata) convertView.getTag());
		}
		if (convertView == null || !isViewReusable(convertView, model)) {
			// create a new view
			LayoutInflater inflater = ((Activity) getContext())
					.getLayoutInflater();
			int layout;
			if (model.isSentByMe()) {
				if (model.getKlip() != null) {
					layout = R.layout.message_klip_right_row;
				} else {
					layout = R.layout.message_text_right_row;
				}
			} else {
				if (model.getKlip() != null) {
					layout = R.layout.message_klip_left_row;
				} else {
					layout = R.layout.message_text_left_row;
				}
			}

			// Passing parent with attachToRoot false applies the parent's layout params while
			// leaving attachment to the list.
			convertView = inflater.inflate(layout, parent, false);

			// Cache the metadata
			metadata = new ViewMetadata();
			metadata
					.setKlipImageView((ImageView) convertView
							.findViewById(R.id.messageKlip));
			metadata.setKlipPlay((ImageView) convertView
					.findViewById(R.id.klipPlay));
			metadata.setKlipProcessingThrobber(convertView
					.findViewById(R.id.klipProcessingThrobber));
			metadata
					.setMessageDateTextView((TextView) convertView
							.findViewById(R.id.messageDate));
			metadata.setMessageRightTextView((TextView) convertView
					.findViewById(R.id.messageTextRight));
			metadata.setMessageLeftTextView((TextView) convertView
					.findViewById(R.id.messageTextLeft));
			metadata
					.setMessageStatusView((ImageView) convertView
							.findViewById(R.id.messageStatus));
			convertView.setTag(metadata);
		} else {
			metadata = (ViewMetadata) convertView.getTag();
		}
		// Cancels any pending task, releases the previous thumbnail and blanks the klip image
		// before the new message is bound.
		releaseView(convertView);

		// Must precede the refresh: refreshDate skips rows with no bound message, and the
		// thumbnail callback compares against this field.
		metadata.setMessage(model);

		refreshMessageRow(convertView, model);

		return convertView;

	}

	/**
	 * Safe to call repeatedly, because each released field is set to null and a second call finds
	 * nothing left to release.
	 */
	public void releaseView(View view) {
		MessagesListAdapter.ViewMetadata metadata = (MessagesListAdapter.ViewMetadata) view
				.getTag();
		if (metadata != null) {
			if (metadata.getTask() != null) {
				metadata.getTask().cancel(true);
				metadata.setTask(null);
			}
			if (metadata.getBitmap() != null) {
				AsyncBitmapLoader.releaseBitmap(metadata.getBitmap());
				metadata.setBitmap(null);
			}
			if (metadata.getKlipImageView() != null) {
				metadata.getKlipImageView().setImageBitmap(null);

			}
		}
	}

	public void reloadView(View view) {
		MessagesListAdapter.ViewMetadata metadata = (MessagesListAdapter.ViewMetadata) view
				.getTag();
		if (metadata != null) {
			// The refresh below may register a new listener, so the old one is removed first to
			// avoid two listeners on one row.
			detachStatusListener(metadata);
			this.refreshMessageRow(view, metadata.getMessage());
		}
	}

	private boolean isViewReusable(View convertView, Message model) {
		final ViewMetadata metadata = (ViewMetadata) convertView.getTag();
		boolean reusable = true;

		// A message that already has status listeners always gets a freshly inflated row.
		if (model.hasStatusListeners()) {
			reusable = false;
		} else {
			if (model.isSentByMe()) {
				// Sent message
				if (model.getKlip() != null) {
					// For example, a sent klip message offered a text row, whose klipImageView is
					// null, is not reusable.
					if (metadata.getKlipImageView() == null) {
						reusable = false;
					}
				} else {
					if (metadata.getMessageRightTextView() == null) {
						reusable = false;
					}
				}
			} else {
				// Received message
				if (model.getKlip() != null) {
					if (metadata.getKlipImageView() == null) {
						reusable = false;
					}
				} else {
					if (metadata.getMessageLeftTextView() == null) {
						reusable = false;
					}
				}
			}
		}
		return reusable;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the four layouts; getItemViewType must return values from 0 to 3, and the list
		// recycles rows only between items of the same type.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		Message model = getItem(position);

		if (model.isSentByMe()) {
			if (model.getKlip() != null) {
				// 0 is sent klip, 1 sent text, 2 received klip, 3 received text.
				return 0;
			} else {
				return 1;
			}
		} else {
			if (model.getKlip() != null) {
				return 2;
			} else {
				return 3;
			}
		}
	}

	private void refreshMessageRow(View convertView, final Message model) {
		// Regular Text components
		if (model.getKlip() != null) {
			refreshKlipMessageRow(convertView, model);
		} else {
			refreshTextMessageRow(convertView, model);
		}
	}

	private void refreshTextMessageRow(View convertView, final Message model) {
		ViewMetadata metadata = (ViewMetadata) convertView.getTag();
		final TextView messageText;
		if (model.isSentByMe()) {
			// Sent messages use the right-side text view and received ones the left; null text is
			// shown as an empty string, and text is trimmed.
			messageText = metadata.getMessageRightTextView();
		} else {
			messageText = metadata.getMessageLeftTextView();
		}

		messageText.setText(model.getText() != null ? model.getText().trim()
				: "");
		HashtagUtils.addApplicationLinks(messageText, model.getMentionedUsers());

		// If not yet read, watch for status changes
		// and update text/status when it changes
		if (model.getStatus() != Message.Status.READ) {
			final Message.StatusListener statusListener = new Message.StatusListener() {

				@Override
				public void onStatusChange(final Message msg) {
					// The update is posted to the activity's handler, so the view changes run on
					// that handler's thread.
					messagingActivity.getHandler().post(new Runnable() {

						@Override
						public void run() {
							try {
								messageText.setText(msg.getText() != null ? msg
										.getText().trim() : "");
								HashtagUtils.addApplicationLinks(messageText, msg
										.getMentionedUsers());
								setStatusIndicator(convertView, msg);
							} catch (Exception e) {
								logger.warn(e.getMessage(), e);
							}
						}

					});
				}

			};
			model.addStatusListener(statusListener);
			// Stored so that detachStatusListener can remove it when the row is rebound or
			// scrapped.
			metadata.setStatusListener(statusListener);
		}
		refreshDate(convertView, model);
		setStatusIndicator(convertView, model);
	}

	private void refreshKlipMessageRow(View convertView,
			final Message message) {
		if (message.getKlip().isProcessed()) {
			refreshProcessedKlip(convertView, message);
		} else {
			final View view = convertView;
			// Observe state change and update UI
			final Message.StatusListener statusListener = new Message.StatusListener() {

				@Override
				public void onStatusChange(final Message msg) {
					// Captured here because inside the Runnable, this refers to the Runnable and
					// not to the listener.
					final Message.StatusListener listener = this;

					messagingActivity.getHandler().post(new Runnable() {

						@Override
						public void run() {
							try {
								setStatusIndicator(view, msg);

								if (msg.getKlip().isProcessed()) {

									refreshProcessedKlip(view, msg);
									// The listener removes itself once the klip is processed,
									// since nothing further changes for that row.
									msg.removeStatusListener(listener);

								} else {

									refreshNotProcessedKlip(view, msg);
								}
							} catch (Exception e) {
								logger.warn(e.getMessage(), e);
							}
						}

					});
				}
			};

			message.addStatusListener(statusListener);
			((ViewMetadata) convertView.getTag())
					.setStatusListener(statusListener);

			refreshNotProcessedKlip(convertView, message);
		}
		// Runs on both paths, so the status icon reflects the current status right away.
		setStatusIndicator(convertView, message);
	}

	private void refreshProcessedKlip(final View convertView,
			final Message message) {
		final ViewMetadata metadata = (ViewMetadata) convertView.getTag();

		// Any earlier thumbnail or task is released before the new load starts.
		releaseView(convertView);

		metadata.getKlipImageView().setVisibility(View.VISIBLE);
		metadata.getKlipPlay().setVisibility(View.VISIBLE);
		// Sets the preview size before the thumbnail arrives, so the row's size does not change
		// when it loads.
		adjustKlipPreviewSize(metadata.getKlipImageView(), message.getKlip()
				.isPortrait());
		refreshDate(convertView, message);

		// Load bitmap
		bitmapLoader.loadKlipThumbnail(message.getKlip(), messagingActivity,
				new BitmapAvalabilityCallback() {

					@Override
					public void bitmapNotAvailable() {
					}

					@Override
					public void bitmapNotYetAvailable() {
					}

					@Override
					public void bitmapAvailable(Bitmap thumbnail) {

						// The row may have been rebound to another message meanwhile.
						if (metadata.getMessage() != message) {
							if (thumbnail != null) {
								AsyncBitmapLoader.releaseBitmap(thumbnail);
							}
							return;
						}

						// Releases whatever bitmap the row holds before it takes ownership of the
						// new one.
						releaseView(convertView);

						metadata.setBitmap(thumbnail);

						metadata.getKlipImageView().setImageBitmap(thumbnail);

						// Play button listener
						View.OnClickListener listener = new View.OnClickListener() {

							@Override
							public void onClick(final View source) {
								messagingActivity
										.getKlipController()
										.launchKlipPlayerActivity(
												messagingActivity,
												message.getKlip().getKlipId());
							}

						};

						metadata.getKlipImageView()
								.setOnClickListener(listener);
						// The image and the play icon share one listener, which opens the player
						// for this klip's id.
						metadata.getKlipPlay().setOnClickListener(listener);

						// Remove spinner
						metadata.getKlipProcessingThrobber().setVisibility(
								View.GONE);
					}

					@Override
					public boolean isStillNeeded() {
						// Returns true unconditionally; a stale result is dealt with in
						// bitmapAvailable instead.
						return true;
					}

				});

	}

	private void adjustKlipPreviewSize(ImageView klipImageView,
			boolean portrait) {
		int displayWidth = DisplayUtils
				.getFallbackDisplayWidth(getContext());
		ViewGroup.LayoutParams layoutParams = klipImageView.getLayoutParams();
		// Sizes are in pixels at a 3:4 ratio; for example, a 720-wide display gives a portrait
		// preview of 225x300 and a landscape one of 300x225, while unlisted widths keep the
		// layout's own size.
		switch (displayWidth) {
		case (540):
		case (480):
			if (portrait) {
				layoutParams.width = 150;
				layoutParams.height = 200;
			} else {
				layoutParams.width = 200;
				layoutParams.height = 150;
			}

			break;
		case (720):
		case (768):
			if (portrait) {
				layoutParams.width = 225;
				layoutParams.height = 300;
			} else {
				layoutParams.width = 300;
				layoutParams.height = 225;
			}

			break;
		case (800):
			if (portrait) {
				layoutParams.width = 375;
				layoutParams.height = 500;
			} else {
				layoutParams.width = 500;
				layoutParams.height = 375;
			}
			break;
		default:
			// No-op
		}

		// Reapplied even in the default case, where the params are unchanged.
		klipImageView.setLayoutParams(layoutParams);
	}

	private void refreshNotProcessedKlip(final View convertView,
			final Message message) {
		ViewMetadata metadata = (ViewMetadata) convertView.getTag();
		if (metadata != null) {
			if (message.isSentByMe()) {
				// Only the sender has a local thumbnail path; received klips keep whatever image
				// the row already shows.
				Drawable d = Drawable.createFromPath(message
						.getKlipThumbnailPath());
				metadata.getKlipImageView().setImageDrawable(d);
			}
			adjustKlipPreviewSize(metadata.getKlipImageView(), message
					.getKlip().isPortrait());
			metadata.getKlipImageView().setVisibility(View.VISIBLE);
			// The spinner stays visible while the klip is processing; on ERROR both the spinner
			// and the play icon are hidden.
			metadata.getKlipProcessingThrobber().setVisibility(View.VISIBLE);
			if (message.getStatus() == Message.Status.ERROR) {
				metadata.getKlipPlay().setVisibility(View.GONE);
				metadata.getKlipProcessingThrobber().setVisibility(View.GONE);
			}
			refreshDate(convertView, message);
		}
	}

	private void setStatusIndicator(final View convertView,
			final Message message) {
		final Message.Status status = message.getStatus();

		if (convertView != null) {
			final ViewMetadata metadata = (ViewMetadata) convertView.getTag();
			ImageView image = metadata.getMessageStatusView();

			if (image != null) {
				// Each non-error branch clears the click listener, so a recycled row never keeps
				// the retry handler of an earlier message.
				if (status == Message.Status.PENDING || status == Message.Status.SENT) {
					image.setImageResource(R.drawable.chat_dots_icon);
					image.setVisibility(View.VISIBLE);
					image.setOnClickListener(null);
				} else if (status == Message.Status.PROCESSED) {
					image.setImageResource(R.drawable.chat_single_checkmark);
					image.setVisibility(View.VISIBLE);
					image.setOnClickListener(null);
				} else if (status == Message.Status.READ) {
					image.setImageResource(R.drawable.chat_double_checkmark);
					image.setVisibility(View.VISIBLE);
					image.setOnClickListener(null);
				} else if (status == Message.Status.ERROR) {
					image.setImageResource(R.drawable.chat_reload);
					image.setVisibility(View.VISIBLE);
					// The retry handler refreshes the icon and the date whatever Boolean the retry
					// returns.
					image.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View image) {
							messagingActivity.getKlipController()
									.retrySendMessage(
											message,
											new AsyncOperationCompletedHandlerableObserver<Boolean>() {

												@Override
												public Handler getHandler() {
													return messagingActivity
															.getHandler();
												}

												@Override
												public void onAsyncOperationCompleted(
														Boolean result) {
													messagingActivity
															.getHandler()
															.post(new Runnable() {

																@Override
																public void run() {
																	setStatusIndicator(
																			convertView,
																			message);
																	refreshDate(
																			convertView,
																			message);
																}

															});
												}
											});
						}
					});
				} else {
					// INVISIBLE keeps the icon's space, so the row's layout does not shift for
					// other statuses.
					image.setVisibility(View.INVISIBLE);
					image.setOnClickListener(null);
				}
			}
		}
	}

	private void refreshDate(View convertView, Message message) {
		ViewMetadata metadata = (ViewMetadata) convertView.getTag();
		// Skips rows with no bound message or no date view.
		if (message != null && metadata.getMessage() != null
				&& metadata.getMessageDateTextView() != null) {
			Date now = message.getDate();

			metadata
					.getMessageDateTextView()
					.setText(
							message.isSentToday() ? TODAY_DATE_FORMAT
									.format(now) : DATE_FORMAT.format(now));
		}

	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// Releases the row's bitmap, detaches its listener and clears its message, so late
		// callbacks find a mismatch and drop their results.
		releaseView(view);
		ViewMetadata metadata = (ViewMetadata) view.getTag();
		if (metadata != null) {
			detachStatusListener(metadata);
			metadata.setMessage(null);
		}
	}

	private void detachStatusListener(ViewMetadata metadata) {
		if (metadata == null) {
			return;
		}
		// The listener field is cleared even when there is no message to remove it from.
		if (metadata.getMessage() != null
				&& metadata.getStatusListener() != null) {
			metadata.getMessage().removeStatusListener(
					metadata.getStatusListener());
		}
		metadata.setStatusListener(null);
	}

	/**
	 * Structure used to store cached values for a view.
	 */
	private class ViewMetadata {
		private ImageView klipImageView;
		/**
		 * Owned by the row and returned through AsyncBitmapLoader.releaseBitmap when the row is
		 * released.
		 */
		private Bitmap bitmap;
		/**
		 * Only cancelled and cleared in releaseView.
		 */
		private CancellableTask task;
		/**
		 * The message the row currently shows; it is null after the row moves to the scrap heap.
		 */
		private Message message;
		private ImageView klipPlay;
		private View klipProcessingThrobber;
		private TextView messageDateTextView;
		private TextView messageRightTextView;
		private TextView messageLeftTextView;
		private ImageView messageStatusView;
		/**
		 * The listener this row registered on its message; it is kept so that the listener can be
		 * removed later.
		 */
		private Message.StatusListener statusListener;

		public ImageView getKlipImageView() {
			return klipImageView;
		}

		public void setKlipImageView(ImageView klipImageView) {
			this.klipImageView = klipImageView;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public CancellableTask getTask() {
			return task;
		}

		public void setTask(CancellableTask task) {
			this.task = task;
		}

		public Message getMessage() {
			return message;
		}

		public void setMessage(Message model) {
			this.message = model;
		}

		public ImageView getKlipPlay() {
			return klipPlay;
		}

		public void setKlipPlay(ImageView klipPlay) {
			this.klipPlay = klipPlay;
		}

		public View getKlipProcessingThrobber() {
			return klipProcessingThrobber;
		}

		public void setKlipProcessingThrobber(View klipProcessingThrobber) {
			this.klipProcessingThrobber = klipProcessingThrobber;
		}

		public TextView getMessageDateTextView() {
			return messageDateTextView;
		}

		public void setMessageDateTextView(TextView messageDateTextView) {
			this.messageDateTextView = messageDateTextView;
		}

		public TextView getMessageRightTextView() {
			return messageRightTextView;
		}

		public void setMessageRightTextView(TextView messageRightTextView) {
			this.messageRightTextView = messageRightTextView;
		}

		public TextView getMessageLeftTextView() {
			return messageLeftTextView;
		}

		public void setMessageLeftTextView(TextView messageLeftTextView) {
			this.messageLeftTextView = messageLeftTextView;
		}

		public ImageView getMessageStatusView() {
			return messageStatusView;
		}

		public void setMessageStatusView(ImageView messageStatusView) {
			this.messageStatusView = messageStatusView;
		}

		public Message.StatusListener getStatusListener() {
			return statusListener;
		}

		public void setStatusListener(Message.StatusListener statusListener) {
			this.statusListener = statusListener;
		}
	}

}
