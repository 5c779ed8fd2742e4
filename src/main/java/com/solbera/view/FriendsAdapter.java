/*
 * Backs a sectioned find-friends list. Rows come from Facebook, Twitter, Klip, featured, address
 * book and webmail sources, and a ContactProviderIndexer groups them into sections; the indexer is
 * rebuilt whenever rows move. Each section shows a placeholder row while loading, when empty, or
 * after all its rows were acted on. Remote pages are fetched on plain worker threads, posted back
 * through the activity's handler, and inserted at computed positions until each source's first
 * reported total is reached. Row and header buttons follow, invite or queue friends through
 * KlipController and then remove the rows. A text filter swaps friendsData for a filtered copy
 * while originalValues holds every row, and add, remove and clear target that master list until an
 * empty prefix is published.
 */
package com.solbera.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.controller.KlipController;
import com.solbera.controller.async.callback.Handlerable;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.ContactProviderIndexer;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.FilterService;
import com.solbera.model.domain.Friend;
import com.solbera.model.domain.FriendFilter;
import com.solbera.model.domain.Friends;
import com.solbera.model.domain.KlipAccount;
import com.solbera.model.service.PhotoService;
import com.solbera.model.service.SocialService;
import com.solbera.utils.ExceptionUtils;
import com.solbera.utils.ProfilePhotoFetcher;
import com.solbera.utils.SocialChannelUtils;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.peterkuterna.android.apps.pinnedheader.PinnedHeaderListView;

/**
 * Extends ArrayAdapter but keeps its own friendsData list. The superclass is built without a list,
 * so every read and write method below is overridden to use friendsData or originalValues. The
 * code uses fixed section numbers: 0 featured, 1 Facebook, 2 Twitter, 3 Klip and 5 webmail, and
 * the badge and label arrays put address book at 4.
 */
