/*
 * Shows a sectioned, searchable list of people the user can invite, grouped into address book,
 * Klip, Facebook, Twitter, webmail and featured sections, and logs Event objects through
 * klipController about how the screen was used. On each resume initViews builds or reuses the
 * adapter and list. Then refreshContent obtains the current User, and doUpdateSocialChannelsUi
 * turns its connected services into a bitmask, switches section states and asks FetchManager to
 * load remote friends. Search text is debounced through searchHandler before the adapter and
 * FetchManager restart with the query. Selections are counted per section through the
 * InviteStatsTracker methods and reported on destroy, while Done sends any Facebook invites held
 * by FriendsInviteManager before closing.
 */
package com.solbera.view.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.Friend;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.domain.User;
import com.solbera.model.service.AccountManagerService;
import com.solbera.model.service.PhotoService;
import com.solbera.model.service.SocialService;
import com.solbera.provider.KlipLocalContactsHelper;
import com.solbera.utils.FacebookInviteSender;
import com.solbera.utils.IntentUtils;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.view.KlipEditText;
import com.solbera.view.dialogs.OneButtonMessageDialog;
import com.solbera.view.findfriends.FetchManager;
import com.solbera.view.findfriends.FriendsInviteManager;
import com.solbera.view.findfriends.InviteStatsTracker;
import com.solbera.view.findfriends.PagedFriendsAdapter;
import com.solbera.view.findfriends.PinnedHeaderExpandableListView;
import com.solbera.view.findfriends.SectionHeaderData;
import com.solbera.view.findfriends.SectionedFindFriendsAdapter;
import com.solbera.view.findfriends.SectionedFindFriendsAdapter.FriendsSectionType;
import com.solbera.view.findfriends.SectionedFindFriendsAdapter.SectionState;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Find friends view class.
 * In this page users can import contacts from Facebook, Twitter etc.
 *
 */

