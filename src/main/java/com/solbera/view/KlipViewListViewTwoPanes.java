/*
 * A LinearLayout that inflates a player pane and a comments list, then drives both from one
 * two-pane adapter. setAdapter registers an observer on the player adapter. On each change, every
 * player row is built into the player pane, with one cached view per view type. The comments
 * adapter is handed to the embedded list view. Clicks, view release and reload go to the comments
 * list, and both visible positions are always 0.
 */
package com.solbera.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.solbera.R;
import com.solbera.model.domain.Klip;

import java.util.HashMap;

public class KlipViewListViewTwoPanes extends LinearLayout implements KlipViewPresentation, KlipViewListAdapter.KlipViewAdapterObserver {

	private LinearLayout playerView;
	private KlipViewListView commentView;
	private KlipViewListTwoPaneAdapter twoPanesAdapter;
	/**
	 * Keyed by item view type, so rows sharing a type share one cached view.
	 */
	private HashMap<Integer, View> viewCache = new HashMap<Integer, View>();
	private AdapterObserver playerObserver;
	/**
	 * Kept so the next setAdapter unregisters from the adapter the observer was actually put on.
	 */
	private ListAdapter observedPlayerAdapter;



	public KlipViewListViewTwoPanes(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public KlipViewListViewTwoPanes(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public KlipViewListViewTwoPanes(Context context) {
		super(context);
		init(context);
	}


	private void init(Context context) {
		// Inflating with this as root attaches the layout to this view. Every constructor calls
		// init, so both panes exist before any other method runs.
		View inflatedView = LayoutInflater.from(context).inflate(R.layout.klip_view_two_pane_list, this);
		playerView = (LinearLayout)inflatedView.findViewById(R.id.klipViewPlayer);

		commentView = (KlipViewListView)inflatedView.findViewById(R.id.klipViewComments);
	}


	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		commentView.setOnItemClickListener(listener);
	}


	@Override
	public Rect getVideoPlayerGeometry(Klip klip, int mediaWidth, int mediaHeight) {
		Rect playerPaneRect = new Rect();

		playerPaneRect.top = playerView.getTop();
		playerPaneRect.left = playerView.getLeft();
		playerPaneRect.right = playerView.getRight();
		playerPaneRect.bottom = playerView.getBottom();

		// Uses the player pane's bounds within this layout. A square video is treated as portrait.
		return PlayerGeometry.getBestFitGeometry(mediaHeight >= mediaWidth ? PlayerGeometry.PORTRAIT : PlayerGeometry.LANDSCAPE, playerPaneRect);
	}

	@Override
	public int getFirstVisiblePosition() {
		return 0;
	}

	@Override
	public int getLastVisiblePosition() {
		return 0;
	}



	@Override
	public void setAdapter(ListAdapter adapter) {

		// Unregistering first stops the old player adapter from rebuilding this pane after a new
		// adapter is set.
		if (playerObserver != null && observedPlayerAdapter != null) {
			observedPlayerAdapter.unregisterDataSetObserver(playerObserver);
		}
		playerObserver = null;
		observedPlayerAdapter = null;

		if (adapter != null) {

			// The adapter must be a KlipViewListAdapter, and its two-pane adapter supplies both
			// panes.
			twoPanesAdapter = ((KlipViewListAdapter)adapter).getKlipViewListTwoPaneAdapter();


			// The pane and cache are emptied before the first build, so no views from the previous
			// adapter stay.
			clearPlayerViews();
			AdapterObserver observer = new AdapterObserver(this);

			twoPanesAdapter.getPlayerAdapter().registerDataSetObserver(observer);
			playerObserver = observer;
			observedPlayerAdapter = twoPanesAdapter.getPlayerAdapter();
			// The observer only reacts to later changes, so rows already present are built here
			// straight away.
			if (!twoPanesAdapter.getPlayerAdapter().isEmpty()) {
				observer.onChanged();
			}

			commentView.setAdapter(twoPanesAdapter.getCommentsAdapter());
		}


		else {
			twoPanesAdapter = null;
		}
	}

	private void clearPlayerViews() {

		if (playerView != null) {

			playerView.removeAllViews();
			viewCache.clear();
		}
	}


	@Override
	public Object getAdapter() {
		return (Object) twoPanesAdapter;
	}


	@Override
	public void onChanged() {


		// Only called through the observer, which is registered only while twoPanesAdapter is set.
		ListAdapter adapter = twoPanesAdapter.getPlayerAdapter();


		if (adapter != null && adapter.getCount() > 0) {



			for (int idx = 0; idx < adapter.getCount(); idx++) {

				View view = null;

				int viewType = adapter.getItemViewType(idx);

				// With two rows of one view type, the second getView gets the first row's view as
				// the reused view. If the same view comes back, nothing new is added and that view
				// shows the later row.
				if (viewCache.containsKey(viewType)) {
					view = viewCache.get(viewType);

				}

				View playerView = adapter.getView(idx, view, null);

				// A newly created view is appended to the pane and replaces the cache entry for
				// its type. An earlier view of that type stays in the pane.
				if (playerView != view) {
					this.playerView.addView(playerView);
					viewCache.put(viewType, playerView);
				}
			}


		}


	}

	protected class AdapterObserver extends DataSetObserver {

		/**
		 * Set to the enclosing two-pane view, which rebuilds the player pane on each change.
		 */
		private KlipViewListAdapter.KlipViewAdapterObserver observer;

		public AdapterObserver(KlipViewListAdapter.KlipViewAdapterObserver observer) {
			this.observer = observer;
		}

		@Override
		public void onChanged() {

			super.onChanged();

			if (observer != null) {
				observer.onChanged();
			}
		}


		@Override
		public void onInvalidated() {

			// Invalidation is not forwarded, so the player pane keeps its views.
			super.onInvalidated();

		}
	}


	@Override
	public void releaseViews() {
		commentView.releaseViews();
	}


	@Override
	public void reloadViews() {
		commentView.reloadViews();

	}
}
