package com.solbera.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solbera.R;
import com.solbera.cache.BitmapLoader;
import com.solbera.controller.KlipController;
import com.solbera.controller.observer.MoreConversationsLoadedHandlerableObserver;
import com.solbera.model.domain.ApplicationState;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.service.PhotoService;
import com.solbera.model.service.ReachabilityService;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.messaging.FindMessageesView;

public class ConversationsView extends RelativeLayout implements MoreConversationsLoadedHandlerableObserver, AbsListView.OnScrollListener{
    
    public enum ViewState { CONVERSATIONS, MESSAGEES};
    
    /**
     * Thirty seconds in milliseconds. After this long, a pending load no longer blocks a new load
     * request from onScroll.
     */
    private static final int LOADING_ATTEMP_TIMEOUT = 30*1000;
    
    private ListView conversationsList;
    private FindMessageesView messagesView;
    private View conversationsNavigationBar;
    private View newConversationButton;
    private View messagesNavigationBar;
    private View messagesBackButton;
    private View messagesBackButtonCaret;
    
    private ConversationsListAdapter adapter;
    
    private ViewState viewState;
    
    private KlipController klipController;
    private BitmapLoader bitmapLoader;
    
    private boolean loading;
    private long lastLoadingAttempt;
    
    public ConversationsView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    public ConversationsView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public ConversationsView(Context context) {
	super(context);
    }

    @Override
    protected void onFinishInflate() {
	super.onFinishInflate();
	init();
    }
    
    /**
     * Resolves child views first, because listeners and show methods use the fields directly.
     * loading is held true while setting up and reset at the end.
     */
    private void init(){
	// initialize UI
	getNewConversationButton();
	getConversationsNavigationBar();
	getConversationsList();
	getMessagesNavigationBar();
	getMessagesView();
	// set back button and back button caret
	initBackButtonAndCaret();
	// initialize fields
	loading = true;
	lastLoadingAttempt = System.currentTimeMillis();
	// set listeners
	getConversationsList().setOnScrollListener(this);
	// Releases a row's resources as soon as the list moves it to the scrap heap, not when it is
	// reused.
	getConversationsList().setRecyclerListener(new AbsListView.RecyclerListener() {
	    
	    @Override
	    public void onMovedToScrapHeap(View view) {
		getAdapter().releaseView(view);
	    }
	});
	// initialization is finished
	loading = false;
    }
    