public class FriendsAdapter extends ArrayAdapter<Friend> implements Filterable, SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

    /**
     * Callbacks run before the adapter's own invite or follow work. Any exception they throw is
     * caught and dropped, and ExceptionUtils carries a tag only for the duration of the call.
     */
    public interface ActionListener {
        public void onInviteAllFriendsClicked(ArrayList<Friend> currentValues);
        public void onInviteFriendClicked(Friend value);
    }

    /**
     * Page size passed to every remote fetch; the offsets then advance by the count each page
     * reports.
     */
    private static final int PAGESIZE = 26;

    /**
     * Fixed first name given to every placeholder row, whether it is built in createPlaceholders
     * or in addAllInvitedPlaceholder.
     */
    private static final String DUMMY_FRIEND_NAME = "c7effa1e-16de-4bd3-ba20-87b7ad227c43";

    /**
     * Section that never shows a header action button, in bound headers and in pinned headers
     * alike.
     */
    private static final int FEATURED_SECTION_INDEX = 0;

    private Context context;

    /**
     * Rows the list view shows. The constructor stores the caller's list object itself, so caller
     * and adapter share it until a filter publish replaces it with the filter's own list.
     */
    private ArrayList<Friend> friendsData;
    /**
     * This is non-null once the filter has run, until an empty prefix is published. It holds all
     * rows, and friendsData then holds the filtered view.
     */
    private ArrayList<Friend> originalValues;

    /**
     * Handler of the owning activity. Fetch threads post their results through it, and the
     * controller callbacks return it from getHandler.
     */
    private Handler handler;

    /**
     * Per source, the total reported by the first page. A later page never overwrites it.
     */
    private Map<FilterService, Integer> totalItemsForFilterService = new ConcurrentHashMap<FilterService, Integer>();
    /**
     * Per source, the offset for the next page. It is set to 0 when a task for the source is first
     * created and is increased by each page's count.
     */
    private Map<FilterService, Integer> fetchedItemsForFilterService = new ConcurrentHashMap<FilterService, Integer>();
    /**
     * Rows inserted per section number since the last clearState. The counts are only ever
     * incremented, and checkNoResults reads them to decide whether a section is empty.
     */
    private Map<Integer, Integer> friendsInSectionCount = new ConcurrentHashMap<Integer, Integer>();
    /**
     * Featured friends already inserted during the current Klip fetch; a later klip or featured
     * row equal to one of them is skipped. The set is created when a Klip task is made at offset
     * 0, so a klip or featured row needs a Klip task to have been created first.
     */
    private ArrayList<Friend> featuredKlippers;
    /**
     * Webmail counterparts of the two per-source maps; the total is taken from the first non-empty
     * webmail page.
     */
    private int totalWebmailItemsToFetchCount = 0;
    private int fetchedWebmailItemsCount = 0;

    /**
     * Accounts whose credentials build the Facebook and Twitter fetch filters. When an account is
     * null, that source shows no results instead of fetching.
     */
    private KlipAccount facebookAccount;
    private KlipAccount twitterAccount;
    /**
     * Badge drawables indexed by section number. badges720 is chosen only when the fallback
     * display width is exactly 720.
     */
    private int[] badges = new int[] {R.drawable.badge_featured_480, R.drawable.badge_facebook_480, R.drawable.badge_twitter_480, R.drawable.badge_klip_480, R.drawable.badge_addressbook_480, R.drawable.badge_email_480};
    private int[] badges720 = new int[] {R.drawable.badge_featured_480, R.drawable.badge_facebook_480, R.drawable.badge_twitter_480, R.drawable.badge_klip_480, R.drawable.badge_addressbook_480, R.drawable.badge_email_480};
    /**
     * Header and row button labels indexed by section number. Rows only ever use index 0, for klip
     * and featured, or index 2, for every other origin.
     */
    private int[] headerButtonLabels = new int[] {R.string.findfriendsHeaderButtonLabelKlip, R.string.findfriendsHeaderButtonLabelFacebook, R.string.findfriendsHeaderButtonLabelTwitter, R.string.findfriendsHeaderButtonLabelKlip, R.string.findfriendsHeaderButtonLabelAddressBook, R.string.findfriendsHeaderButtonLabelAddressBook};
    private int[] itemButtonLabels = new int[] {R.string.findfriendsItemButtonLabelKlip, R.string.findfriendsItemButtonLabelFacebook, R.string.findfriendsItemButtonLabelTwitter, R.string.findfriendsItemButtonLabelKlip, R.string.findfriendsItemButtonLabelAddressBook, R.string.findfriendsItemButtonLabelAddressBook};
    /**
     * Filled in the constructor: red text for sections 0 and 3, black for the others.
     */
    private int[] headerButtonColors = new int[] {0,0,0,0,0,0};
    /**
     * Rows removed by the most recent header action; a new list is made for each one.
     */
    private ArrayList<Friend> friendAccountsToInvite = new ArrayList<Friend>();
    /**
     * Facebook friends queued by row or header actions instead of being invited here; the caller
     * reads them through getFacebookFriendsToInvite.
     */
    private ArrayList<Friend> facebookFriendsToInvite = new ArrayList<Friend>();
    /**
     * Avatar drawable and photo size, both chosen in the constructor from the display width.
     */
    private int genericProfileResource = -1;
    private int profilePictureSize = 48;
    private SocialService socialService = null;
    private KlipController klipController = null;
    private ActionListener actionListener = null;
    /**
     * Guards the switches between friendsData and originalValues. performFiltering reads them on
     * the filter's worker thread while the UI thread adds and removes rows.
     */
    private final Object dataLock = new Object();
    /**
     * The five fixed placeholder rows. createPlaceholders sets their origin and type, and fetch
     * results can turn the type into no-results. The same instances are found again by getPosition
     * and removed by removePlaceholderForSection.
     */
    Friend featuredSectionFriend = new Friend();
    Friend facebookSectionFriend = new Friend();
    Friend twitterSectionFriend = new Friend();
    Friend klipSectionFriend = new Friend();
    Friend webmailSectionFriend = new Friend();
    /**
     * Section numbers whose placeholder row is still expected in the list; only the presence of a
     * key counts. The insertion-position helpers use it to decide whether a section still ends in
     * its placeholder.
     */
    private Map<Integer, Boolean> dummySectionVisible = new HashMap<Integer, Boolean>();

    private ProfilePhotoFetcher photoFetcher;

    /**
     * Recreated after each batch of row changes, so that section lookups match friendsData.
     * appendFetchedFriends reads positions from it once and then adjusts them itself while it
     * inserts a page.
     */
    private SectionIndexer categoryIndexer;

    FriendsFilter searchFilter;
    /**
     * Set while a row's slide-out animation runs. Row and header clicks are ignored until the
     * delayed removal clears it.
     */
    private boolean inAnimatedRemoval = false;

    /**
     * Needs a BaseKlipActivity for its handler. The placeholders are created before the indexer
     * exists, so the notifications they raise go through the null-indexer fallbacks of the
     * SectionIndexer methods.
     */
    public FriendsAdapter(BaseKlipActivity context, int resourceId,
                          int textViewResourceId, ArrayList<Friend> list,
                          SocialService socialService, PhotoService photoService,
                          KlipController klipController,  ActionListener actionListener) {

        super(context, textViewResourceId);

        this.friendsData = list;
        this.socialService = socialService;
        this.klipController = klipController;
        this.actionListener = actionListener;
        this.searchFilter = new FriendsFilter();
        this.context = context;
        this.handler = context.getHandler();

        this.headerButtonColors[0] = context.getResources().getColor(R.color.findFriendsButtonRedText);
        this.headerButtonColors[1] = context.getResources().getColor(R.color.findFriendsButtonBlackText);
        this.headerButtonColors[2] = context.getResources().getColor(R.color.findFriendsButtonBlackText);
        this.headerButtonColors[3] = context.getResources().getColor(R.color.findFriendsButtonRedText);
        this.headerButtonColors[4] = context.getResources().getColor(R.color.findFriendsButtonBlackText);
        this.headerButtonColors[5] = context.getResources().getColor(R.color.findFriendsButtonBlackText);
        
        // A width below 720 selects the 48 avatar and size: for example, a width of 480 gives
        // avatar_empty_48 and 48, while 720 or more gives the 64 variants.
        int widthInDp = DisplayUtils.getFallbackDisplayWidth(context);

        if( widthInDp < 720) {
            genericProfileResource = R.drawable.avatar_empty_48;
            profilePictureSize = 48;
        } else {
            genericProfileResource = R.drawable.avatar_empty_64;
            profilePictureSize = 64;
        }

        // Built after the size is chosen, so fetched photos use profilePictureSize.
        photoFetcher = new ProfilePhotoFetcher(context, profilePictureSize, photoService, 86400000L);

        // Placeholders first, then all five placeholder sections flagged visible, and only then
        // the indexer is built over the resulting list.
        createPlaceholders();
        setDummySectionsVisible(true);

        this.categoryIndexer = new ContactProviderIndexer(this);
    }

    @Override
    public Filter getFilter() {
        return searchFilter;
    }

    /**
     * Removes the fixed placeholder instance for a section number and forgets its visible flag.
     * Section 4, or any other number, removes no row but still drops the map entry. Afterwards,
     * insertion positions for that section step one past the indexer's last position.
     */
    public void removePlaceholderForSection(int section) {
        switch (section) {
            case 0:
                remove(featuredSectionFriend);
                break;
            case 1:
                remove(facebookSectionFriend);
                break;
            case 2:
                remove(twitterSectionFriend);
                break;
            case 5:
                remove(webmailSectionFriend);
                break;
            case 3:
                remove(klipSectionFriend);
                break;
        }
        dummySectionVisible.remove(section);
        notifyDataSetChanged();
    }

    /**
     * Each of the first four is inserted at 0, so every later insert lands above the earlier ones.
     * The result is featured, Facebook, Twitter and Klip at the top, with webmail appended at the
     * end. The getPosition checks keep a second call from adding the same instance twice, while
     * every call resets all five rows to the loading type.
     */
    public void createPlaceholders() {

        int insertionPoint = 0;

        klipSectionFriend.setOrigin("klip");
        klipSectionFriend.setFirstName(DUMMY_FRIEND_NAME);
        klipSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_LOADING);
        if (getPosition(klipSectionFriend) == -1) {
            insert(klipSectionFriend, insertionPoint);
        }

        twitterSectionFriend.setOrigin("twitter");
        twitterSectionFriend.setFirstName(DUMMY_FRIEND_NAME);
        twitterSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_LOADING);
        if (getPosition(twitterSectionFriend) == -1) {
            insert(twitterSectionFriend, insertionPoint);
        }

        facebookSectionFriend.setOrigin("facebook");
        facebookSectionFriend.setFirstName(DUMMY_FRIEND_NAME);
        facebookSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_LOADING);
        if (getPosition(facebookSectionFriend) == -1) {
            insert(facebookSectionFriend, insertionPoint);
        }

        featuredSectionFriend.setOrigin("featured");
        featuredSectionFriend.setFirstName(DUMMY_FRIEND_NAME);
        featuredSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_LOADING);
        if (getPosition(featuredSectionFriend) == -1) {
            insert(featuredSectionFriend, insertionPoint);
        }
        
        webmailSectionFriend.setOrigin("webmail");
        webmailSectionFriend.setFirstName(DUMMY_FRIEND_NAME);
        webmailSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_LOADING);
        if (getPosition(webmailSectionFriend) == -1) {
            add(webmailSectionFriend);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return friendsData.size();
    }

    @Override
    public Friend getItem(int position) {
        return friendsData.get(position);
    }

    @Override
    public int getPosition(Friend item) {
        return friendsData.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void add(Friend object) {
        synchronized (dataLock) {
            if (originalValues != null) {
                originalValues.add(object);
            } else {
                friendsData.add(object);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Checks the master list while filtering, so a row that the filter hides still counts as
     * present.
     */
    public boolean contains(Friend object) {
        synchronized (dataLock) {
            if (originalValues != null) {
                return originalValues.contains(object);
            } else {
                return friendsData.contains(object);
            }
        }
    }

    @Override
    public void addAll(Collection<? extends Friend> collection) {
        synchronized (dataLock) {
            if (originalValues != null) {
                originalValues.addAll(collection);
            } else {
                friendsData.addAll(collection);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void addAll(Friend... items) {
        synchronized (dataLock) {
            if (originalValues != null) {
                Collections.addAll(originalValues, items);
            } else {
                Collections.addAll(friendsData, items);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void insert(Friend object, int index) {
        synchronized (dataLock) {
            friendsData.add(index, object);
        }
        notifyDataSetChanged();
    }

    @Override
    public void remove(Friend object) {
        synchronized (dataLock) {
            if (originalValues != null) {
                originalValues.remove(object);
                if(friendsData!=null) {
                    friendsData.remove(object);
                }
            } else {
                friendsData.remove(object);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        synchronized (dataLock) {
            if (originalValues != null) {
                originalValues.clear();
            } else {
                friendsData.clear();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * View holder, kept as the row view's tag and also as the item button's tag. The click
     * listener can thus read the row's current itemPosition after the view has been recycled.
     */
    private class FriendViewMeta {
        ImageView contactPhoto;
        int itemPosition;
        String origin;
        Button itemActionButton;
        Button headerActionButton;
        TextView allInvitedLabel;
        KlipTextView headerText;
        ImageView headerBadge;
        KlipTextView itemText;
        KlipTextView itemDetails;
        View itemRootView;
        View contactDetailsLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            // The context must be an Activity; its inflater builds the row layout.
            LayoutInflater vi = ((Activity)getContext()).getLayoutInflater();
            view = vi.inflate(R.layout.friends_list_item, parent, false);
        }

        FriendViewMeta viewMeta = (FriendViewMeta)view.getTag();

        boolean isPlaceHolder = false;

        if (view != null) {

            viewMeta = (FriendViewMeta)view.getTag();
            if (viewMeta == null) {
                viewMeta = new FriendViewMeta();
                viewMeta.itemText = (KlipTextView)view.findViewById(R.id.item_text);
                viewMeta.itemDetails = (KlipTextView)view.findViewById(R.id.item_details);
                viewMeta.contactPhoto = (ImageView)view.findViewById(R.id.contactPhoto);
                viewMeta.itemActionButton = (Button)view.findViewById(R.id.itemActionButton);
                viewMeta.headerActionButton = (Button)view.findViewById(R.id.headerActionButton);
                viewMeta.itemRootView = view.findViewById(R.id.section_item_layout);
                viewMeta.contactDetailsLayout = view.findViewById(R.id.contactDetailsLayout);
                viewMeta.allInvitedLabel = (TextView)view.findViewById(R.id.item_allinvited_text);

                // The listener is attached once per new holder. It reads the holder back from the
                // button tag, which is set again on every bind below.
                viewMeta.itemActionButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FriendViewMeta meta = (FriendViewMeta)v.getTag();
                        doItemActionInvoked(meta.itemPosition,  meta.itemRootView);
                    }
                });

                view.setTag(viewMeta);
            }

            // Reset to the generic avatar before any fetch, so a recycled view does not show the
            // previous row's photo while this row's photo loads or when this row has none.
            setEmptyAvatarImage(viewMeta.contactPhoto);

            Friend friendAccount = getItem(position);

            viewMeta.itemActionButton.setTag(viewMeta);

            viewMeta.itemPosition = position;
            viewMeta.origin = null;
            viewMeta.itemDetails.setText("");

            // Address book and webmail rows show their first email as the details and build the
            // name from the first and last names.
            if (friendAccount.getOrigin().equals("addressbook") || friendAccount.getOrigin().equals("webmail")){
                List<String> emails = friendAccount.getEmails();
                String email = null;
                if (emails != null && emails.size() > 0) {
                    email = emails.get(0);
                    viewMeta.itemDetails.setText(email);
                } else {
                    viewMeta.itemDetails.setText("");
                }
                
                String firstAndLastNames = null;
                if (friendAccount.getFirstName() != null) {
                    firstAndLastNames = friendAccount.getFirstName();
                }
                
                // The last name is appended only when it differs from the first email. For
                // example, first Ana and last Lee give Ana Lee, while both null give an empty name
                // that falls back to getNameFromEmail.
                if(friendAccount.getLastName() != null) {
                    if (!friendAccount.getLastName().equals(email)) {
                        firstAndLastNames = (firstAndLastNames != null ? firstAndLastNames + " " : "") + friendAccount.getLastName();
                    }
                } else {
                    if(firstAndLastNames == null) {
                        firstAndLastNames = "";
                    }
                }
                
                if (firstAndLastNames.equals("")) {
                    firstAndLastNames = friendAccount.getNameFromEmail();
                }

                viewMeta.itemText.setText(firstAndLastNames);

                // Non-Klip rows use the label and colour at index 2; klip and featured rows use
                // index 0 instead.
                viewMeta.itemActionButton.setText(
                        itemButtonLabels[2]);
                viewMeta.itemActionButton.setTextColor(
                        headerButtonColors[2]);
                viewMeta.itemDetails.setVisibility(View.VISIBLE);

                String profilePhotoUrl = friendAccount.getProfilePhotoUrl();
                if (profilePhotoUrl != null) {
                    
                    photoFetcher.setFacebookProfileImage(profilePhotoUrl,
                            viewMeta.contactPhoto, genericProfileResource);
                }
            } else if (friendAccount.getOrigin().equals("klip") || friendAccount.getOrigin().equals("featured")) {

                // Klip and featured rows prefer the handle, prefixed with @, as details, and fall
                // back to the first email. With neither, the details stay empty from the reset
                // above.
                if (friendAccount.getLastName() != null) {
                    viewMeta.itemText.setText(friendAccount.getFirstName() + " " + friendAccount.getLastName());
                } else {
                    viewMeta.itemText.setText(friendAccount.getFirstName());
                }

                if (friendAccount.getHandle() != null) {
                    viewMeta.itemDetails.setText("@" + friendAccount.getHandle());
                } else {
                    List<String> emails = friendAccount.getEmails();
                    if (emails != null && emails.size() > 0) {
                        viewMeta.itemDetails.setText(emails.get(0));
                    }
                }

                viewMeta.itemActionButton.setText(
                        itemButtonLabels[0]);
                viewMeta.itemActionButton.setTextColor(
                        headerButtonColors[0]);
                viewMeta.itemDetails.setVisibility(View.VISIBLE);

                if (friendAccount.getUid() != null) {
                    photoFetcher.setKlipProfileImage(friendAccount.getUid(),
                            viewMeta.contactPhoto, genericProfileResource);
                }

            } else if (friendAccount.getOrigin().equals("facebook")) {
                
                // Facebook rows hide the details line and show only the Facebook name.
                viewMeta.itemText.setText(friendAccount.getFacebookName());
                viewMeta.itemDetails.setVisibility(View.GONE);

                viewMeta.itemActionButton.setText(
                        itemButtonLabels[2]);
                viewMeta.itemActionButton.setTextColor(
                        headerButtonColors[2]);

                String profilePhotoUrl = friendAccount.getProfilePhotoUrl();
                if (profilePhotoUrl != null) {
                    photoFetcher.setFacebookProfileImage(profilePhotoUrl,
                            viewMeta.contactPhoto, genericProfileResource);
                }
            } else if (friendAccount.getOrigin().equals("twitter")) {
                // Twitter rows show the screen name with an @ prefix and request the photo by that
                // screen name.
                viewMeta.itemText.setText(friendAccount.getTwitterName());
                viewMeta.itemDetails.setVisibility(View.VISIBLE);
                viewMeta.itemDetails.setText("@" + friendAccount.getTwitterScreenName());

                viewMeta.itemActionButton.setText(
                        itemButtonLabels[2]);
                viewMeta.itemActionButton.setTextColor(
                        headerButtonColors[2]);

                photoFetcher.setTwitterProfileImage(friendAccount.getTwitterScreenName(),
                        viewMeta.contactPhoto, genericProfileResource);
            }

            // Placeholder rows reuse this view to show one status text picked by type: loading, no
            // results, or all invited. All invited gets followed wording in the klip and featured
            // sections.
            if (friendAccount.isPlaceholder()) {
                isPlaceHolder = true;

                switch (friendAccount.getFriendType()) {
                    case PLACEHOLDER_LOADING:
                        viewMeta.allInvitedLabel.setText(R.string.FRIENDS_RESULT_FETCHING);
                        break;
                    case PLACEHOLDER_NO_RESULTS:
                        viewMeta.allInvitedLabel.setText(R.string.FRIENDS_NO_RESULTS);
                        break;
                    case PLACEHOLDER_ALL_INVITED:
                        if (friendAccount.getOrigin().equals("klip") || friendAccount.getOrigin().equals("featured")) {
                            viewMeta.allInvitedLabel.setText(R.string.FRIENDS_ALL_FOLLOWED);
                        } else {
                            viewMeta.allInvitedLabel.setText(R.string.FRIENDS_ALL_INVITED);
                        }
                        break;
                }
            }
        }

        // configurePlaceholderView runs last, so a placeholder that heads its section still loses
        // the header button that bindSectionHeader made visible.
        bindSectionHeader(view, position);

        configurePlaceholderView(viewMeta, isPlaceHolder);

        return view;
    }

    /**
     * Placeholders hide the photo, the buttons and the details and show only the status label.
     * Normal rows reverse each of these settings, which recycled views need.
     */
    private void configurePlaceholderView(FriendViewMeta viewMeta, boolean isPlaceHolder) {
        if (isPlaceHolder) {
            viewMeta.contactPhoto.setVisibility(View.GONE);
            viewMeta.itemActionButton.setVisibility(View.GONE);
            viewMeta.headerActionButton.setVisibility(View.GONE);
            viewMeta.contactDetailsLayout.setVisibility(View.GONE);
            viewMeta.allInvitedLabel.setVisibility(View.VISIBLE);
        } else {
            viewMeta.contactPhoto.setVisibility(View.VISIBLE);
            viewMeta.itemActionButton.setVisibility(View.VISIBLE);
            viewMeta.headerActionButton.setVisibility(View.VISIBLE);
            viewMeta.contactDetailsLayout.setVisibility(View.VISIBLE);
            viewMeta.allInvitedLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a row button. It notifies the listener and starts the follow or invite that matches
     * the row's origin. If one was started, it slides the row out and removes it once the
     * animation's duration has passed; clicks during that interval are ignored.
     */
    protected void doItemActionInvoked(final int itemPosition,  final View rootItemView) {
        if (!inAnimatedRemoval) {
            final Friend selectedFriend = getItem(itemPosition);

            boolean asyncActionRunning = false;

            if (this.actionListener != null) {
                try {
                    ExceptionUtils.setTag("onInviteFriendClicked");
                    this.actionListener.onInviteFriendClicked(selectedFriend);
                } catch(Exception ex) {} finally {
                    ExceptionUtils.setTag(null);
                }
            }

            // Klip and featured rows are followed, and address book, webmail and Twitter rows are
            // invited one at a time. Facebook rows are only queued for the caller, yet still count
            // as started, so the row is removed.
            if (selectedFriend.getOrigin().equals("klip") || selectedFriend.getOrigin().equals("featured")) {
                asyncActionRunning = doFollowFriend(selectedFriend, "Klip");
            } else if (selectedFriend.getOrigin().equals("addressbook")) {
                ArrayList<Friend> friends = new ArrayList<Friend>();
                friends.add(selectedFriend);
                asyncActionRunning = doInviteFriends(
                                        friends,
                                        "Addressbook");
            } else if (selectedFriend.getOrigin().equals("webmail")) {
                ArrayList<Friend> friends = new ArrayList<Friend>();
                friends.add(selectedFriend);
                asyncActionRunning = doInviteFriends(
                                        friends,
                                        "Webmail");
            } else if (selectedFriend.getOrigin().equals("facebook")) {
                getFacebookFriendsToInvite().add(selectedFriend);
                asyncActionRunning = true;
            } else if (selectedFriend.getOrigin().equals("twitter")) {
                ArrayList<Friend> friends = new ArrayList<Friend>();
                friends.add(selectedFriend);
                asyncActionRunning = doInviteFriends(
                                        friends,
                                        "Twitter");
            }

            if (asyncActionRunning) {
                Animation slideLeftAnim = AnimationUtils.loadAnimation(context, R.anim.friend_invite);
                // The removal is posted with this same duration, so it happens as the slide ends.
                slideLeftAnim.setDuration(250);
                rootItemView.startAnimation(slideLeftAnim);
                inAnimatedRemoval = true;

                // A new Handler binds to the calling thread, which is the UI thread handling the
                // click.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        inAnimatedRemoval = false;

                        // Determine if we are removing the last element in the section
                        int section = getSectionForPosition(itemPosition);
                        // A row is the last of its section when it is the section's first row and
                        // the next position belongs to another section; -1 past the end counts as
                        // another section. Example: the Klip section starts at 7 and position 8 is
                        // in section 4. Clicking row 7 adds an all-invited placeholder at 7, and
                        // the friend, now at 8, is then removed.
                        int firstItemPosOfItemsSection = getPositionForSection(section);
                        int firstItemPosOfSectionAfterItemsSection = firstItemPosOfItemsSection + 1 < getCount() ? getSectionForPosition(firstItemPosOfItemsSection + 1) : -1;
                        if (firstItemPosOfItemsSection == itemPosition && firstItemPosOfSectionAfterItemsSection != section) {
                            addAllInvitedPlaceholder(itemPosition, selectedFriend.getOrigin());
                        }

                        remove(selectedFriend);
                        // Rebuilt after the removal, so section lookups match the shortened list.
                        categoryIndexer = new ContactProviderIndexer(FriendsAdapter.this);

                        notifyDataSetChanged();
                    }
                }, slideLeftAnim.getDuration());
            }
        }
    }

    /**
     * Returns true as soon as the chain is started, without waiting, so the result only tells
     * whether klipController exists. The chain first asks the controller for Facebook invite
     * permissions, then sends the invite with the localized message, and finally reports an
     * analytics event with the medium and the count. Both callbacks use the activity handler.
     */
    private boolean doInviteFriends(final List<Friend> selectedFriends, final String origin) {
        if (klipController == null) {
            return false;
        }

        klipController.ensureFacebookPermissions((Activity)this.getContext(), SocialChannelUtils.SocialAction.INVITE, new AsyncOperationCompletedHandlerableObserver<Void>() {
            
            @Override
            public Handler getHandler() {
                return handler;
            }
 
            @Override
            public void onAsyncOperationCompleted(Void results) { 
                klipController.inviteFriends(context.getResources().getString(R.string.INVITE_FRIENDS_MESSAGE), selectedFriends, new AsyncOperationCompletedHandlerableObserver<Boolean>() {
                    
                    @Override
                    public void onAsyncOperationCompleted(Boolean results) {
                        Event event = new Event("Find-friends-invite");
                        event.addProperty("Invite-medium", origin);
                        event.addProperty("Invites-sent-count", selectedFriends.size());
                        event.addProperty("User-id", klipController.getLoggedInUserId());
                        klipController.sendEvent(event);
                    }
                    
                    @Override
                    public Handler getHandler() {
                        return handler;
                    }
                });
            }
        });
        
        return true;
    }

    /**
     * Same chain as doInviteFriends, except that it follows one user by uid with the findfriends
     * tag and reports a count of 1. A row whose origin is not klip or featured returns false, so
     * nothing is animated.
     */
    private boolean doFollowFriend(final Friend selectedFriend, final String origin) {

        if (klipController == null) {
            return false;
        }

        if (!(selectedFriend.getOrigin().equals("klip") || selectedFriend.getOrigin().equals("featured"))) {
            return false;
        }
        
        klipController.ensureFacebookPermissions((Activity)this.getContext(), SocialChannelUtils.SocialAction.FOLLOW, new AsyncOperationCompletedHandlerableObserver<Void>() {
            
            @Override
            public Handler getHandler() {
                return ((Handlerable)getContext()).getHandler();
            }
 
            @Override
            public void onAsyncOperationCompleted(Void results) { 
                klipController.followUser(selectedFriend.getUid(), new AsyncOperationCompletedHandlerableObserver<Boolean>() {
                    
                    @Override
                    public void onAsyncOperationCompleted(Boolean results) {
                        Event event = new Event("Find-friends-invite");
                        event.addProperty("Invite-medium", origin);
                        event.addProperty("Invites-sent-count", 1);
                        event.addProperty("User-id", klipController.getLoggedInUserId());
                        klipController.sendEvent(event);
                    }
                    
                    @Override
                    public Handler getHandler() {
                        return handler;
                    }
                }, "findfriends");
            }
        });
        
        return true;
    }
    
    /**
     * Follows every friend in the list with one controller call after the permission step. The
     * completion callback is empty, because the caller sends its own event.
     */
    private boolean doFollowMany(final ArrayList<Friend> selectedFriends) {
        if (klipController == null) {
            return false;
        }
        klipController.ensureFacebookPermissions((Activity)this.getContext(), SocialChannelUtils.SocialAction.FOLLOW, new AsyncOperationCompletedHandlerableObserver<Void>() {
            
            @Override
            public Handler getHandler() {
                return ((Handlerable)getContext()).getHandler();
            }
 
            @Override
            public void onAsyncOperationCompleted(Void results) {
                klipController.followMany(selectedFriends, new AsyncOperationCompletedHandlerableObserver<Boolean>() {
                    
                    @Override
                    public void onAsyncOperationCompleted(Boolean results) {
                        
                    }
                    
                    @Override
                    public Handler getHandler() {
                        return handler;
                    }
                });
            }
        });
        
        return true;
    }

    /**
     * Acts on a whole section. It removes all of the section's rows, puts an all-invited
     * placeholder in their place, reports an event and notifies the listener. It then follows,
     * queues or invites the removed rows according to the first row's origin.
     */
    protected void doHeaderActionInvoked(int section) {
        if (!inAnimatedRemoval) {
            // The bounds come from the indexer before any removal: from the section's first row up
            // to one before the next section's first row. Example: sections starting at 4 and 9
            // give rows 4 to 8.
            final int firstPos = categoryIndexer.getPositionForSection(section);
            final int lastPos = categoryIndexer.getPositionForSection(section + 1) - 1;

            friendAccountsToInvite = new ArrayList<Friend>();

            // Each removal shifts the next row up to firstPos, so the loop reads firstPos every
            // time and collects the rows in order.
            for (int i = firstPos; i <= lastPos; i++) {
                Friend acc = getItem(firstPos);
                friendAccountsToInvite.add(acc);
                remove(acc);
            }

            // The first removed row decides the origin used for the placeholder and for choosing
            // the action below.
            Friend acc = friendAccountsToInvite.get(0);

            // Adding placeholder for all invited.
            addAllInvitedPlaceholder(firstPos, acc.getOrigin());

            // send event
            Event event = new Event("Find-friends-invite-all-button");
            // Invite-medium here is the localized section title, unlike the fixed medium names
            // used by the per-row events.
            event.addProperty("Invite-medium", getSectionTitle(section));
            event.addProperty("Invites-sent-count", friendAccountsToInvite.size());
            klipController.sendEvent(event);

            if (friendAccountsToInvite.size() > 0 && friendAccountsToInvite.get(0) != null) {
                if (this.actionListener != null) {
                    try {
                        ExceptionUtils.setTag("onInviteAllFriendsClicked");
                        // The listener receives the adapter's own list, which the next header
                        // action replaces.
                        this.actionListener.onInviteAllFriendsClicked(friendAccountsToInvite);
                    } catch(Exception ex) {} finally {
                        ExceptionUtils.setTag(null);
                    }
                }

                // Klip and featured rows are followed in one call, with their own event. Facebook
                // rows are queued, and the others go through doInviteFriends with their medium
                // name.
                if (acc.getOrigin().equals("klip") || acc.getOrigin().equals("featured")) {
                    doFollowMany(friendAccountsToInvite);
                    Event followEvent = new Event("Find-friends-invite");
                    followEvent.addProperty("Invite-medium", "Klip");
                    followEvent.addProperty("Invites-sent-count", friendAccountsToInvite.size());
                    followEvent.addProperty("User-id", klipController.getLoggedInUserId());
                    klipController.sendEvent(followEvent);
                } else if (acc.getOrigin().equals("facebook")) {
                    facebookFriendsToInvite.addAll(friendAccountsToInvite);
                } else if (acc.getOrigin().equals("addressbook")) {
                    doInviteFriends(
                            friendAccountsToInvite,
                            "Addressbook");
                } else if (acc.getOrigin().equals("webmail")) {
                    doInviteFriends(
                            friendAccountsToInvite,
                            "Webmail");
                } else if (acc.getOrigin().equals("twitter")) {
                    doInviteFriends(
                            friendAccountsToInvite,
                            "Twitter");
                }
            }

            categoryIndexer = new ContactProviderIndexer(this);

            notifyDataSetChanged();
        }
    }

    /**
     * Tolerates a null view; it clears the image view's tag together with the image.
     */
    private void setEmptyAvatarImage(ImageView view) {
        if (view != null) {
            view.setImageResource(genericProfileResource);
            view.setTag(null);
        }
    }

    /**
     * Shows the header block only when position is the first row of its section, and fills the
     * title, badge and action button from the section number. Every other row hides the block.
     */
    private void bindSectionHeader(View view, int position) {
        final View sectionHeader = view.findViewById(R.id.section_header_layout);

        final int section = getSectionForPosition(position);

        if (getPositionForSection(section) == position) {
            String title = getSectionTitle(section);

            // getView normally sets the tag already; a missing holder is created so that the
            // header fields can be cached on it.
            FriendViewMeta viewMeta = (FriendViewMeta)view.getTag();

            if (viewMeta == null) {
                viewMeta = new FriendViewMeta();
                view.setTag(viewMeta);
            }

            if (viewMeta.headerText == null) {
                viewMeta.headerText = (KlipTextView)sectionHeader.findViewById(R.id.header_text);
            }

            if (viewMeta.headerBadge == null) {
                viewMeta.headerBadge = (ImageView)sectionHeader.findViewById(R.id.sectionHeaderBadge);
            }

            if (viewMeta.headerActionButton == null) {
                viewMeta.headerActionButton = (Button)sectionHeader.findViewById(R.id.headerActionButton);
            }
            // Stores the section's id string from the indexer on the holder.
            viewMeta.origin = (String)categoryIndexer.getSections()[section];
            // The featured section gets no header button. Every other section gets the label and
            // colour for its number, with the section number as the tag that the click handler
            // reads.
            if (section == FEATURED_SECTION_INDEX) {
                viewMeta.headerActionButton.setVisibility(View.GONE);
            } else {
                viewMeta.headerActionButton.setVisibility(View.VISIBLE);
                viewMeta.headerActionButton.setText(headerButtonLabels[section]);
                viewMeta.headerActionButton.setTextColor(headerButtonColors[section]);
                viewMeta.headerActionButton.setTag(new Integer(section));
                viewMeta.headerActionButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int section = (Integer)v.getTag();
                        doHeaderActionInvoked(section);
                    }
                });
            }

            if (viewMeta.headerText != null) {
                viewMeta.headerText.setText(title);
            }

            if (viewMeta.headerBadge != null) {
                // The 720 badge set is used only when the width is exactly 720.
                if (DisplayUtils.getFallbackDisplayWidth(getContext()) == 720) {
                    viewMeta.headerBadge.setImageResource(badges720[section]);
                } else {
                    viewMeta.headerBadge.setImageResource(badges[section]);
                }
            }

            sectionHeader.setVisibility(View.VISIBLE);
        } else {
            sectionHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the indexer's id string for a section to a localized label. An unknown id is returned
     * as the title itself.
     */
    private String getSectionTitle(int section) {
        String sectionId = (String)categoryIndexer.getSections()[section];
        String title = sectionId;

        if ("featured".equals(sectionId)) {
            title = getContext().getString(R.string.findfriendsSectionLabelFeatured);
        } else if ("klip".equals(sectionId)) {
            title = getContext().getString(R.string.findfriendsSectionLabelKlip);
        } else if ("facebook".equals(sectionId)) {
            title = getContext().getString(R.string.findfriendsSectionLabelFacebook);
        } else if ("twitter".equals(sectionId)) {
            title = getContext().getString(R.string.findfriendsSectionLabelTwitter);
        } else if ("addressbook".equals(sectionId)) {
            title = getContext().getString(R.string.findfriendsSectionLabelAddressBook);
        } else if ("webmail".equals(sectionId)) {
            title = getContext().getString(R.string.findfriendsSectionLabelWebmail);
        }

        return title;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return categoryIndexer == null?-1:categoryIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return categoryIndexer == null?-1:categoryIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return categoryIndexer == null? new String[] {" "} : categoryIndexer.getSections();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView
                && visibleItemCount > 0 && totalItemCount > 0) {

            ((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {}

    @Override
    public int getPinnedHeaderState(int position) {

        // No pinned header without data
        if (categoryIndexer == null || getCount() == 0 || position < 0) {
            return 0;
        }

        int section = getSectionForPosition(position);
        int secPos = getPositionForSection(section + 1);

        // Last item in section: header is pushed up
        if (secPos != -1 && position == secPos - 1) {
            return 2;
        }

        return 1;
    }

    @Override
    public void configurePinnedHeader(View v, int position, int alpha) {
        View headerView = v;

        final int section = getSectionForPosition(position);
        FriendViewMeta viewMeta = (FriendViewMeta)headerView.getTag();

        if (viewMeta == null) {
            viewMeta = new FriendViewMeta();
            viewMeta.headerText = (KlipTextView)headerView.findViewById(R.id.header_text);
            viewMeta.headerBadge = (ImageView)headerView.findViewById(R.id.sectionHeaderBadge);
            viewMeta.headerActionButton = (Button)headerView.findViewById(R.id.headerActionButton);
            viewMeta.headerActionButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int section = (Integer)v.getTag();
                    doHeaderActionInvoked(section);
                }
            });
        }

        String title = getSectionTitle(section);

        viewMeta.headerText.setText(title);
        if (DisplayUtils.getFallbackDisplayWidth(context) == 720) {
            viewMeta.headerBadge.setImageResource(badges720[section]);
        } else {
            viewMeta.headerBadge.setImageResource(badges[section]);
        }

        Friend f = getItem(position);
        // The header button is hidden for the featured section and when the row at position is a
        // placeholder.
        boolean isPlaceholderSection = f != null && f.isPlaceholder();

        if (viewMeta.headerActionButton != null) {
            if (section == FEATURED_SECTION_INDEX || isPlaceholderSection) {
                viewMeta.headerActionButton.setVisibility(View.GONE);
            } else {
                viewMeta.headerActionButton.setVisibility(View.VISIBLE);
                viewMeta.headerActionButton.setText(headerButtonLabels[section]);
                viewMeta.headerActionButton.setTextColor(headerButtonColors[section]);
                viewMeta.headerActionButton.setTag(new Integer(section));
            }
        }
    }

    /**
     * Ignored while a filter is active. A non-empty page removes the webmail placeholder, appends
     * its rows at the end and advances the offset by the page's count. It keeps requesting pages
     * until the first page's total is reached. Example: a total of 60 with 26-row pages fetches
     * offsets 0, 26 and 52, then stops at 60. An empty or failed page only checks for no results.
     */
    public void appendFetchedWebmailFriends(Friends resultList) {
        if (originalValues == null) {
            if (resultList != null && !resultList.getFriends().isEmpty()) {
                removePlaceholderForSection(5);

                if (totalWebmailItemsToFetchCount == 0) {
                    totalWebmailItemsToFetchCount = resultList.getTotalCount();
                }

                for (Friend acc : resultList.getFriends()) {
                    add(acc);
                }

                fetchedWebmailItemsCount += resultList.getCount();

                categoryIndexer = new ContactProviderIndexer(this);
                notifyDataSetChanged();

                if (fetchedWebmailItemsCount < totalWebmailItemsToFetchCount) {
                    fetchRemoteWebmailFriends();
                } else {
                    checkWebmailNoResults();
                }
            } else {
                checkWebmailNoResults();
            }

        }
    }

    /**
     * Marks the webmail placeholder as no-results only while no total has been recorded.
     */
    private void checkWebmailNoResults() {
        if (totalWebmailItemsToFetchCount == 0) {
            webmailSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_NO_RESULTS);
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts one page of a source's results into the right sections and updates the paging state.
     * It removes the placeholders of sections that received rows and requests the next page.
     * Results are dropped while a filter is active, and a failed fetch, passed as null, goes
     * straight to the no-results check.
     */
    public void appendFetchedFriends(Friends resultList, FilterService filterService) {

        if (originalValues != null) {
            return;
        }

        if (resultList == null) {
            checkNoResults(filterService);
            return;
        }

        // Only the first page's total is kept.
        if (totalItemsForFilterService.get(filterService) == null) {
            totalItemsForFilterService.put(filterService, resultList.getTotalCount());
        }

        // MIN_VALUE marks a position not yet computed for this page. Each position is read from
        // the indexer on first use and then advanced locally, because the indexer is rebuilt only
        // after the whole page has been inserted.
        int initialInsertPositionFeatured = Integer.MIN_VALUE, initialInsertPosition = Integer.MIN_VALUE;
        int insertPosition  = Integer.MIN_VALUE, insertPositionKlip = Integer.MIN_VALUE, insertPositionFeatured = Integer.MIN_VALUE;
        boolean receivedFeatured = false, receivedKlip = false, received = false;

        int sectionForFilterService = getSectionForFilterService(filterService);

        for (Friend acc : resultList.getFriends()) {
            if (acc.getOrigin().equals("klip")) {
                // A klip row equal to a featured friend already shown is skipped, so each friend
                // appears in only one of the two sections.
                if (!featuredKlippers.contains(acc)) {

                    if (insertPositionKlip == Integer.MIN_VALUE) {
                        insertPositionKlip = getInsertionPositionForOrigin(acc.getOrigin());
                    }
                    insert(acc, insertPositionKlip++);
                    incrementFriendsInSectionCount(3);
                    receivedKlip = true;
                }
            } else if (acc.getOrigin().equals("featured")) {
                if (!featuredKlippers.contains(acc)) {

                    if (insertPositionFeatured == Integer.MIN_VALUE) {
                        initialInsertPositionFeatured = getInsertionPositionForOrigin(acc.getOrigin());
                        insertPositionFeatured = initialInsertPositionFeatured;
                    }

                    if (insertPositionKlip == Integer.MIN_VALUE) {
                        insertPositionKlip = getInsertionPositionForOrigin("klip");
                    }

                    if (insertPosition == Integer.MIN_VALUE) {
                        initialInsertPosition = getInsertionPositionForFilterService(filterService);
                        insertPosition = initialInsertPosition;
                    }

                    insert(acc, insertPositionFeatured++);
                    incrementFriendsInSectionCount(FEATURED_SECTION_INDEX);

                    // The featured row now sits above the Klip section and the service section, so
                    // their insertion points move down by one.
                    if (!isDummySectionVisible(FEATURED_SECTION_INDEX) || insertPositionFeatured > initialInsertPositionFeatured) {
                        insertPositionKlip++;
                        insertPosition++;
                    }

                    featuredKlippers.add(acc);
                    receivedFeatured = true;
                }
            } else {

                // Rows other than klip and featured are counted under the requesting service's
                // section, whatever their own origin is.
                if (insertPosition == Integer.MIN_VALUE) {
                    initialInsertPosition = getInsertionPositionForOrigin(acc.getOrigin());
                    insertPosition = initialInsertPosition;
                }

                if (insertPositionKlip == Integer.MIN_VALUE) {
                    insertPositionKlip = getInsertionPositionForOrigin("klip");
                }

                insert(acc, insertPosition++);
                incrementFriendsInSectionCount(sectionForFilterService);

                // Moves the Klip point down after each insert into a section above it; the
                // condition holds once insertPosition has advanced.
                if (!isDummySectionVisible(sectionForFilterService) || insertPosition > initialInsertPosition) {
                    insertPositionKlip++;
                }

                received = true;
            }

        }
        // The create*Task methods put 0 for the service before the first fetch. A missing entry,
        // such as after clearState, counts as 0.
        Integer fetchedItems = fetchedItemsForFilterService.get(filterService);
        int fetchedItemsCount = fetchedItems == null ? 0 : fetchedItems;
        // The offset grows by the page's reported count, which includes rows skipped as duplicates
        // of featured friends.
        fetchedItemsCount = fetchedItemsCount + resultList.getCount();
        fetchedItemsForFilterService.put(filterService, fetchedItemsCount);

        // Placeholders are removed only for sections that actually received rows in this page. One
        // indexer rebuild then covers all inserts and removals.
        if (resultList.getCount() > 0) {

            if (received) {
                removePlaceholderForSection(sectionForFilterService);
            }

            if (receivedKlip) {
                removePlaceholderForSection(3);
            }

            if (receivedFeatured) {
                removePlaceholderForSection(FEATURED_SECTION_INDEX);
            }

            categoryIndexer = new ContactProviderIndexer(this);
            notifyDataSetChanged();
        }

        // Paging continues until the offset reaches the first page's total; after that, the
        // source's sections are checked for emptiness. Example: a total of 30 with 26-row pages
        // fetches offsets 0 and 26, then checks.
        if (fetchedItemsCount < totalItemsForFilterService.get(filterService)) {
            fetchRemoteFriends(filterService);
        } else {
            checkNoResults(filterService);
        }
    }

    /**
     * A missing entry counts as 0.
     */
    private void incrementFriendsInSectionCount(int sectionId) {

        Integer integer = friendsInSectionCount.get(sectionId);

        if(integer == null) {
            integer = 0;
        }

        integer++;

        friendsInSectionCount.put(sectionId, integer);

    }

    /**
     * Marks a source's placeholder as no-results only if no rows were counted for its section.
     * KLIP covers both the Klip and the featured sections; other services are not handled.
     */
    private void checkNoResults(FilterService filterService) {
        switch (filterService) {
            case FACEBOOK:
                Integer facebookFriendsCount = friendsInSectionCount.get(1);
                if (facebookFriendsCount == null || facebookFriendsCount == 0) {
                    facebookSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_NO_RESULTS);
                    notifyDataSetChanged();
                }
                break;
            case KLIP:
                Integer klipFriendsCount = friendsInSectionCount.get(3);
                if (klipFriendsCount == null || klipFriendsCount == 0) {
                    klipSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_NO_RESULTS);
                    notifyDataSetChanged();
                }


                Integer featuredFriendsCount = friendsInSectionCount.get(0);
                if (featuredFriendsCount == null || featuredFriendsCount == 0) {
                    featuredSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_NO_RESULTS);
                    notifyDataSetChanged();
                }
                break;
            case TWITTER:
                Integer twitterFriendsCount = friendsInSectionCount.get(2);
                if (twitterFriendsCount == null || twitterFriendsCount == 0) {
                    twitterSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_NO_RESULTS);
                    notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Starts from the indexer's last position for the service's section and adds one once the
     * section's placeholder flag is gone. Example: a value of 14 stays 14 while the flag is set
     * and becomes 15 after the placeholder is removed.
     */
    private int getInsertionPositionForFilterService(FilterService filterService) {
        int sectionForFilterService = getSectionForFilterService(filterService);
        int insertionPosition = ((ContactProviderIndexer)categoryIndexer).getLastPositionForSection(sectionForFilterService);

        // One further when the section no longer shows its placeholder
        insertionPosition += isDummySectionVisible(sectionForFilterService)?0:1;

        return insertionPosition;
    }

    /**
     * Same rule, keyed by the origin string; the indexer also maps the origin to the section whose
     * placeholder flag is checked.
     */
    private int getInsertionPositionForOrigin(String origin) {
        int insertionPosition = ((ContactProviderIndexer)categoryIndexer).getLastPositionForOrigin(origin);

        // One further when the section no longer shows its placeholder
        insertionPosition +=
            isDummySectionVisible(
                ((ContactProviderIndexer)categoryIndexer).getSectionForOrigin(origin))
                    ?0:1;

        return insertionPosition;
    }

    /**
     * FACEBOOK maps to 1, TWITTER to 2 and KLIP to 3; null or any other service gives -1.
     */
    private int getSectionForFilterService(FilterService filterService) {
        int sectionForFilterService = -1;
        if (filterService != null) {
            switch (filterService) {
                case FACEBOOK:
                    sectionForFilterService = 1;
                    break;
                case TWITTER:
                    sectionForFilterService = 2;
                    break;
                case KLIP:
                    sectionForFilterService = 3;
                    break;
            }
        }
        return sectionForFilterService;
    }

    /**
     * Inflates the loading row layout, using the context stored by the constructor.
     */
    protected View getPendingView(ViewGroup parent) {
        if (context == null) {
            throw new RuntimeException("No template specified for pendingView");
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.data_loading, parent, false);
    }

    /**
     * Fetches one webmail page at the current webmail offset on its own thread. A thrown exception
     * makes the result null, which appendFetchedWebmailFriends treats like an empty page. The
     * append goes through the handler, so list changes run on the activity's handler thread.
     */
    class WebmailFriendsFetchTask extends CustomTask {
        Friends resultList = null;
        
        WebmailFriendsFetchTask() {
            super();
        }
        
        @Override
        protected Exception doInBackground() {
            Exception result = null;
            long start = System.currentTimeMillis();
            try {
                ExceptionUtils.setTag("getwebmailfriends");
                resultList = socialService.getWebmailFriends(fetchedWebmailItemsCount, PAGESIZE, null);
            } catch(Exception e) {
                result = e;
            } finally {
                ExceptionUtils.setTag(null);
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(Exception result) {
            if (result != null) {
                resultList = null;
            }
            handler.post(new Runnable() {
                public void run() {
                    appendFetchedWebmailFriends(resultList);
                    notifyDataSetChanged();
                }
            });
        }
    }
    
    /**
     * Fetches one page for the filter's service at that service's stored offset; the create task
     * methods set that offset to 0 before the first page. Three filter flags are switched on
     * before each request. Errors become a null result, which appendFetchedFriends turns into a
     * no-results check.
     */
    class FriendsFetchTask extends CustomTask {
        Friends resultList = null;
        private FriendFilter friendFilter;

        public FriendsFetchTask(FriendFilter friendFilter) {
            super();
            this.friendFilter = friendFilter;
        }

        @Override
        protected Exception doInBackground() {
            Exception result = null;
            long start = System.currentTimeMillis();
            try {
                ExceptionUtils.setTag("findfriends");

                friendFilter.setFilterNonFriends(true);
                friendFilter.setGrouped(true);
                friendFilter.setFilterFollowees(true);
                
                ExceptionUtils.setTag("findfriends");
                
                resultList = socialService.findFriends(
                        friendFilter, fetchedItemsForFilterService.get(friendFilter.getFilterService()), PAGESIZE);
                
            } catch(Exception e) {
                result = e;
            } finally {
                ExceptionUtils.setTag(null);
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(Exception result) {
            if (result != null) {
                resultList = null;
            }
            handler.post(new Runnable() {
                public void run() {
                    appendFetchedFriends(resultList, friendFilter.getFilterService());
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Set the account before fetchRemoteFriends; without it no task is made and the section shows
     * no results.
     */
    public void setFacebookAccountToFetchFriends(KlipAccount facebookAccount) {
        this.facebookAccount = facebookAccount;
    }

    public void setTwitterAccountToFetchFriends(KlipAccount twitterAccount) {
        this.twitterAccount = twitterAccount;
    }

    /**
     * A null service starts every source, including the first webmail page. A specific service
     * starts only its next page, which is how appendFetchedFriends keeps paging.
     */
    public void fetchRemoteFriends(FilterService filterService) {
        if (filterService == null || filterService == FilterService.FACEBOOK) {
            fetchFacebookFriends();
        }
        if (filterService == null || filterService == FilterService.TWITTER) {
            fetchTwitterFriends();
        }
        if (filterService == null || filterService == FilterService.KLIP) {
            fetchKlipFriends();
        }
        if (filterService == null) {
            fetchRemoteWebmailFriends();
        }
    }

    /**
     * Without an account there is no task, and the placeholder switches to no results at once.
     */
    private void fetchFacebookFriends() {
        FriendsFetchTask fetchFacebookFriendTask = createFetchFacebookFriendsTask();
        if (fetchFacebookFriendTask == null) {
            facebookSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_NO_RESULTS);
            notifyDataSetChanged();
        } else {
            fetchFacebookFriendTask.start();
        }
    }

    private void fetchTwitterFriends() {
        FriendsFetchTask fetchTwitterFriendTask = createFetchTwitterFriendsTask();
        if (fetchTwitterFriendTask == null) {
            twitterSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_NO_RESULTS);
            notifyDataSetChanged();
        } else {
            fetchTwitterFriendTask.start();
        }
    }

    /**
     * The Klip task's results also fill the featured section.
     */
    private void fetchKlipFriends() {
        FriendsFetchTask fetchKlipFriendsTask = createFetchKlipFriendsTask();
        if (fetchKlipFriendsTask == null) {
            klipSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_NO_RESULTS);
            featuredSectionFriend.setFriendType(Friend.FriendType.PLACEHOLDER_NO_RESULTS);
            notifyDataSetChanged();
        } else {
            fetchKlipFriendsTask.start();
        }
    }

    /**
     * Puts 0 as the Facebook offset on first use and passes the account's authorization key as the
     * token.
     */
    private FriendsFetchTask createFetchFacebookFriendsTask() {
        FriendFilter friendFilter = new FriendFilter();
        friendFilter.setFilterService(FilterService.FACEBOOK);
        if (fetchedItemsForFilterService.get(FilterService.FACEBOOK) == null) {
            fetchedItemsForFilterService.put(FilterService.FACEBOOK, 0);
        }

        FriendsFetchTask task = null;
        if (facebookAccount != null) {
            friendFilter.setFbToken(facebookAccount.getAuthorizationKey());
            task = new FriendsFetchTask(friendFilter);
        }
        return task;
    }

    private FriendsFetchTask createFetchTwitterFriendsTask() {
        FriendFilter friendFilter = new FriendFilter();
        friendFilter.setFilterService(FilterService.TWITTER);
        if (fetchedItemsForFilterService.get(FilterService.TWITTER) == null) {
            fetchedItemsForFilterService.put(FilterService.TWITTER, 0);
        }

        FriendsFetchTask task = null;
        if (twitterAccount != null) {
            // The account's extra string is split on |. Only with exactly three parts are the id,
            // token and secret set, with the id taken from the third part and the secret from the
            // second. With any other count, the task is still created without Twitter credentials.
            String extras[] = twitterAccount.getExtra().split("\\|");
            if (extras.length == 3) {
                friendFilter.setTwId(extras[2]);
                friendFilter.setTwToken(twitterAccount.getAuthorizationKey());
                friendFilter.setTwSecret(extras[1]);
            }
            task = new FriendsFetchTask(friendFilter);
        }
        return task;
    }

    private FriendsFetchTask createFetchKlipFriendsTask() {
        FriendFilter friendFilter = new FriendFilter();
        friendFilter.setFilterService(FilterService.KLIP);

        FriendsFetchTask task = new FriendsFetchTask(friendFilter);

        if (fetchedItemsForFilterService.get(FilterService.KLIP) == null) {
            fetchedItemsForFilterService.put(FilterService.KLIP, 0);
        }

        // At offset 0 a new featured set starts, so featured friends from an earlier fetch no
        // longer block klip rows.
        if (fetchedItemsForFilterService.get(FilterService.KLIP) == 0) {
            featuredKlippers = new ArrayList<Friend>();
        }

        return task;
    }

    /**
     * Each call starts a new thread for the page at the current webmail offset.
     */
    private void fetchRemoteWebmailFriends() {
        WebmailFriendsFetchTask task = new WebmailFriendsFetchTask();
        task.start();
    }

    /**
     * Returns the adapter's own list, not a copy; clearState replaces it with a new one.
     */
    public ArrayList<Friend> getFacebookFriendsToInvite() {
        return facebookFriendsToInvite;
    }

    /**
     * Builds a fresh all-invited placeholder for an origin and inserts it at position in the
     * displayed list. The insert is skipped when friendsData already holds an element equal to it
     * under Friend.equals. Because it is not one of the five fixed placeholders,
     * removePlaceholderForSection never removes it.
     */
    private void addAllInvitedPlaceholder(int position, String type) {

        Friend dummyFriend = new Friend();
        dummyFriend.setOrigin(type);
        dummyFriend.setFirstName(DUMMY_FRIEND_NAME);
        dummyFriend.setFriendType(Friend.FriendType.PLACEHOLDER_ALL_INVITED);
        dummyFriend.setEmail("");

        if (getPosition(dummyFriend) == -1) {
            insert(dummyFriend, position);
        }
    }

    /**
     * Resets the paging state, counts, accounts and invite queues, and empties the rows,
     * placeholders included. createPlaceholders is needed to show the sections' placeholder rows
     * again.
     */
    public void clearState() {
        totalItemsForFilterService = new ConcurrentHashMap<FilterService, Integer>();
        totalWebmailItemsToFetchCount = 0;
        fetchedItemsForFilterService = new ConcurrentHashMap<FilterService, Integer>();
        fetchedWebmailItemsCount = 0;
        friendsInSectionCount = new ConcurrentHashMap<Integer, Integer>();
        facebookAccount = null;
        twitterAccount = null;
        friendAccountsToInvite = new ArrayList<Friend>();
        facebookFriendsToInvite = new ArrayList<Friend>();
        // The snapshot is dropped before clear() runs, so clear() empties the displayed list.
        originalValues = null;
        clear();
        categoryIndexer = new ContactProviderIndexer(this);
    }

    /**
     * Rebuilds the indexer over the current rows, for callers that change rows outside the methods
     * that rebuild it.
     */
    public void updateIndexer() {
        categoryIndexer = new ContactProviderIndexer(this);
    }

    /**
     * Only the presence of a key counts; the stored value is never read.
     */
    public boolean isDummySectionVisible(int sectionForFilterService) {
        return dummySectionVisible.get(sectionForFilterService) != null;
    }

    /**
     * Flags sections 0, 1, 2, 3 and 5 as showing placeholders; section 4 never gets a flag.
     */
    public void setDummySectionsVisible(boolean dummySectionsVisible) {
        dummySectionVisible.put(1, true);
        dummySectionVisible.put(0, true);
        dummySectionVisible.put(3, true);
        dummySectionVisible.put(2, true);
        dummySectionVisible.put(5, true);
    }

    /**
     * Filters the friends by a prefix of their search text or of any word in it.
     * An empty prefix restores all friends and triggers a new remote fetch.
     */
    private class FriendsFilter extends Filter {

        /**
         * noFilter marks the results of an empty prefix, which publishResults uses to end
         * filtering.
         */
        private class FriendsResults extends FilterResults {
            public boolean noFilter;
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FriendsResults results = new FriendsResults();

            // The first filtering copies the displayed rows as the master list. From then on, until
            // an empty prefix is published, add and remove target it.
            if (originalValues == null) {
                synchronized (dataLock) {
                    originalValues = new ArrayList<Friend>(friendsData);
                }
            }

            if (prefix == null || prefix.length() == 0) {
                ArrayList<Friend> list;
                synchronized (dataLock) {
                    list = new ArrayList<Friend>(originalValues);
                }
                results.values = list;
                results.count = list.size();
                results.noFilter = true;
            } else {
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<Friend> values;
                synchronized (dataLock) {
                    values = new ArrayList<Friend>(originalValues);
                }

                final int count = values.size();
                final ArrayList<Friend> newValues = new ArrayList<Friend>();

                for (int i = 0; i < count; i++) {
                    final Friend value = values.get(i);

                    // Placeholder rows never match, so a non-empty prefix shows no status rows.
                    if (!value.isPlaceholder()) {
                        // Matching ignores case and tests the whole search text first, then each
                        // space-separated word. Example: for the text ana lee, prefix le fails on
                        // the whole text but matches the word lee.
                        final String valueText = value.formatForSearch().toLowerCase();

                        // First match against the whole, non-splitted value
                        if (valueText.startsWith(prefixString)) {
                            newValues.add(value);
                        } else {
                            final String[] words = valueText.split(" ");
                            final int wordCount = words.length;

                            for (int k = 0; k < wordCount; k++) {
                                if (words[k].startsWith(prefixString)) {
                                    newValues.add(value);
                                    break;
                                }
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            friendsData = (ArrayList<Friend>) results.values;
            
            if (results.count > 0) {
                categoryIndexer = new ContactProviderIndexer(FriendsAdapter.this);
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
            
            // An empty prefix ends filtering, and all sources are fetched again. The fetches
            // resume from the stored offsets, because pages that arrived during filtering were
            // dropped without advancing them.
            if (((FriendsResults)results).noFilter) {
                synchronized (dataLock) {
                    originalValues = null;
                }
                fetchRemoteFriends(null);
            }
        }
    }
    
    /**
     * Minimal background task on a plain thread. run calls doInBackground and then onPostExecute
     * on the same worker thread, and any exception escaping either is swallowed. Subclasses post
     * to the handler to reach the UI thread.
     */
    class CustomTask extends Thread {
        public void run() {
            try {
                Exception result = doInBackground();
                onPostExecute(result);
            } catch (Exception e) {
            }
        }

        protected void onPostExecute(Exception result) {}

        protected Exception doInBackground() {
            return null;
        }
    }
}
