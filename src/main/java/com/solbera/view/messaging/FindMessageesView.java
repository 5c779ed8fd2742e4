/*
 * Custom RelativeLayout that shows a searchable, expandable list of messagees with a pinned
 * section header and a progress bar. Views are bound after inflation; refreshContent then lazily
 * creates the FindMessageesFetcher and FindMessageesAdapter, attaches the adapter to the list and
 * fetches with the last query. Keystrokes in the search box are debounced through searchHandler,
 * which resets the adapter and starts a new fetcher search once typing pauses. Adapter callbacks
 * for progress go to the progress bar, and item clicks go to an optional MessageesActionListener.
 */
package com.solbera.view.messaging;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solbera.R;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.service.PhotoService;
import com.solbera.model.service.ReachabilityService;
import com.solbera.view.KlipEditText;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.findfriends.PinnedHeaderExpandableListView;
import com.solbera.view.findfriends.PinnedHeaderExpandableListView.ExternalPinnedHeaderContainer;
import com.solbera.view.messaging.FindMessageesAdapter.MessageesSectionType;
import com.solbera.view.messaging.FindMessageesAdapter.SectionState;
import com.solbera.view.messaging.PagedMessageesAdapter.ViewItemType;

public class FindMessageesView extends RelativeLayout 
implements ExternalPinnedHeaderContainer, FindMessageesAdapter.ActionListener, FindMessageesAdapter.LongOperationListener {

    /**
     * Receives the adapter clicks that this view forwards; both calls are skipped while no
     * listener is set.
     */
    public static interface MessageesActionListener {
        void onMessageButtonClicked(BasicUser item);
        void onContactItemClicked(BasicUser item);
    }

    /**
     * Message code for the debounced search, also used by removeMessages to drop a pending search.
     */
    private static final int SEARCH_MESSAGE = 101;

    /**
     * Pause in milliseconds after the last keystroke before a search runs.
     */
    private static final int SEARCH_TYPING_DELAY = 350;
    
    private PinnedHeaderExpandableListView listView;
    private ProgressBar fetchingProgress;
    protected View pinnedHeader;
    /**
     * While true, setHeaderVisibility ignores requests to show the header but still applies any
     * other visibility.
     */
    private boolean pinnedHeaderHidden = true;
    private FindMessageesAdapter adapter;
    private Context context = null;
    private FindMessageesFetcher fetcher = null;
    private PhotoService photoService;
    private ReachabilityService reachabilityService;
    
    /**
     * Query of the last search that ran, which refreshContent fetches again; it stays null until
     * the first debounced search.
     */
    private String lastQueryString;

    private MessageesActionListener listener;
    
    public FindMessageesView(Context context) {
        super(context);
        this.context = context;
    }

    public FindMessageesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FindMessageesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Child views exist only after inflation, so binding happens here rather than in the
     * constructors.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initialize();
    }

    private void initialize() {
        
        // This will reuse created view
        bindViews();
    }

    /**
     * Requires the Context to be a BaseKlipActivity and the photo and reachability services to be
     * set beforehand; the fetcher keeps the reachability service it was built with. The adapter is
     * built once and only reset on later calls.
     */
    public void refreshContent() {
        if (fetcher == null) {
            fetcher = new FindMessageesFetcher(((BaseKlipActivity)context).getHandler(), reachabilityService);
            fetcher.setUserId(((BaseKlipActivity)context).getKlipController().getLoggedInUserId());
        }
        if (adapter == null) {
            adapter = new FindMessageesAdapter((BaseKlipActivity) getContext(), photoService);
            adapter.setFetcher(fetcher);
            adapter.setActionListener(this);
            adapter.setLongOperationListener(this);
        } else {
            adapter.resetData();
        }

        listView.setAdapter(adapter);
        adapter.setSectionState(MessageesSectionType.FOLLOWERS, SectionState.NORMAL);

        listView.setOnGroupCollapseListener(adapter);
        listView.setOnGroupExpandListener(adapter);
        listView.setOnScrollListener(adapter);
        
        // reset the order/result-set and fetch again with the last query
        if (adapter != null && listView != null) {
            // The order matters: resetContent cancels running tasks, so fetching before it would
            // cancel the new fetch at once.
            adapter.updateSectionsOrder(null);
            fetcher.resetContent();            
            fetcher.fetchRemoteMessagees(null, lastQueryString);
        }
    }

    /**
     * The null checks keep views that are already bound; after unbindViews clears listView, it is
     * looked up again. listView must exist in the layout because it is used without a check.
     */
    public void bindViews() {
        fetchingProgress = (ProgressBar) findViewById(R.id.fetchingProgress);

        if (pinnedHeader == null) {
            pinnedHeader = findViewById(R.id.section_header_layout);
            // The header starts invisible while pinnedHeaderHidden is true.
            if (pinnedHeader != null && pinnedHeaderHidden) {
                pinnedHeader.setVisibility(INVISIBLE);
            }
        }

        if (listView == null) {
            listView = (PinnedHeaderExpandableListView) findViewById(R.id.friendsList);
            listView.setHideIfOneSection(true);
        }
        listView.setTextFilterEnabled(true);

        setupListView();
        setupSearchBar();
    }



    /**
     * Detaches the scroll listener and drops view references; pinnedHeader is kept, so bindViews
     * reuses it.
     */
    public void unbindViews() {
        listView.setOnScrollListener(null);
        listView = null;
        fetchingProgress = null;
        pinnedHeaderHidden = true;
    }

    private void setupSearchBar() {
        TextWatcher filterTextWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Whitespace at both ends is trimmed before the query is scheduled.
                applySearchFilter(s.toString().trim());

            }
        };
        KlipEditText searchBox = (KlipEditText) findViewById(R.id.search_box);
        if (searchBox != null) {
            searchBox.addTextChangedListener(filterTextWatcher);
        }
    }

    /**
     * Each call removes the pending message and posts a new one, so quickly typing "abc" yields
     * one search for "abc", 350 ms after the last key.
     */
    protected void applySearchFilter(String search) {
        searchHandler.removeMessages(SEARCH_MESSAGE);
        Message msg = searchHandler.obtainMessage(SEARCH_MESSAGE);
        msg.obj = search;
        searchHandler.sendMessageDelayed(msg, SEARCH_TYPING_DELAY);
    }

    private void setupListView() {
        listView.setPinnedHeaderView(pinnedHeader, this);
        listView.setDividerHeight(0);
        listView.setItemsCanFocus(true);
    }

    @Override
    public void setHeaderTop(int top) {
        if (pinnedHeader != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pinnedHeader.getLayoutParams();
            params.topMargin = top;
            pinnedHeader.setLayoutParams(params);
        }
    }

    @Override
    public void setHeaderVisibility(int visibility) {
        if ((pinnedHeader != null) 
                && (!pinnedHeaderHidden || visibility != VISIBLE)) {  //header not hidden OR update of other state than visible
            pinnedHeader.setVisibility(visibility);
        }
    }

    @Override
    public int getHeaderTop() {
        // Assumes pinnedHeader is bound.
        return pinnedHeader.getPaddingTop() + pinnedHeader.getHeight();
    }

    public FindMessageesFetcher getFetcher() {
        return fetcher;
    }

    public void setFetcher(FindMessageesFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * fetchingProgress must be bound. Showing progress hides the list and header and sets
     * pinnedHeaderHidden; hiding progress makes both visible directly but leaves the flag set.
     */
    public void showFetchingProgress(boolean show) {
        if (show) {
            fetchingProgress.setVisibility(VISIBLE);
            if (listView != null) {
                listView.setVisibility(INVISIBLE);
            }
            if (pinnedHeader != null) {
                pinnedHeader.setVisibility(INVISIBLE);
            }
            pinnedHeaderHidden = true;
        } else {
            fetchingProgress.setVisibility(INVISIBLE);
            if (listView != null) {
            listView.setVisibility(VISIBLE);
            }
            if (pinnedHeader != null) {
                pinnedHeader.setVisibility(VISIBLE);
            }
        }
    }
    @Override
    public void showOperationInProgress(boolean show) {
        showFetchingProgress(show);
    }
    @Override
    public boolean onInfoItemClicked(PagedMessageesAdapter sourceAdapter,
            MessageesSectionType type, ViewItemType itemType) {
        return false;
    }


    public PhotoService getPhotoService() {
        return photoService;
    }

    public void setPhotoService(PhotoService photoService) {
        this.photoService = photoService;
    }

    public void setReachabilityService(ReachabilityService reachabilityService) {
        this.reachabilityService = reachabilityService;
    }

    /**
     * Cancels fetches and clears the counters, then drops the adapter so the next refreshContent
     * builds a new one.
     */
    public void unloadContent() {
        if (fetcher != null) {
            fetcher.resetContent();

        }
        if (adapter != null) {
            adapter.resetForRefresh();

            adapter = null;
        }

    }
    
    @Override
    public void onMessageButtonClicked(BasicUser user) {
        if (listener != null) {
            listener.onMessageButtonClicked(user);
        }
    }

    @Override
    public void onContactItemClicked(BasicUser user) {
        if (listener != null) {
            listener.onContactItemClicked(user);
        }
    }

    public MessageesActionListener getListener() {
        return listener;
    }

    public void setListener(MessageesActionListener listener) {
        this.listener = listener;
    }

    // runs the search once typing has paused
    private Handler searchHandler = new Handler () {

        // The Handler is built without a Looper, so this runs on the looper of the thread that
        // created the view. The search is ignored until refreshContent has created the adapter and
        // fetcher, and lastQueryString is then not updated either.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SEARCH_MESSAGE:
                String search = (String) msg.obj; 
                if (adapter != null && fetcher != null) {
                    adapter.resetForSearch(search);
                    fetcher.startNewSearch(search);
                    // Stored only after the search starts, so refreshContent repeats this query.
                    lastQueryString = search;
                }
                break;
            }
        }

    };
    
}