    private void initBackButtonAndCaret(){
	// Looks views up by ID only if a button or caret is still unset, so views passed in earlier
	// through setBackButtonAndCaret are kept.
	if(messagesBackButton == null || messagesBackButtonCaret == null){
	    // set listener to the back button
	    OnClickListener messagesBackButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    showConversations(true);
		}
	    };
	    // search the buttons by IDs
	    messagesBackButton = findViewById(R.id.messagees_back_button);
	    if(messagesBackButton != null){
		messagesBackButton.setOnClickListener(messagesBackButtonListener);
	    }
	    messagesBackButtonCaret = findViewById(R.id.messagees_back_button_caret);
	    if(messagesBackButtonCaret != null){
		messagesBackButtonCaret.setOnClickListener(messagesBackButtonListener);
	    }
	}
    }
    
    /**
     * Passes the conversations view the button and caret used to hide the messagees view
     * and return to the conversations.
     * @param messagesBackButton
     * @param messagesBackButtonCaret
     */
    public void setBackButtonAndCaret(View messagesBackButton, View messagesBackButtonCaret){
	// Unlike the lookup in init, this has no null check: both views must be non-null.
	this.messagesBackButton = messagesBackButton;
	this.messagesBackButtonCaret = messagesBackButtonCaret;
	// set listener to the back button
	OnClickListener messagesBackButtonListener = new OnClickListener() {
		
	    @Override
	    public void onClick(View v) {
		showConversations(true);
	    }
	};
	this.messagesBackButton.setOnClickListener(messagesBackButtonListener);
	this.messagesBackButtonCaret.setOnClickListener(messagesBackButtonListener);
    }
    
    private FindMessageesView getMessagesView(){
	if(messagesView == null){
	    messagesView = (FindMessageesView) findViewById(R.id.messagees_view);
	    messagesView.setListener(new FindMessageesView.MessageesActionListener() {
		
		@Override
		public void onMessageButtonClicked(BasicUser messages) {
		    if(messages != null){
			String userId = messages.getUserId();
			if(userId != null){
			    klipController.launchMessagingActivity(userId);
			}
		    }
		}

		@Override
		public void onContactItemClicked(BasicUser contact) {
		    if(contact != null){
			String userId = contact.getUserId();
			if(userId != null){
			    klipController.launchUserProfileActivity(userId);
			}
		    }
		}
	    });
	}
	return messagesView;
    }
    
    /**
     * Returns the view used as navigation bar of the messagees view.
     */
    public View getMessagesNavigationBar(){
	if(messagesNavigationBar == null){
	    messagesNavigationBar = findViewById(R.id.messagees_navigationbar);
	}
	return messagesNavigationBar;
    }
    
    /**
     * Sets the navigation bar of the messagees view.
     * 
     * @param messagesNavigationBar
     */
    public void setMessagesNavigationBar(View messagesNavigationBar){
	this.messagesNavigationBar = messagesNavigationBar;
    }
    
    private ListView getConversationsList(){
	if(conversationsList == null){
	    conversationsList = (ListView) findViewById(R.id.conversationsList);
	}
	return conversationsList;
    }
    
    /**
     * Returns the view used as navigation bar of the conversations view.
     */
    public View getConversationsNavigationBar(){
	if(conversationsNavigationBar == null){
	    conversationsNavigationBar = findViewById(R.id.conversations_navigationbar);
	}
	return conversationsNavigationBar;
    }
    
    /**
     * Sets the navigation bar of the conversations view.
     * 
     * @param conversationsNavigationBar
     */
    public void setConversationsNavigationBar(View conversationsNavigationBar){
	this.conversationsNavigationBar = conversationsNavigationBar;
    }
    
    private View getNewConversationButton(){
	if(newConversationButton == null){
	    newConversationButton = findViewById(R.id.new_conversation_button);
	    if(newConversationButton != null){
		newConversationButton.setOnClickListener(new OnClickListener() {
		    
		    @Override
		    public void onClick(View v) {
			showMessagees();
		    }
		});
	    }
	}
	return newConversationButton;
    }
    
    /**
     * Sets the button used to show the messagees view.
     * @param newConversationButton
     */
    public void setNewConversationButton(View newConversationButton){
	this.newConversationButton = newConversationButton;
	// set the listener to the <i>new</i> button
	this.newConversationButton.setOnClickListener(new OnClickListener() {
		
	    @Override
	    public void onClick(View v) {
		showMessagees();
	    }
	});
    }

    /**
     * @param klipController the klipController to set
     */
    public void setKlipController(KlipController klipController) {
	// Clearing the adapter makes the next getAdapter build a new one with the current controller.
	// The list keeps showing the old adapter until refreshConversations sets the new one.
	this.klipController = klipController;
	// force adapter creation
	adapter = null;
    }
    
    /**
     * @param bitmapLoader the bitmapLoader to set
     */
    public void setBitmapLoader(BitmapLoader bitmapLoader) {
	// Same as setKlipController: the next getAdapter builds a new adapter with this loader.
	this.bitmapLoader = bitmapLoader;
	// force adapter creation
	adapter = null;
    }
    
    /**
     * @param reachabilityService the reachabilityService to set
     */
    public void setReachabilityService(ReachabilityService reachabilityService) {
	// messagesView is only resolved in onFinishInflate, so this must be called after inflation.
	messagesView.setReachabilityService(reachabilityService);
    }

    /**
     * Same rule as setReachabilityService: call it after inflation.
     */
    public void setPhotoService(PhotoService photoService) {
	messagesView.setPhotoService(photoService);
    }
    
    /**
     * Force the view to refresh itself with the up-to-date content regarding conversations.
     */
    public void refreshConversations(){
	// update adapter
	conversationsList.setAdapter(getAdapter());
	// load all available conversations
	loading = true;
	lastLoadingAttempt = System.currentTimeMillis();
	klipController.loadMoreConversations(true, this);
    }
    
    @Override
    public Handler getHandler() {
	// The view must live in a BaseKlipActivity, or this cast throws ClassCastException.
	return ((BaseKlipActivity)getContext()).getHandler();
    }
    
    @Override
    public void onMoreConversationsLoaded() {
	loading = false;
	// The adapter is only notified while the application state is CONVERSATIONS. Pages loaded in
	// any other state stay unnotified here.
	if(klipController.getApplicationState() == ApplicationState.CONVERSATIONS){
	    getAdapter().notifyDataSetChanged();
	}
    }
    
    private ConversationsListAdapter getAdapter() {
	if(adapter == null){
	    // klipController must be set before the first call, because its model supplies the
	    // adapter's data.
	    adapter = new ConversationsListAdapter(getContext(),
		    klipController.getKlipModel().getConversations(),
		    bitmapLoader,
		    klipController);
	}
	return adapter;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
	
    }
    

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	// Asks for the next page only when the last row is on screen, the model reports more
	// conversations than the list holds, and no load is pending. A pending load stops blocking
	// once LOADING_ATTEMP_TIMEOUT has passed, so a load that never calls back cannot stop paging
	// for good. For example, with first 10, visible 5 and total 15, the last row is visible and a
	// load starts if more than 15 are available.
	if((!loading || System.currentTimeMillis()-lastLoadingAttempt>LOADING_ATTEMP_TIMEOUT) && 
		klipController != null && 
		firstVisibleItem+visibleItemCount == totalItemCount &&
		klipController.getKlipModel().getAvailableConversationsCount()>totalItemCount){
	    // time has come to check if we can get more conversation object
	    loading = true;
	    lastLoadingAttempt = System.currentTimeMillis();
	    // load more conversations
	    klipController.loadMoreConversations(false, this);
	}
    }
    
    /**
     * Method will start list of contact loading and then it will show a messageees view<br/>
     * Must be called from the main thread.
     */
    public void showMessagees(){
	viewState = ViewState.MESSAGEES;
	conversationsList.setVisibility(View.GONE);
	conversationsNavigationBar.setVisibility(View.GONE);
	messagesNavigationBar.setVisibility(View.VISIBLE);
	messagesView.setVisibility(View.VISIBLE);
	messagesView.refreshContent();
    }
    
    /**
     * Method will show a conversation view and will hide the messagees view.
     * Method should be called from the main thread.
     */
    public void showConversations(boolean refresh){
	viewState = ViewState.CONVERSATIONS;
	conversationsList.setVisibility(View.VISIBLE);
	conversationsNavigationBar.setVisibility(View.VISIBLE);
	messagesNavigationBar.setVisibility(View.GONE);
	messagesView.setVisibility(View.GONE);
	messagesView.unloadContent();
	// A refresh attaches the current adapter and reloads conversations from the start.
	if(refresh){
	    refreshConversations();
	}
    }
    
    public boolean backPressed(){
	// variable is used to indicate if the back press event will
	// be handled in the current activity or it should be passed to the previous one
	boolean handled = false;
    	// Returns true only when leaving the messagees view. In CONVERSATIONS, or before any show
    	// call, it returns false so the back press goes on to the caller. In CONVERSATIONS it also
    	// hides the navigation bar.
    	if(viewState != null){
    	    switch (viewState) {
		case MESSAGEES:
		    showConversations(false);
		    handled = true;
		    break;
		case CONVERSATIONS:
		    conversationsNavigationBar.setVisibility(View.GONE);
		    break;
		default:
		    break;
	    }
	}
    	return handled;
    }
    
    /**
     * Releases the visible conversation item views.
     */
    public void releaseViews(){
	// Child indexes cover only the attached rows. Header and footer rows are skipped so that only
	// adapter rows are released.
	int firstVisibleViewIndex = conversationsList.getHeaderViewsCount();
	int lastVisibleViewIndex = conversationsList.getChildCount()-
		conversationsList.getFooterViewsCount();
	for(int i =firstVisibleViewIndex; i<lastVisibleViewIndex; i++){
	    getAdapter().releaseView(conversationsList.getChildAt(i));
	}
    }
    
    /**
     * Reloads the visible conversation item views.
     */
    public void reloadViews(){
	// Same index range as releaseViews.
	int firstVisibleViewIndex = conversationsList.getHeaderViewsCount();
	int lastVisibleViewIndex = conversationsList.getChildCount()-
		conversationsList.getFooterViewsCount();
	for(int i =firstVisibleViewIndex; i<lastVisibleViewIndex; i++){
	    getAdapter().reloadView(conversationsList.getChildAt(i));
	}
    }

    /**
     * @return the viewState
     */
    public ViewState getViewState() {
        return viewState;
    }
    
}