public class FindFriendsActivityEx
        extends BaseKlipActivity
        implements PinnedHeaderExpandableListView.ExternalPinnedHeaderContainer,
        FacebookInviteSender.FacebookInviteListener,
        SectionedFindFriendsAdapter.ActionListener,
        SectionedFindFriendsAdapter.LongOperationListener, InviteStatsTracker {
    /**
     * Delay in milliseconds that a search waits after the last keystroke; each new keystroke
     * cancels the pending search, so typing "abc" quickly runs only one search, for "abc".
     */
    private static final int SEARCH_TYPING_DELAY = 350;
    /**
     * Message what-code used only by searchHandler, so removeMessages in applySearchFilter cancels
     * only pending searches.
     */
    private static final int SEARCH_MESSAGE = 101;

    /**
     * Bit flags combined into lastSocialChannelFlags. FLAG_UNKNOWN (0) means no user has been
     * applied yet; doUpdateSocialChannelsUi always sets FLAG_KLIP in a computed mask, so a
     * computed mask never equals FLAG_UNKNOWN and the first non-null user always counts as a
     * change.
     */
    private static final int FLAG_UNKNOWN = 0;
    private static final int FLAG_KLIP = 1;
    private static final int FLAG_USE_FACEBOOK = 2;
    private static final int FLAG_USE_TWITTER = 4;

    private static final int FLAG_USE_AOL    = 8;
    private static final int FLAG_USE_GMAIL  = 16;
    private static final int FLAG_USE_YAHOO  = 32;
    private static final int FLAG_USE_HOTMAIL= 64;
    /**
     * Mask of the four webmail bits, 8+16+32+64 = 120. Example: Hotmail and Gmail connected give
     * 1|64|16 = 81, and 81 & 120 = 80, which is non-zero but not 120, so the webmail section still
     * offers connecting more providers.
     */
    private static final int FLAG_USE_ALL_WEBMAILS = FLAG_USE_AOL|FLAG_USE_GMAIL|FLAG_USE_YAHOO|FLAG_USE_HOTMAIL;

    @Inject
    protected PhotoService photoService;

    @Inject
    protected SocialService socialService;

    @Inject
    @Named("facebookAppId")
    private String facebookAppId;

    boolean emailInitialized = false;
    private ImageButton friendsDoneButton;
    private ImageButton friendsCancelButton;
    private ProgressBar fetchingProgress;
    boolean twitterInitialized = false;
    boolean facebookInitialized = false;
    private ToggleButton facebookButton;
    private ToggleButton twitterButton;

    /**
     * Mask from the last applied User, compared with each newly computed mask to decide whether
     * sections and fetches must be redone; reset to FLAG_UNKNOWN when the user lookup yields null
     * or the layout is rebuilt.
     */
    private int lastSocialChannelFlags = FLAG_UNKNOWN;
    private AccountManagerService accountManager;
    private KlipAccount fbAccount;
    private KlipAccount twAccount;

    /**
     * Static, so these outlive each activity instance within the process: the prompt count grows
     * on every onCreate, the browse start is overwritten each time, and the username-entry count
     * is zeroed after each destroy report.
     */
    private static long timesShownSinceAppLaunch = 0;
    private static Calendar startBrowseDate = null;
    private static int enterUsernameCount = 0;

    private FetchManager fetchManager = null;
    private FriendsInviteManager inviteManager = null;
    private SectionedFindFriendsAdapter adapter;
    private PinnedHeaderExpandableListView listView;
    protected View pinnedHeader;

    /**
     * Read from the device contacts before the list exists; initViews hands it to the adapter only
     * when it creates a new list view.
     */
    private ArrayList<Friend> addressbookFriends;
    /**
     * Friends picked for invitation; as a set, picking the same friend twice keeps one entry.
     */
    private HashSet<Friend> selectedUsers;
    /**
     * Facebook friends collected at Done, kept so onFacebookInviteSuccessful can match the
     * returned ids back to Friend objects.
     */
    private ArrayList<Friend> facebookInvites;
    /**
     * Section whose login the user started by tapping its header; the next non-null user update
     * expands that section if it became connected, then clears this field.
     */
    private SectionedFindFriendsAdapter.FriendsSectionType lastLoginSection = null;
    /**
     * Last query actually searched; reused when remote friends are refetched after a channel
     * change and restored into the search box after a layout rebuild.
     */
    private String lastQueryString = null;
    /**
     * Per-section selection counts. incrementSelectCount unboxes the stored value, so every
     * section type needs an entry first, which resetAll provides.
     */
    private Map<SectionedFindFriendsAdapter.FriendsSectionType, Integer> statsCounters = new HashMap<SectionedFindFriendsAdapter.FriendsSectionType, Integer>();
    /**
     * True while the fetching spinner covers the list; it blocks setHeaderVisibility from showing
     * the pinned header and makes initViews hide a newly found header.
     */
    private boolean pinnedHeaderHidden = false;
    /**
     * Watcher currently attached to the search box, kept so setupSearchBar can detach it before
     * attaching a new one on the next resume.
     */
    private TextWatcher searchTextWatcher = null;


    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // Contacts are loaded here, before the first resume, because initViews passes them to the
        // adapter when it builds the list.
        KlipLocalContactsHelper contactsHelper = new KlipLocalContactsHelper(this);
        addressbookFriends = contactsHelper.getAllContactsAsFriends();

        selectedUsers = new HashSet<Friend>();

        startBrowseDate = Calendar.getInstance();
        timesShownSinceAppLaunch += 1;

        Event eventLog = new Event("Find-friends");
        eventLog.addProperty("Prompt-count", timesShownSinceAppLaunch);
        klipController.sendEvent(eventLog);

        // The managers must exist before initViews, which wires fetchManager and inviteManager
        // into a new adapter.
        fetchManager = new FetchManager(getHandler(), socialService);
        inviteManager = new FriendsInviteManager(this);

        // Seeds every section counter with zero so incrementSelectCount never meets a missing
        // entry.
        resetAll();
    }



    @Override
    protected void initContentView(int fallbackWidth) {
        // Tablets always get the 800 layout; otherwise a width under 720 picks the 480 layout and
        // anything else the 720 layout, e.g. 600 gives 480 and 1080 gives 720.
        if (DisplayUtils.amIOnTablet(this)){
            setContentView(R.layout.friends_sectioned_800);
        }
        else {
            if (fallbackWidth < 720) {
                setContentView(R.layout.friends_sectioned_480);
            }
            else if (fallbackWidth >= 720) {
                setContentView(R.layout.friends_sectioned_720);
            }

        }
    }

    /**
     * Runs on every resume. Buttons and the search watcher are rebound each time, but the pinned
     * header, adapter and list are created only while their fields are null: on the first resume
     * and after changeContentView clears them.
     */
    private void initViews() {
        fetchingProgress = findViewById(R.id.fetchingProgress);

        friendsDoneButton = findViewById(R.id.friendsDoneButton);
        friendsDoneButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                doFindFriendsDone();
            }
        });

        friendsCancelButton = findViewById(R.id.friendsCancelButton);
        friendsCancelButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                 finish();
                 overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
            }
        });

        facebookButton = findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                 doFacebookLogin();
            }
        });
        facebookButton.setChecked(false);


        twitterButton = findViewById(R.id.twitterButton);
        twitterButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                 doTwitterLogin();
            }
        });
        twitterButton.setChecked(false);

        //------------------------------------------------------
        if (pinnedHeader == null){
            // setupListView later changes this view's id, so on later resumes the cached field,
            // not a fresh lookup by section_header_layout, keeps the reference.
            pinnedHeader = findViewById(R.id.section_header_layout);
            if (pinnedHeader!= null && pinnedHeaderHidden){
                pinnedHeader.setVisibility(View.INVISIBLE);
            }
        }

        if (adapter == null){
            adapter = new SectionedFindFriendsAdapter(this, photoService);
            adapter.setFetcher(fetchManager);
            adapter.setActionListener(this);
            adapter.setLongOperationListener(this);
            adapter.setStatsTracker(this);
            adapter.setInviteManager(inviteManager);
        }

        if (listView == null){
            listView = findViewById(R.id.friendsList);
            // Address book friends are added before the adapter is set on the list; remote
            // sections start as not logged in until doUpdateSocialChannelsUi marks the connected
            // ones NORMAL.
            adapter.addFriends(FriendsSectionType.ADDRESSBOOK, addressbookFriends);
            listView.setAdapter(adapter);
            adapter.setSectionState(FriendsSectionType.FACEBOOK, SectionState.NOT_LOGGED_IN);
            adapter.setSectionState(FriendsSectionType.KLIP, SectionState.NORMAL);
            adapter.setSectionState(FriendsSectionType.TWITTER, SectionState.NOT_LOGGED_IN);
            adapter.setSectionState(FriendsSectionType.WEBMAIL, SectionState.NOT_LOGGED_IN);
            adapter.setSectionState(FriendsSectionType.FEATURED, SectionState.NORMAL);

            listView.setOnGroupCollapseListener(adapter);
            listView.setOnGroupExpandListener(adapter);
        }

        listView.setTextFilterEnabled(true);

        setupListView();
        setupSearchBar();
    }

    @Override
    protected void doOnResume() {
        // initViews must run before refreshContent, because doUpdateSocialChannelsUi calls into
        // the adapter it creates.
        initViews();

        refreshContent();
        showOpenGraphAlertIfNeeded();
    }

    @Override
    protected void doOnPause() {
        // Runs on every pause; the adapter object itself stays, so the next resume reuses it
        // rather than building a new one.
        if (adapter != null){
            adapter.clean();
        }
    }



    @Override
    protected void doOnDestroy(){
        // Counters are reported and zeroed first so the summary carries their total. Browse time
        // is in whole seconds: a start at 10,000 ms and an end at 73,500 ms give 63500/1000 = 63.
        Calendar endBrowseDate = Calendar.getInstance();
        int totalSelectCount = sendSelectCountStats();

        Event eventLog = new Event("Find-friends");
        eventLog.addProperty("Prompt-count", timesShownSinceAppLaunch);
        eventLog.addProperty("Browse-time-spent", (endBrowseDate.getTimeInMillis() - startBrowseDate.getTimeInMillis())/1000);
        eventLog.addProperty("Select-count", totalSelectCount);
        eventLog.addProperty("Enter-user-name-count", enterUsernameCount);
        // Zeroed so the next visit counts its own entries, while timesShownSinceAppLaunch keeps
        // growing.
        enterUsernameCount = 0;

        klipController.sendEvent(eventLog);

        super.doOnDestroy();
    }

    private void resetAdapter() {
        // Re-reads device contacts into addressbookFriends without touching the current adapter.
        KlipLocalContactsHelper contactsHelper = new KlipLocalContactsHelper(this);
        addressbookFriends = contactsHelper.getAllContactsAsFriends();
    }

    /**
     * Update the friend sections according to the social channels the user is currently logged in to
     */
    protected void doUpdateSocialChannelsUi(User result) {
        // Klip is always counted, so the mask starts at FLAG_KLIP and is never FLAG_UNKNOWN.
        int newSocialChannelFlags =  FLAG_KLIP;

        fbAccount = SocialChannelUtils.getFacebookAccountForSharing(accountManager);
        twAccount = SocialChannelUtils.getTwitterAccountForSharing(accountManager);

        // A null user marks the state unknown without changing any section, so the next non-null
        // user is handled as a first load.
        if (result == null){
            lastSocialChannelFlags = FLAG_UNKNOWN;
        }
        else {
            // Facebook counts as connected only when a sharing account exists and the User reports
            // Facebook on; Twitter below follows the same rule.
            if (fbAccount != null && result.getFacebookStatus()) {
                newSocialChannelFlags |= FLAG_USE_FACEBOOK;
                adapter.setSectionState(FriendsSectionType.FACEBOOK, SectionState.NORMAL);
            }
            if (twAccount != null && result.getTwitterStatus()) {
                newSocialChannelFlags |=  FLAG_USE_TWITTER;
                adapter.setSectionState(FriendsSectionType.TWITTER, SectionState.NORMAL);
            }

            // Checking the webmail flag
            ArrayList<String> providers = new ArrayList<String>();
            // Becomes true when any connected webmail provider was not set in the previous mask,
            // including the first load, when the previous mask is zero. Providers are listed in
            // the order hotmail, yahoo, gmail, aol.
            boolean resetWebmaiAllInvitedState = false;
            if (result.getHotmailStatus()){
                newSocialChannelFlags |= FLAG_USE_HOTMAIL;
                if ((lastSocialChannelFlags & FLAG_USE_HOTMAIL) == 0 ){
                    resetWebmaiAllInvitedState = true;
                }
                providers.add("hotmail");
            }

            if (result.getYahooStatus()){
                newSocialChannelFlags |= FLAG_USE_YAHOO;
                if ((lastSocialChannelFlags & FLAG_USE_YAHOO) == 0){
                    resetWebmaiAllInvitedState = true;
                }
                providers.add("yahoo");
            }

            if (result.getGmailStatus()){
                newSocialChannelFlags |= FLAG_USE_GMAIL;
                if ((lastSocialChannelFlags & FLAG_USE_GMAIL) == 0){
                    resetWebmaiAllInvitedState = true;
                }
                providers.add("gmail");
            }
            if (result.getAolStatus()){
                newSocialChannelFlags |= FLAG_USE_AOL;
                if ((lastSocialChannelFlags & FLAG_USE_AOL) == 0){
                    resetWebmaiAllInvitedState = true;
                }
                providers.add("aol");
            }

            // Everything below runs only when the set of channels changed; an identical mask
            // leaves sections and fetched data as they are.
            if (newSocialChannelFlags != lastSocialChannelFlags){
                this.fetchManager.setWebmailProviders(providers);

                if (resetWebmaiAllInvitedState){
                    adapter.setSectionState(FriendsSectionType.WEBMAIL, SectionState.NORMAL, true);
                }

                // All four webmails connected removes the connect option, some keeps it, none
                // shows the section logged out; in the first two cases the section expands if the
                // user just returned from its login.
                if ((newSocialChannelFlags & FLAG_USE_ALL_WEBMAILS) == FLAG_USE_ALL_WEBMAILS){
                    adapter.offerWebmailConnectOption(false);
                    adapter.setSectionState(FriendsSectionType.WEBMAIL, SectionState.NORMAL, true);
                    if (this.lastLoginSection == FriendsSectionType.WEBMAIL){
                        adapter.setSectionExpanded(FriendsSectionType.WEBMAIL, true);
                    }
                }
                else if ((newSocialChannelFlags & FLAG_USE_ALL_WEBMAILS) > 0) {
                    adapter.offerWebmailConnectOption(true);
                    adapter.setSectionState(FriendsSectionType.WEBMAIL, SectionState.NORMAL, true);
                    if (this.lastLoginSection == FriendsSectionType.WEBMAIL){
                        adapter.setSectionExpanded(FriendsSectionType.WEBMAIL, true);
                    }
                }
                else {
                    adapter.setLoggedOut(FriendsSectionType.WEBMAIL);
                }

                // On a first load there is nothing fetched yet to discard; otherwise the adapter
                // and fetch manager drop old content before refetching with the new channels.
                if (lastSocialChannelFlags != FLAG_UNKNOWN){
                    adapter.resetForRefresh();
                    fetchManager.resetContent();
                }

                // Stored before the account checks below, which read the new mask.
                lastSocialChannelFlags = newSocialChannelFlags;
                if ((lastSocialChannelFlags & FLAG_USE_FACEBOOK) == FLAG_USE_FACEBOOK) {
                    fetchManager.setFacebookAccount(fbAccount);
                    if (this.lastLoginSection == FriendsSectionType.FACEBOOK){
                        adapter.setSectionExpanded(FriendsSectionType.FACEBOOK, true);
                    }
                }
                if ((lastSocialChannelFlags & FLAG_USE_TWITTER) == FLAG_USE_TWITTER) {
                    fetchManager.setTwitterAccount(twAccount);
                    if (this.lastLoginSection == FriendsSectionType.TWITTER){
                        adapter.setSectionExpanded(FriendsSectionType.TWITTER, true);
                    }
                }
                // Reorders sections and starts a remote fetch with the last query, so an active
                // search survives a channel change.
                if (adapter != null && listView != null) {
                    adapter.updateSectionsOrder(null);
                    fetchManager.fetchRemoteFriends(null, lastQueryString);
                }
            }

            // Cleared after every non-null user, whether or not the channels changed, so an old
            // login tap cannot expand a section later.
            lastLoginSection = null;
        }
    }


    protected void doFindFriendsDone() {
        // With pending Facebook invites the screen stays open until FacebookInviteSender calls
        // back; without them it closes at once with the slide-down animation.
        facebookInvites = this.inviteManager.getFacebookFriendsToInvite();
        if (facebookInvites != null && facebookInvites.size() > 0){
            FacebookInviteSender facebookInviteSender = new FacebookInviteSender(this,
                    fbAccount,
                    this,
                    facebookAppId,
                    klipController);
            facebookInviteSender.sendInvite(facebookInvites);
        }
        else {
            finish();
            overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
        }
    }

    @Inject
    public void setAccountManagerService(AccountManagerService accountManagerService) {
        this.accountManager = accountManagerService;
    }

    protected void doTwitterLogin() {
        // The login outcome is picked up when this activity resumes and refreshContent reads the
        // User again.
        Intent intent = IntentUtils.buildTwitterLoginIntent(this);
        startActivity(intent);

        overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim );
    }

    protected void doFacebookLogin() {
        Intent intent = IntentUtils.buildFacebookLoginIntent(this,
                "findFriends",
                "find-facebook-friends",
                null,
                null);

        startActivity(intent);

        overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim );
    }

    private void setupSearchBar() {
        // The previous watcher is detached before the new one is attached, so repeated resumes do
        // not stack watchers on the box.
        TextWatcher filterTextWatcher = new TextWatcher() {
            private Character firstLeter;

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // enterUsernameCount rises only when the first character becomes a different
                // non-empty value: typing "a" then "ab" counts once, replacing it with "b" counts
                // again, and clearing the box forgets the letter so typing "a" again also counts.
                Character character = null;
                if (s.length() > 0) {
                    character = s.charAt(0);
                }
                if (character != null && (firstLeter == null || !firstLeter.equals(character))) {
                    enterUsernameCount++;
                }
                firstLeter = character;

                // Trimmed, so "  bob " and "bob" run the same search.
                applySearchFilter(s.toString().trim());
            }
        };

        KlipEditText searchBox = findViewById(R.id.search_box);
        if (searchBox != null) {
            searchBox.removeTextChangedListener(searchTextWatcher);
            searchTextWatcher = filterTextWatcher;
            searchBox.addTextChangedListener(filterTextWatcher);
        }
    }

    protected void applySearchFilter(String query) {
        // Debounce typing: only the last query within the delay is searched
        searchHandler.removeMessages(SEARCH_MESSAGE);
        Message msg = searchHandler.obtainMessage(SEARCH_MESSAGE);
        msg.obj = query;
        searchHandler.sendMessageDelayed(msg, SEARCH_TYPING_DELAY);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward );
    }

    /**
     * Created without a Looper argument, it binds to the thread constructing the activity. Each
     * delivered search resets the adapter, restarts fetching for the query and remembers it as
     * lastQueryString.
     */
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SEARCH_MESSAGE: {
                    String currentSearch = (String) msg.obj;
                    adapter.resetForSearch(currentSearch);
                    fetchManager.startNewSearch(currentSearch);
                    lastQueryString = currentSearch;
                    break;
                }
            }
        }
    };

    /* 
     * Setup the list view after inflating main layout
     */
    private void setupListView() {
        // Set the pinned header view
        pinnedHeader.setId(R.id.missingHeaderView);
        listView.setPinnedHeaderView(pinnedHeader, this);

        listView.setOnScrollListener(adapter);
        // Some custom settings for the list view
        listView.setDividerHeight(0);

        listView.setItemsCanFocus(true);

        // Start the login when a section that is not logged in is clicked
        listView.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Only a header in NOT_LOGGED_IN state starts a login, and lastLoginSection
                // records which one so that section expands after returning. Webmail needs the
                // cached User to know which providers are already connected and does nothing
                // without it.
                SectionHeaderData data = (SectionHeaderData) adapter.getGroup(groupPosition);
                if (data != null && data.getState() == SectionState.NOT_LOGGED_IN)
                {
                    switch (data.getSectionType()){
                        case FACEBOOK:
                            doFacebookLogin();
                            lastLoginSection = FriendsSectionType.FACEBOOK;
                            break;

                        case TWITTER:
                            doTwitterLogin();
                            lastLoginSection = FriendsSectionType.TWITTER;
                            break;

                        case WEBMAIL:
                            if (klipController.getKlipModel() != null){
                                User result = klipController.getKlipModel().getUser() ;
                                if (result != null){
                                    doWebmailLogin(result);
                                    lastLoginSection = FriendsSectionType.WEBMAIL;
                                }
                            }
                            break;

                        default:
                            lastLoginSection = null;
                            break;
                    }
                }
                // Returning false lets the list still expand or collapse the group as usual.
                return false;
            }
        });
    }

    protected void doWebmailLogin(User user) {
        // The already connected providers, e.g. ["hotmail", "gmail"], go to WebmailConnectActivity
        // as a String array extra named WebmailConnected.
        ArrayList<String> providers = new ArrayList<String>();

        if (user.getHotmailStatus()){
            providers.add("hotmail");
        }
        if (user.getYahooStatus()){
            providers.add("yahoo");
        }
        if (user.getGmailStatus()){
            providers.add("gmail");
        }
        if (user.getAolStatus()){
            providers.add("aol");
        }

        Intent intent = new Intent(this, WebmailConnectActivity.class);
        intent.putExtra("WebmailConnected", providers.toArray(new String[providers.size()]));
        startActivity(intent);
    }


    //-------------- interface.PinnedHeaderExpandableListView imp  -----------------
    @Override
    public void setHeaderTop(int top) {
        // The header's layout params are cast to RelativeLayout.LayoutParams, so the header must
        // sit directly in a RelativeLayout; the list's computed offset becomes its top margin.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pinnedHeader.getLayoutParams();
        params.topMargin = top;
        pinnedHeader.setLayoutParams(params);
    }

    @Override
    public void setHeaderVisibility(int visibility) {
        // Ignored while the fetching spinner hides the list, so scroll callbacks cannot reveal the
        // header during a fetch.
        if (pinnedHeaderHidden == false){
            pinnedHeader.setVisibility(visibility);
        }
    }

    @Override
    public int getHeaderTop() {
        // Bottom edge reported to the list: e.g. padding 4 and height 48 give 52.
        return pinnedHeader.getPaddingTop() + pinnedHeader.getHeight() ;
    }

    //-------------- FacebookInviteListener  ---------------------------------
    @Override
    public void onFacebookInviteFailed(String errorCause) {
        // The screen stays open after this error, so the user can press Done again or cancel.
        showErrorMessage(R.string.FINDFRIENDS_FACEBOOK_INVITE_ERROR_TITLE, R.string.FINDFRIENDS_FACEBOOK_INVITE_ERROR_MESSAGE, R.string.FINDFRIENDS_FACEBOOK_INVITE_ERROR_BUTTON);
    }

    @Override
    public void onFacebookInviteSuccessful(final ArrayList<String> toFacebookIds, final String requestIds, String accessToken) {
        // Keeps only pending invites whose Facebook id came back in toFacebookIds, tagging each
        // with the access token; e.g. three pending and two returned ids yield two tracked
        // friends.
        final ArrayList<Friend> trackInvitations = new ArrayList<Friend>();

        for (Friend f: facebookInvites){
            if (toFacebookIds.contains(f.getFacebookId())){
                f.setFacebookToken(accessToken);
                trackInvitations.add(f);
            }
        }

        if (trackInvitations.size() > 0){
            // Permissions are ensured first, then the invites are registered through
            // klipController; both callbacks are delivered through this activity's handlers.
            klipController.ensureFacebookPermissions(this,
                    SocialChannelUtils.SocialAction.INVITE,
                    new AsyncOperationCompletedHandlerableObserver<Void>(){
                @Override
                public Handler getHandler() {
                    return FindFriendsActivityEx.this.getHandler();
                }

                @Override
                public void onAsyncOperationCompleted(Void result) {
                    klipController.inviteFacebookFriends(requestIds,
                            trackInvitations,
                            new AsyncOperationCompletedHandlerableObserver<Boolean>(){

                        @Override
                        public Handler getHandler() {
                            return FindFriendsActivityEx.this.handler;
                        }

                        @Override
                        public void onAsyncOperationCompleted(Boolean isSuccessful) {
                            Event eventLog = new Event("Find-friends-invite");
                            eventLog.addProperty("Invite-medium", "Facebook");
                            eventLog.addProperty("Invites-sent-count", toFacebookIds.size());
                            eventLog.addProperty("User-id", klipController.getLoggedInUserId());
                            klipController.sendEvent(eventLog);

                            // The Facebook invites were just reported here, so zeroing their
                            // counter keeps sendSelectCountStats from reporting them again on
                            // destroy.
                            statsCounters.put(FriendsSectionType.FACEBOOK, 0);

                            Event eventActionLog = new Event("Facebook-social-mode-actions");
                            eventActionLog.addProperty("action", "invite");
                            klipController.sendEvent(eventActionLog);

                            finish();
                            overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
                        }
                    });
                }
            });
        }
        else {
            // No returned id matched a pending invite, so nothing is registered and the screen
            // just closes.
            finish();
            overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
        }
    }

    protected void showErrorMessage(int titleResId, int messageResId, int buttonLabelResId){
        // Skipped while finishing, since the dialog would belong to a window being torn down.
        if (!isFinishing()){
            final OneButtonMessageDialog messageDialog = new OneButtonMessageDialog(this,
                    getResources().getString(titleResId),
                    getResources().getString(messageResId),
                    getResources().getString(buttonLabelResId));

            // The click listener is attached in onShow, once the dialog is displayed; clicking
            // only dismisses it.
            messageDialog.setOnShowListener(new DialogInterface.OnShowListener(){
                @Override
                public void onShow(DialogInterface dialog) {
                    messageDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            messageDialog.dismiss();
                        }
                    });
                }
            });

            messageDialog.show();
        }
    }

    @Override
    public void onFacebookInviteCancelled() {
        // Closes without the slide-down animation used by the other exits.
        finish();
    }


    //-------------------  ActionListener --------------------------
    @Override
    public void refreshContent() {
        // Uses the cached User when the model has one; otherwise asks for it asynchronously, and a
        // null result there is handled by doUpdateSocialChannelsUi as unknown state.
        if (klipController.getKlipModel() != null){
            User result = klipController.getKlipModel().getUser() ;
            if (result != null){
                doUpdateSocialChannelsUi(result);
                return;
            }
        }

        klipController.getUserAsync(klipController.getLoggedInUserId(), new AsyncOperationCompletedHandlerableObserver<User>(){
            @Override
            public void onAsyncOperationCompleted(User result) {
                doUpdateSocialChannelsUi(result);
            }

            @Override
            public Handler getHandler() {
                return FindFriendsActivityEx.this.getHandler();
            }
        });
    }


    @Override
    public void onLoginClicked() {
    }


    @Override
    public void onInviteFriendClicked(Friend friend) {
        if (friend != null){
            selectedUsers.add(friend);
        }
    }

    @Override
    public void onInviteAllFriendsClicked(ArrayList<Friend> friends) {
        // Repeated "invite all" taps add no duplicates to the set.
        selectedUsers.addAll(friends);
    }

    @Override
    public boolean onInfoItemClicked(PagedFriendsAdapter sourceAdapter, FriendsSectionType type, PagedFriendsAdapter.ViewItemType viewItemType) {
        // Consumed only for the webmail section when its adapter offers the connect option; that
        // case returns true even when no cached User exists and no login opens.
        boolean consume = false;

        if (type == FriendsSectionType.WEBMAIL && sourceAdapter.getOfferWebmailConnectOption()){
            if (klipController.getKlipModel() != null){
                User result = klipController.getKlipModel().getUser() ;
                if (result != null){
                    doWebmailLogin(result);
                }
            }
            consume = true;
        }

        return consume;
    }

    //-------------------  LongOperationListener -------------------
    public void showFetchingProgress(boolean visible){
        // While fetching, the list and pinned header are hidden and pinnedHeaderHidden is set;
        // when done both are shown again and the flag cleared.
        if (visible){
            fetchingProgress.setVisibility(View.VISIBLE);
            if (listView != null){
                listView.setVisibility(View.INVISIBLE);
            }

            if (pinnedHeader != null){
                pinnedHeader.setVisibility(View.INVISIBLE);
            }
            pinnedHeaderHidden = true;
        }
        else {
            fetchingProgress.setVisibility(View.INVISIBLE);
            if (listView != null){
                listView.setVisibility(View.VISIBLE);
            }

            if (pinnedHeader != null){
                pinnedHeader.setVisibility(View.VISIBLE);
            }
            pinnedHeaderHidden = false;
        }
    }

    @Override
    public void showOperationInProgress(boolean isInProgress) {
        showFetchingProgress(isInProgress);
    }

    //----------------------------------------------------------
    // Implementation of InviteStatsTracker
    @Override
    public void resetAll() {
        // Clears, then seeds all six section types with zero.
        if (statsCounters == null){
            statsCounters = new HashMap<SectionedFindFriendsAdapter.FriendsSectionType, Integer>();
        }
        statsCounters.clear();

        statsCounters.put(FriendsSectionType.FACEBOOK, 0);
        statsCounters.put(FriendsSectionType.KLIP, 0);

        statsCounters.put(FriendsSectionType.ADDRESSBOOK, 0);
        statsCounters.put(FriendsSectionType.FEATURED, 0);
        statsCounters.put(FriendsSectionType.WEBMAIL, 0);
        statsCounters.put(FriendsSectionType.TWITTER, 0);
    }

    @Override
    public void resetStats(FriendsSectionType type) {
        // Writes zero, which also creates the entry for a type not yet present.
        statsCounters.put(type, 0);
    }


    protected int sendSelectCountStats(){
        // Sends one event per section with a positive count, zeroes that count and returns the
        // sum; e.g. FACEBOOK 2 and ADDRESSBOOK 3 send two events and return 5, and an immediate
        // second call returns 0.
        int totalCount = 0;

        for (FriendsSectionType key: statsCounters.keySet()){
            int counter = statsCounters.get(key);
            if (counter > 0){
                totalCount += counter;
                Event eventLog = new Event("Find-friends-invite");
                eventLog.addProperty("Invite-medium",  FriendsInviteManager.getInviteMediumByType(key));
                eventLog.addProperty("Invites-sent-count", counter);
                eventLog.addProperty("User-id", klipController.getLoggedInUserId());
                klipController.sendEvent(eventLog);
                statsCounters.put(key, 0);
            }
        }

        return totalCount;
    }


    @Override
    public void incrementSelectCount(FriendsSectionType type, int increments) {
        // Unboxing throws if the type has no entry; with an entry, e.g. 2 plus increments 3, the
        // stored count becomes 5.
        int counter = statsCounters.get(type);

        counter += increments;
        statsCounters.put(type, counter);
    }

    //---------------------------------------------------------
    // Implement support for Android 3.0+
    @Override
    public void doOnConfigurationChanged(Configuration newConfig) {
        // Only tablets on API 11 or newer rebuild the layout on a configuration change; others
        // keep their current views.
        if (Build.VERSION.SDK_INT >= 11){
            if (DisplayUtils.amIOnTablet(this)){
                changeContentView();
            }
        }
    }


    private void changeContentView() {
        // Nulling adapter, header and list makes initViews build new ones on the fresh layout, and
        // setting the mask to FLAG_UNKNOWN makes the following user update redo every section and
        // refetch without a refresh reset.
        if (adapter != null){
            adapter.clean();
        }
        adapter = null;
        pinnedHeader = null;
        listView = null;
        lastSocialChannelFlags = FLAG_UNKNOWN;
        emailInitialized = false;
        twitterInitialized = false;
        facebookInitialized = false;
        pinnedHeaderHidden = false;

        // Recreated before initViews so the new adapter is wired to fresh managers.
        fetchManager = new FetchManager(this.getHandler(), socialService);
        inviteManager = new FriendsInviteManager(this);

        int fallbackDisplayWidth = DisplayUtils.getFallbackDisplayWidth(FindFriendsActivityEx.this);
        initContentView(fallbackDisplayWidth);

        initViews();
        if (klipController.getKlipModel() != null){
            User result = klipController.getKlipModel().getUser() ;
            if (result != null){
                doUpdateSocialChannelsUi(result);
            }
        }

        // Restores a non-blank query. setText fires the new watcher, whose remembered letter
        // starts empty, so enterUsernameCount rises by one and applySearchFilter runs again; the
        // debounce cancels the first pending message, so only one search runs.
        if (lastQueryString != null && lastQueryString.trim().length() > 0){
            applySearchFilter(lastQueryString);

            // Restore search box
            KlipEditText searchBox = findViewById(R.id.search_box);
            searchBox.setText(lastQueryString);
        }
    }



}
