package com.solbera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.solbera.R;

public class KlipPullToRefreshView<T extends View> extends PullToRefreshBase<T> {

	public interface OnPullToRefreshListener<T> {
		/**
		 * Instructs the caller to perform a "refresh" operation. This method is called
		 * when a "pull to refresh" operation comes to an end, as result of which, the view
		 * is in "refreshing" mode.
		 * Once this method is called, caller may consider the "refreshing" mode as activated
		 * and may perform the refresh operation at their discretion.
		 * @param refreshableView the view wrapped by the pull-to-refresh container
		 */
		public void onRefreshRequested(T refreshableView);
	}
	
	/**
	 * After the refresh request begins, the refresh header is set to be visible.
	 * A delayed task is posted which, once this timeout (in milliseconds) has elapsed,
	 * completes the refresh and hides the refresh header again.
	 * <p />
	 * The timeout can be setup through {@link #setTimeout(long)}
	 */
	private long timeout = 30000;

	/**
	 * With no external listener, the refresh completes at once, so the pull never stays in the
	 * refreshing state.
	 */
	private final OnRefreshListener defaultOnRefreshListener = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			// The header is shown before the listener runs, so the listener may call
			// notifyRefreshCompleted right away.
			if (externRefreshListener != null) {
				notifyRefreshStarted();
				externRefreshListener.onRefreshRequested(refreshableView);
			}
			else {
				//if there is no extern refresh listener available, pretend a refresh operation finished
				//immediately.
				notifyRefreshCompleted();				
			}								
		}
	};
    
	
	/**
	 * The view wrapped by this pull-to-refresh container
	 */
	private T refreshableView;
	
	private OnPullToRefreshListener<T> externRefreshListener;
	
	public KlipPullToRefreshView(Context context) {
		super(context);
		init(context);
	}

	public KlipPullToRefreshView(Context context, int mode) {
		super(context, mode);
		init(context);
	}
	
	public KlipPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Sets the timeout period of the timer (for details see {@link #timeout}).
	 * @param timeout the timeout of the timer used to clear the refresh state
	 */
	public void setTimeout(long timeout) {
		// The value is in milliseconds and applies to refreshes started after this call.
		this.timeout = timeout;
	}
	
	/**
	 * Sets a refresh listener, who will be in charge of performing refresh
	 * tasks once a refresh is requested through this view.
	 * 
	 * @param refreshListener the listener that will be notified once a "refresh"
	 * 	operation is requested 
	 */
	public void setRefreshListener(OnPullToRefreshListener<T> refreshListener) {
		this.externRefreshListener = refreshListener;
	}
	
	@Override
	protected T createRefreshableView(final Context context, AttributeSet attrs) {
		this.refreshableView = doCreateRefreshableView(context, attrs);
		return this.refreshableView;
	}

	protected T doCreateRefreshableView(final Context context, AttributeSet attrs){
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.KlipPullToRefreshView);		
		
		// Index 0 is the first attribute of the KlipPullToRefreshView styleable. MIN_VALUE marks
		// the attribute as absent, and in that case no refreshable view is created.
		int refreshableViewId = attributes.getResourceId(0, Integer.MIN_VALUE);
		attributes.recycle();
		return (refreshableViewId != Integer.MIN_VALUE) ? 
				(T) LayoutInflater.from(context).inflate(refreshableViewId, this, false) : null;
	}
	
	@Override
	protected boolean isReadyForPullDown() {
		// Pull-down starts only when the view is scrolled to the top; with no view, it never
		// starts.
		return (refreshableView != null) ? refreshableView.getScrollY() == 0 : false;
	}

	@Override
	protected boolean isReadyForPullUp() {
		// Pull-up is always disabled.
		return false;
	}

	public void notifyRefreshStarted() {
		// Only views implementing PullToRefreshable get the header and the timeout; for any other
		// view, this does nothing.
		if(refreshableView != null && refreshableView instanceof PullToRefreshable) {
			((PullToRefreshable) refreshableView).setRefreshHeaderVisible(true);
			
			//safety net: complete the refresh once the timeout has elapsed
			postDelayed(new Runnable() {				
				@Override
				public void run() {
					// This runs on the UI thread through the view's message queue, after timeout
					// milliseconds.
					notifyRefreshCompleted();
				}
			}, timeout);
		}
	}
	
	public void notifyRefreshCompleted() {
		// The base class leaves its refreshing state before the wrapped view's header is hidden.
		onRefreshComplete();
		if(refreshableView != null && refreshableView instanceof PullToRefreshable) {
			((PullToRefreshable) refreshableView).setRefreshHeaderVisible(false);
		}
	}
	
	private void init(Context context) {
        setOnRefreshListener(defaultOnRefreshListener);
        setDisableScrollingWhileRefreshing(false);
        // The base header is not kept on screen while refreshing. Instead, the wrapped view's own
        // refresh header is toggled in notifyRefreshStarted and notifyRefreshCompleted.
        setShowViewWhileRefreshing(false);
        
		setPullLabel(context.getString(R.string.pull_to_refresh_pull_label));
	}
}
