/*
 * Binds conversations to rows showing the sender name, an unread marker, the last message text, a
 * lowercased age and the sender photo. Each row's child views, photo task, bitmap and bound
 * conversation live in a private ViewMetadata stored as the row's tag. getView fills in the text
 * fields and then calls reloadView, which shows a shared placeholder and starts the photo load.
 * releaseView cancels that load and releases the held bitmap, and clicking a row opens messaging
 * for the bound sender's id.
 */
package com.solbera.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.cache.AsyncBitmapLoader;
import com.solbera.cache.BitmapAvalabilityCallback;
import com.solbera.cache.BitmapLoader;
import com.solbera.cache.CancellableTask;
import com.solbera.controller.KlipController;
import com.solbera.model.domain.Conversation;
import com.solbera.utils.AgeUtil;
import com.solbera.view.utils.I18NUtils;

import java.util.List;

public class ConversationsListAdapter extends ArrayAdapter<Conversation> {
	
	private BitmapLoader bitmapLoader;
	/**
	 * Opens the messaging screen when a row is clicked.
	 */
	private KlipController klipController;
	private Drawable userPlaceholder;
	
	public ConversationsListAdapter(Context context, List<Conversation> objects, BitmapLoader bitmapLoader, KlipController klipController) {
		super(context, 0, objects);
		
		this.bitmapLoader = bitmapLoader;
		this.klipController = klipController;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewMetadata viewMetadata;
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.conversation_row, parent, false);

			// The listener is set once per inflated row and reads the conversation from the tag at
			// click time, so a reused row opens the right user.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ViewMetadata meta = (ViewMetadata) v.getTag();
					if (meta != null && meta.conversation != null && meta.conversation.getBasicUser() != null) {
						String uid = meta.conversation.getBasicUser().getUserId();
						if (uid != null) {
							klipController.launchMessagingActivity(uid);
						}
					}
				}
			});
			viewMetadata = new ViewMetadata();
			view.setTag(viewMetadata);
			viewMetadata.senderImageView = (ImageView) view.findViewById(R.id.senderImage);
			viewMetadata.senderNameView = (TextView) view.findViewById(R.id.senderName);
			viewMetadata.unreadMarkerView = view.findViewById(R.id.unreadMarker);
			viewMetadata.messageView = (TextView) view.findViewById(R.id.message);
			viewMetadata.elapsedTimeView = (TextView) view.findViewById(R.id.elapsedTime);
		} else {
			viewMetadata = (ViewMetadata)view.getTag();
		}
		
		Conversation conversation = getItem(position);
		viewMetadata.conversation = conversation;
		// The conversation needs a basic user and a last message; if either is null, the chained
		// calls here and below throw.
		viewMetadata.senderNameView.setText(conversation.getBasicUser().getHandleOrName());
		// INVISIBLE, unlike GONE, keeps the marker's space in the row.
		viewMetadata.unreadMarkerView.setVisibility(conversation.getUnreadCount() > 0 ? View.VISIBLE : View.INVISIBLE);
		String messageText = conversation.getLastMessage().getText();
		// A null or empty message hides the message line entirely.
		if (messageText != null && messageText.length() > 0) {
			viewMetadata.messageView.setText(messageText);
			viewMetadata.messageView.setVisibility(View.VISIBLE);
		} else {
			viewMetadata.messageView.setVisibility(View.GONE);
		}
        // Age is derived from the conversation timestamp and shown as a lowercased long-form
        // string.
        viewMetadata.elapsedTimeView.setText(I18NUtils.buildAgeStringLong(getContext(), AgeUtil.computeAge(conversation.getTimestamp())).toLowerCase());
		
		reloadView(view);
		
		return view;
	}
	
	/**
	 * Shows the placeholder first, then asks bitmapLoader for the sender photo; the context must
	 * be an Activity for the cast. isStillNeeded returns true unconditionally, and bitmapAvailable
	 * stores the bitmap so releaseView can release it.
	 */
	public void reloadView(View view) {
		ViewMetadata viewMetadata = (ViewMetadata)view.getTag();
		if (viewMetadata != null) {
			viewMetadata.senderImageView.setImageDrawable(getPlaceholder());
			viewMetadata.imageLoaderTask = bitmapLoader.loadUserPhoto(viewMetadata.conversation.getBasicUser(), (Activity)getContext(), new BitmapAvalabilityCallback() {

				@Override
				public boolean isStillNeeded() {
					return true;
				}

				@Override
				public void bitmapNotYetAvailable() {
					// no-op					
				}
				@Override
				public void bitmapNotAvailable() {

                }

				@Override
				public void bitmapAvailable(Bitmap bitmap) {
					viewMetadata.senderProfileBitmap = bitmap;
					viewMetadata.senderImageView.setImageBitmap(bitmap);					
				}
			});
		}
	}
	
	/**
	 * Cancels the pending photo load, releases the held bitmap and clears the image; a row with no
	 * metadata tag is skipped.
	 */
	public void releaseView(View view) {
		ViewMetadata viewMetadata = (ViewMetadata) view.getTag();
		if (viewMetadata != null) {
			if (viewMetadata.imageLoaderTask != null) {
				viewMetadata.imageLoaderTask.cancel(true);
				viewMetadata.imageLoaderTask = null;
			}
			
			if (viewMetadata.senderProfileBitmap != null) {
				AsyncBitmapLoader.releaseBitmap(viewMetadata.senderProfileBitmap);
				viewMetadata.senderProfileBitmap = null;
			}
            viewMetadata.senderImageView.setImageDrawable(null);
		}
	}
	
	/**
	 * Per-row holder kept in the view tag, which spares findViewById calls on reuse and carries
	 * the load state that releaseView cleans up.
	 */
	private class ViewMetadata {
		ImageView senderImageView;
		TextView senderNameView;
		public View unreadMarkerView;
		public TextView messageView;
		public TextView elapsedTimeView;
		
		CancellableTask imageLoaderTask;
		Bitmap senderProfileBitmap;
		Conversation conversation;
	}

    /**
     * Built once from the loader's placeholder bitmap and shared by all rows.
     */
    private Drawable getPlaceholder() {
        if (userPlaceholder == null) {
            userPlaceholder = new BitmapDrawable(getContext().getResources(), bitmapLoader.getPlaceholderBitmap(getContext(), R.drawable.avatar_empty_128));
        }

        return userPlaceholder;
    }
	
}
