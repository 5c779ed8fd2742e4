/*
 * Splits one klip-detail row stream between two inner adapters. Comment, no-comments, parent,
 * location-age and reklip rows go to the comments adapter. Preview and reply-klip rows go to the
 * player adapter. A preview row also passes its klip's comment total, id and klip to the comments
 * adapter. getKlipViewListAdapter merges both back into one flat adapter for single-pane lists.
 * Playback, the media player and the bitmap loader all go to the inner adapters.
 */
package com.solbera.view;

import android.content.Context;

import com.solbera.cache.BitmapLoader;
import com.solbera.controller.KlipController;
import com.solbera.model.service.UserSessionService;
import com.solbera.view.controller.KlipViewControllerFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KlipViewListTwoPaneAdapter extends KlipViewListAdapter {

	private KlipViewListAdapter playerAdapter;
	private KlipViewListAdapter commentsAdapter;
	/**
	 * The last preview row added or inserted. getCommentsFirstPosition dereferences it, so a
	 * preview row must arrive before that method is called.
	 */
	private PreviewRowModel previewRowModel;

	private static Logger logger = LoggerFactory.getLogger(KlipViewListTwoPaneAdapter.class);
	
	
	public KlipViewListTwoPaneAdapter(Context context,
			KlipController klipController, int textViewResourceId,
			List<Object> objects, String source,
			KlipViewControllerFactory klipViewControllerFactory,
			UserSessionService userSessionService) {
		
		super(context, klipController, textViewResourceId, objects, source,
				klipViewControllerFactory, userSessionService);
		
		// Both inner adapters start empty and share this adapter's controller, factory, source and
		// session service. They differ only in UI type.
		playerAdapter = new KlipViewListAdapter(context, klipController, textViewResourceId, new ArrayList<Object>(), source, klipViewControllerFactory, userSessionService);
		playerAdapter.setUiType(UI_TYPE_PLAYER);
		commentsAdapter = new KlipViewListAdapter(context, klipController, textViewResourceId, new ArrayList<Object>(), source, klipViewControllerFactory, userSessionService);
		commentsAdapter.setUiType(UI_TYPE_COMMENTS);
	}



	@Override
	public void refreshTitles(ReklipRowModel reklipRowModel) {

		if (commentsAdapter != null) {
			commentsAdapter.refreshTitles(reklipRowModel);
		}
	}


	@Override
	public void add(Object rowModel) {

		// avoid crashes
		if (rowModel == null) {
			// The exception is created only so the log holds a stack trace of the caller. The null
			// row is then dropped.
			logger.warn("Trying to add a null row model", new Exception("Trying to add a null row model"));
			return;
		}

		// A new parent row clears the orphaned reply rows in both this adapter and the player
		// adapter before it is routed.
		if (rowModel instanceof ParentKlipRowModel) {
			playerAdapter.orphanedReplyKlipRowModels.clear();
			orphanedReplyKlipRowModels.clear();
		}


		if ((rowModel instanceof CommentRowModel) ||
				(rowModel instanceof NoCommentsRowModel) ||
				(rowModel instanceof ParentKlipRowModel) ||
				(rowModel instanceof LocationAgeRowModel) ||
				(rowModel instanceof ReklipRowModel))
		{
			commentsAdapter.add(rowModel);
		}
		else if (rowModel instanceof ReplyKlipRowModel) {
			// Reply rows go through the normal add path here, while insert sends them through
			// addKlipReplyRowModel.
			playerAdapter.add(rowModel);
		}
		else if (rowModel != null && rowModel instanceof PreviewRowModel) {
			// Row models of any type not listed are silently ignored by add.
			previewRowModel = (PreviewRowModel) rowModel;
			playerAdapter.add(previewRowModel);
			commentsAdapter.setTotalCommentsCount(previewRowModel.getKlip().getComments().getTotalCount());
			commentsAdapter.setDetailKlipId(previewRowModel.getKlipId());
			commentsAdapter.setCurrentKlip(previewRowModel.getKlip());

		}
	}

	protected void addKlipReplyRowModel(ReplyKlipRowModel replyKlipRowModel) {
		playerAdapter.addKlipReplyRowModel(replyKlipRowModel);
	}

	protected void removeKlipReplyRowModel(ReplyKlipRowModel replyKlipRowModel) {
		playerAdapter.removeKlipReplyRowModel(replyKlipRowModel);
	}

	@Override
	public void insert(Object rowModel, int index) {

		if (rowModel != null) {
			if ((rowModel instanceof CommentRowModel) ||
					(rowModel instanceof NoCommentsRowModel) ||
					(rowModel instanceof ParentKlipRowModel) ||
					(rowModel instanceof LocationAgeRowModel) ||
					(rowModel instanceof ReklipRowModel))
			{
				commentsAdapter.insert(rowModel, index);
			}
			else if (rowModel instanceof ReplyKlipRowModel) {
				// The index is ignored for reply rows; they go to the player adapter's reply list.
				playerAdapter.addKlipReplyRowModel((ReplyKlipRowModel) rowModel);
			}
			else if (rowModel instanceof PreviewRowModel) {
				previewRowModel = (PreviewRowModel) rowModel;
				playerAdapter.insert(previewRowModel, index);
				commentsAdapter.setTotalCommentsCount(previewRowModel.getKlip().getComments().getTotalCount());
				commentsAdapter.setDetailKlipId(previewRowModel.getKlipId());
				commentsAdapter.setCurrentKlip(previewRowModel.getKlip());

			}
		}
	}

	public void remove(Object rowModel) {
		if (rowModel != null) {
			if ((rowModel instanceof CommentRowModel) ||
					(rowModel instanceof NoCommentsRowModel) ||
					(rowModel instanceof ParentKlipRowModel) ||
					(rowModel instanceof LocationAgeRowModel) ||
					(rowModel instanceof ReklipRowModel))
			{
				commentsAdapter.remove(rowModel);
			}
			else if (rowModel instanceof ReplyKlipRowModel) {
				playerAdapter.removeKlipReplyRowModel((ReplyKlipRowModel)rowModel);
			}
			else if (rowModel instanceof PreviewRowModel) {
				// Only the player adapter's copy is removed.
				playerAdapter.remove(rowModel);
			}
			else {
				// Only rows of types neither inner adapter handles reach this adapter's own list.
				super.remove(rowModel);
			}
		}
	}


	@Override
	public int getCommentsFirstPosition() {
		// Returns 1 when the preview has a non-blank parent klip id, else 0. For example, "  "
		// trims to empty and gives 0, because the parent row then sits at the top of the comments.
		return previewRowModel.getParentKlipId() != null && previewRowModel.getParentKlipId().trim().length() > 0 ? 1 : 0;
	}


	public KlipViewListAdapter getPlayerAdapter() {
		return playerAdapter;
	}

	@Override
	public void stopVideoPlayback() {
		playerAdapter.stopVideoPlayback();
	}


	@Override
	public void pauseVideoPlayback() {
		playerAdapter.pauseVideoPlayback();
	}


	public KlipViewListAdapter getCommentsAdapter() {
		return commentsAdapter;
	}

	@Override
	public boolean areCommentsLoaded() {
		// A missing comments adapter counts as comments not loaded.
		return commentsAdapter != null ? commentsAdapter.areCommentsLoaded() : false;
	}


	@Override
	public void createNewCommentRow(int newCommentPosition,
			CommentRowModel commentRowModel) {
		commentsAdapter.createNewCommentRow(newCommentPosition, commentRowModel);
	}


	@Override
	public KlipViewListAdapter getKlipViewListAdapter() {
		// Builds a new adapter on every call. The resource id is 0 and it shares this adapter's
		// bitmap loader.
		KlipViewListAdapter klipViewListAdapter = new KlipViewListAdapter(getContext(), klipController, 0, new ArrayList<Object>(), source, klipViewControllerFactory, userSessionService);
		klipViewListAdapter.setBitmapLoader(getBitmapLoader());


		int firstCommentsRowToBeAdded = 0;

		// Header rows come first. Example: the comments rows are [Parent, Reklip, Comment A,
		// Comment B]. The first two are taken here, the player rows and replies follow, and the
		// comments loop then resumes at index 2 with A and B.
		if (!commentsAdapter.isEmpty() && commentsAdapter.getItem(0) != null && (
				commentsAdapter.getItem(0) instanceof ParentKlipRowModel ||
				commentsAdapter.getItem(0) instanceof ReklipRowModel)) {

			klipViewListAdapter.add(commentsAdapter.getItem(0));
			firstCommentsRowToBeAdded++;
		}


		// A reklip in the second slot is only taken as a header when the first slot was already
		// taken.
		if (firstCommentsRowToBeAdded == 1 && commentsAdapter.getCount() > 1 && commentsAdapter.getItem(1) != null && commentsAdapter.getItem(1) instanceof ReklipRowModel) {

			klipViewListAdapter.add(commentsAdapter.getItem(1));
			firstCommentsRowToBeAdded++;
		}


		for (int i = 0; i < playerAdapter.getCount(); i++) {
			klipViewListAdapter.add(playerAdapter.getItem(i));
		}

		if (!playerAdapter.getReplyKlipRowModels().isEmpty()) {

			for (ReplyKlipRowModel replyKlipRowModel : playerAdapter.getReplyKlipRowModels()) {
				klipViewListAdapter.add(replyKlipRowModel);

			}

			// Reply rows are moved, not copied: after this, a second call gets none of them.
			playerAdapter.clearReplyKlipRowModels();
		}




		if (!commentsAdapter.isEmpty()) {
			for (int i = firstCommentsRowToBeAdded; i < commentsAdapter.getCount(); i++) {
				klipViewListAdapter.add(commentsAdapter.getItem(i));
			}
		}

		return klipViewListAdapter;
	}


	@Override
	public KlipViewListTwoPaneAdapter getKlipViewListTwoPaneAdapter() {
		// Returns itself so callers holding the base adapter type can reach the two-pane API.
		return this;
	}


	@Override
	public KlipMediaPlayer getKlipMediaPlayer() {
		return playerAdapter.getKlipMediaPlayer();
	}


	public void setBitmapLoader(BitmapLoader bitmapLoader) {
		super.setBitmapLoader(bitmapLoader);

		// Reads the loader back through getBitmapLoader after super has stored it, so all three
		// adapters share one loader.
		commentsAdapter.setBitmapLoader(getBitmapLoader());
		playerAdapter.setBitmapLoader(getBitmapLoader());
	}

}
