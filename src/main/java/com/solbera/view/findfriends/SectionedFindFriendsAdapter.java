/*
 * Merges six friend sources into one expandable list, one group per section type and one child per
 * row of that section's PagedFriendsAdapter, with sectionsIndex mapping group positions to section
 * types. Each child adapter forwards its data changes through CascadeDataSetObserver so the whole
 * list refreshes. A FetchManager pushes pages in through the FriendsAppender callbacks and is
 * asked for more when the last child of a NORMAL section is drawn. Section state is kept in both
 * the child adapter and its SectionHeaderData and mirrored onto the header views through
 * SectionMeta, and the pinned header copies it. setFetcher must run before rows are drawn, and the
 * list must have scrolled once (onScroll) before setSectionExpanded or resetForSearch, because
 * both fields are dereferenced directly.
 */
package com.solbera.view.findfriends;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.controller.KlipController;
import com.solbera.model.domain.Event;
import com.solbera.model.domain.Friend;
import com.solbera.model.service.PhotoService;
import com.solbera.utils.ProfilePhotoFetcher;
import com.solbera.view.KlipTextView;
import com.solbera.view.activities.BaseKlipActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides being the list adapter, it listens to its own list view for scroll, expand and collapse
 * events, so cachedParentListView and each header's expanded flag stay current. It also receives
 * the child adapters' click callbacks and the address book filter result.
 */
public class SectionedFindFriendsAdapter extends PinnedHeaderExpandableAdapter implements FriendsAppender, PinnedHeaderExpandableListView.SectionHeaderClickListener, AbsListView.OnScrollListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener, PagedFriendsAdapter.PagedAdapterListener, Filter.FilterListener {

	private static Logger logger = LoggerFactory.getLogger(SectionedFindFriendsAdapter.class);
	
	/**
	 * This class only ever calls it with false: when a section reaches NORMAL through
	 * setSectionState, and from setNoResults.
	 */
	public static interface LongOperationListener {
		public void showOperationInProgress(boolean show);
	}

	/**
	 * Of these callbacks, only onInfoItemClicked is invoked here, from infoItemClicked.
	 */
	public static interface ActionListener {
		public void onInviteFriendClicked(Friend friend);

		public void onInviteAllFriendsClicked(ArrayList<Friend> friend);


		public void onLoginClicked();

		public boolean onInfoItemClicked(PagedFriendsAdapter sourceAdapter, FriendsSectionType type, PagedFriendsAdapter.ViewItemType itemType);
	}

	/**
	 * ALL_INVITED is sticky. setSectionState leaves it only when forced, and the addFriend and
	 * addFriends methods drop incoming data for such a section.
	 */
	public enum SectionState {
		NOT_LOGGED_IN, NORMAL, NO_RESULTS, ALL_INVITED, FETCHING
	}

	/**
	 * The ordinal doubles as the group id in getGroupId.
	 */
	public enum FriendsSectionType {
		FACEBOOK, TWITTER, KLIP, FEATURED, WEBMAIL, ADDRESSBOOK;
	}

	/**
	 * Maps group position to section type. It starts in the order set in internalInit and is
	 * rebuilt by updateSectionsOrder, so positions are not fixed per type.
	 */
	protected ArrayList<FriendsSectionType> sectionsIndex = new ArrayList<FriendsSectionType>();
	/**
	 * All six types get an adapter in internalInit and none is removed, so friends.get never
	 * returns null for an enum constant.
	 */
	protected ConcurrentHashMap<FriendsSectionType, PagedFriendsAdapter> friends = new ConcurrentHashMap<FriendsSectionType, PagedFriendsAdapter>();
	/**
	 * One header view per type, inflated the first time getGroupView draws that section and reused
	 * after that. Its tag is the SectionMeta that updateSectionUiForState edits.
	 */
	protected HashMap<FriendsSectionType, View> sections = new HashMap<FriendsSectionType, View>();
	protected HashMap<FriendsSectionType, SectionHeaderData> sectionHeaders = new HashMap<FriendsSectionType, SectionHeaderData>();

	private SectionStyleDelegate styleDelegate;
	private ProfilePhotoFetcher photoFetcher;
	private Context context;

	private FriendsInviteManager inviteManager;
	private FetchManager fetchManager = null;
	private LongOperationListener longOperationListener;
	private ActionListener actionListener;

	/**
	 * Null until the first onScroll with visible items. updateSectionUiForState skips the pinned
	 * refresh while it is null.
	 */
	private PinnedHeaderExpandableListView cachedParentListView;

	/**
	 * True between notifyContactRemovalBegin and notifyContactRemovalEnd. While it is set, header
	 * actions and item clicks are ignored.
	 */
	private boolean inAnimatedRemoval = false;
	
	/**
	 * Each flag marks an invite-all that is still paging in the rest of its section.
	 * setMoreDataAvailable reads it to fetch the next page or to re-run doHeaderActionInvoked.
	 */
	private boolean allFacebookInvited = false;
	private boolean allTwitterInvited = false;
	private boolean allKlippersInvited = false;
	private boolean allWebmailInvited = false;
	
	/**
	 * Group position most recently passed to configurePinnedHeader with valid data. -1 means none
	 * yet.
	 */
	private int lastPinnedSection = -1;
	
	private InviteStatsTracker statsTracker;
	
	/**
	 * Translates the string keys used by updateSectionsOrder into section types. Unknown keys map
	 * to null and are skipped there.
	 */
	private HashMap<String, FriendsSectionType> stringTypeMapping = new HashMap<String, FriendsSectionType>();
	private List<String> defaultSortOrder = null;
	
	/**
	 * True while the last resetForSearch got non-blank text. It switches invite-all between
	 * inviting only the loaded rows and a whole-section invite.
	 */
	private boolean isFiltered;

	/**
	 * The context must be a BaseKlipActivity. It is later cast to Activity for inflation and used
	 * for its handler and KlipController.
	 */
	public SectionedFindFriendsAdapter(BaseKlipActivity context,
			PhotoService photoService) {
		this.context = context;
		this.styleDelegate = new SectionStyleDelegate(context);
		// One photo fetcher is shared by all six section adapters. The product is written with an
		// L suffix, so it is computed as a long.
		this.photoFetcher = new ProfilePhotoFetcher(context,
				styleDelegate.getProfilePictureSize(), photoService, 86400 * 1000L);
		this.isFiltered = false;
		internalInit();
	}

	/**
	 * Builds the fixed structure: the initial group order, the string-to-type table, the default
	 * sort order, one child adapter per type and one header data object per type.
	 */
	protected void internalInit() {
		sectionsIndex.add(FriendsSectionType.FACEBOOK);
		sectionsIndex.add(FriendsSectionType.TWITTER);
		sectionsIndex.add(FriendsSectionType.FEATURED);
		sectionsIndex.add(FriendsSectionType.WEBMAIL);
		sectionsIndex.add(FriendsSectionType.ADDRESSBOOK);
		sectionsIndex.add(FriendsSectionType.KLIP);

		stringTypeMapping.put("webmail", FriendsSectionType.WEBMAIL);
		stringTypeMapping.put("klip", FriendsSectionType.KLIP);
		stringTypeMapping.put("fb", FriendsSectionType.FACEBOOK);
		stringTypeMapping.put("twitter", FriendsSectionType.TWITTER);
		stringTypeMapping.put("featured", FriendsSectionType.FEATURED);
		stringTypeMapping.put("ab", FriendsSectionType.ADDRESSBOOK);
		
		defaultSortOrder = new ArrayList<String>();
		defaultSortOrder.add("featured");
		defaultSortOrder.add("fb");
		defaultSortOrder.add("webmail");
		defaultSortOrder.add("ab");
		defaultSortOrder.add("twitter");
		defaultSortOrder.add("klip");
		
		// Featured payload
		PagedFriendsAdapter f = new PagedFriendsAdapter(this.context, 0,
				FriendsSectionType.FEATURED, this.styleDelegate,
				this.photoFetcher);
		// Without this cascade a change inside one section adapter would never reach the
		// expandable list, which observes only this adapter.
		f.registerDataSetObserver(new CascadeDataSetObserver());
		// Routes the child adapter's click and removal callbacks back here, to contactItemClicked,
		// infoItemClicked, notifyAllInvited and the removal notifications.
		f.setActionListener(this);
		friends.put(FriendsSectionType.FEATURED, f);

		// Facebook payload
		f = new PagedFriendsAdapter(this.context, 0, FriendsSectionType.FACEBOOK,
				this.styleDelegate, this.photoFetcher);
		f.registerDataSetObserver(new CascadeDataSetObserver());
		f.setActionListener(this);
		friends.put(FriendsSectionType.FACEBOOK, f);

		// Twitter payload
		f = new PagedFriendsAdapter(this.context, 0,
				FriendsSectionType.TWITTER, this.styleDelegate, this.photoFetcher);
		f.registerDataSetObserver(new CascadeDataSetObserver());
		f.setActionListener(this);
		friends.put(FriendsSectionType.TWITTER, f);

		// Klippers payload
		f = new PagedFriendsAdapter(this.context, 0, FriendsSectionType.KLIP,
				this.styleDelegate, this.photoFetcher);
		f.registerDataSetObserver(new CascadeDataSetObserver());
		f.setActionListener(this);
		friends.put(FriendsSectionType.KLIP, f);

		// Address book payload
		f = new PagedFriendsAdapter(this.context, 0,
				FriendsSectionType.ADDRESSBOOK, this.styleDelegate,
				this.photoFetcher);
		f.registerDataSetObserver(new CascadeDataSetObserver());
		f.setActionListener(this);
		friends.put(FriendsSectionType.ADDRESSBOOK, f);

		// Webmail payload
		f = new PagedFriendsAdapter(this.context, 0, FriendsSectionType.WEBMAIL,
				this.styleDelegate, this.photoFetcher);
		f.registerDataSetObserver(new CascadeDataSetObserver());
		f.setActionListener(this);
		friends.put(FriendsSectionType.WEBMAIL, f);

		// Featured header
		SectionHeaderData header = new SectionHeaderData(FriendsSectionType.FEATURED,
				"Featured Klippers");
		header.setBadgeResourceId(this.styleDelegate
				.getBadgeResourceIdForSection(FriendsSectionType.FEATURED));
		header.setButtonLabel(this.context.getResources().getString(
				this.styleDelegate.getHeaderButtonLabelResourceIdForSection(FriendsSectionType.FEATURED)));
		header.setButtonTextColor(this.styleDelegate
				.getButtonTextColorForSection(FriendsSectionType.FEATURED));
		sectionHeaders.put(FriendsSectionType.FEATURED, header);

		
		// Facebook header
		header = new SectionHeaderData(FriendsSectionType.FACEBOOK, "Facebook");
		header.setBadgeResourceId(this.styleDelegate
				.getBadgeResourceIdForSection(FriendsSectionType.FACEBOOK));
		header.setButtonLabel(this.context.getResources().getString(
				this.styleDelegate.getHeaderButtonLabelResourceIdForSection(FriendsSectionType.FACEBOOK)));
		header.setButtonTextColor(this.styleDelegate
				.getButtonTextColorForSection(FriendsSectionType.FACEBOOK));
		// Only the FACEBOOK, TWITTER and WEBMAIL headers get a logged-out label.
		header.setLoggedOutLabel(this.context.getResources().getString(
				R.string.findfriendsSectionLabelFacebookLoggedOut));
		sectionHeaders.put(FriendsSectionType.FACEBOOK, header);

		// Twitter header
		header = new SectionHeaderData(FriendsSectionType.TWITTER, "Twitter");
		header.setBadgeResourceId(this.styleDelegate
				.getBadgeResourceIdForSection(FriendsSectionType.TWITTER));
		header.setButtonLabel(this.context.getResources().getString(
				this.styleDelegate.getHeaderButtonLabelResourceIdForSection(FriendsSectionType.TWITTER)));
		header.setButtonTextColor(this.styleDelegate
				.getButtonTextColorForSection(FriendsSectionType.TWITTER));
		header.setLoggedOutLabel(this.context.getResources().getString(
				R.string.findfriendsSectionLabelTwitterLoggedOut));
		sectionHeaders.put(FriendsSectionType.TWITTER, header);

		// Klippers header
		header = new SectionHeaderData(FriendsSectionType.KLIP, "Klip");
		header.setBadgeResourceId(this.styleDelegate
				.getBadgeResourceIdForSection(FriendsSectionType.KLIP));
		header.setButtonLabel(this.context.getResources().getString(
				this.styleDelegate.getHeaderButtonLabelResourceIdForSection(FriendsSectionType.KLIP)));
		header.setButtonTextColor(this.styleDelegate
				.getButtonTextColorForSection(FriendsSectionType.KLIP));
		sectionHeaders.put(FriendsSectionType.KLIP, header);

		// Address book header
		header = new SectionHeaderData(FriendsSectionType.ADDRESSBOOK,
				"Address book");
		header.setBadgeResourceId(this.styleDelegate
				.getBadgeResourceIdForSection(FriendsSectionType.ADDRESSBOOK));
		header.setButtonLabel(this.context.getResources().getString(
				this.styleDelegate.getHeaderButtonLabelResourceIdForSection(FriendsSectionType.ADDRESSBOOK)));
		header.setButtonTextColor(this.styleDelegate
				.getButtonTextColorForSection(FriendsSectionType.ADDRESSBOOK));
		sectionHeaders.put(FriendsSectionType.ADDRESSBOOK, header);

		// Webmail header
		header = new SectionHeaderData(FriendsSectionType.WEBMAIL, "Webmail");
		header.setBadgeResourceId(this.styleDelegate
				.getBadgeResourceIdForSection(FriendsSectionType.WEBMAIL));
		header.setButtonLabel(this.context.getResources().getString(
				this.styleDelegate.getHeaderButtonLabelResourceIdForSection(FriendsSectionType.WEBMAIL)));
		header.setButtonTextColor(this.styleDelegate
				.getButtonTextColorForSection(FriendsSectionType.WEBMAIL));
		header.setLoggedOutLabel(this.context.getResources().getString(
				R.string.findfriendsSectionLabelWebmailLoggedOut));
		sectionHeaders.put(FriendsSectionType.WEBMAIL, header);
		
		populateAddressbook();
		
	}
	
	private void populateAddressbook() {
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Group positions past the end of sectionsIndex yield null instead of throwing.
		if (groupPosition < sectionsIndex.size())
			return this.friends.get(sectionsIndex.get(groupPosition)).getItem(
					childPosition);
		else
			return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups (each group's first child is 0), which matches
		// hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (groupPosition < sectionsIndex.size()) {
			// Drawing the last row of a section in NORMAL state is the paging trigger. For
			// example, with 20 loaded rows, drawing child 19 asks fetchManager for the next page.
			if (isLastChild) {
				if (this.friends.get(sectionsIndex.get(groupPosition))
						.getState() == SectionState.NORMAL) {
					if (this.fetchManager
							.sectionHasMoreData(sectionHeaders
									.get(sectionsIndex.get(groupPosition)).sectionType)) {
						// The state changes to FETCHING before the request, so redrawing the same
						// last row does not fire another request until addFriends sets NORMAL
						// again.
						friends.get(sectionsIndex.get(groupPosition)).setState(
								SectionState.FETCHING);
						this.fetchManager.fetchMoreRemoteFriendsForType(sectionHeaders
								.get(sectionsIndex.get(groupPosition)).sectionType);
					}
					// This is logged whenever a NORMAL section's last row is drawn, even when no
					// page was requested.
					logger.debug("Request new page for " + sectionsIndex.get(groupPosition).ordinal());
				}
			}
			return this.friends.get(sectionsIndex.get(groupPosition)).getView(
					childPosition, convertView, parent);
		} else {
			return null;
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		if (groupPosition < sectionsIndex.size())
			return this.friends.get(sectionsIndex.get(groupPosition))
					.getCount();
		else
			return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (groupPosition < sectionsIndex.size()) {
			FriendsSectionType sectionType = sectionsIndex.get(groupPosition);
			return sectionHeaders.get(sectionType);
		} else {
			return null;
		}
	}

	@Override
	public int getGroupCount() {
		return sectionsIndex.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The ordinal stays with the section when updateSectionsOrder moves it. KLIP, for
		// instance, keeps id 2 wherever it sits.
		return sectionsIndex.get(groupPosition).ordinal();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View existingView, ViewGroup parent) {
		// existingView is not used. The view cached in sections is returned instead, so each
		// section has exactly one header view for the adapter's lifetime.
		SectionHeaderData headerData = (SectionHeaderData) getGroup(groupPosition);

		//Inflate headers only once
		View convertView = this.getSectionHeaderViewByType(headerData.sectionType);

		// get or inflate the view
		View v;
		if (convertView == null) {
			// The context is cast to Activity to reach its inflater, which holds because the
			// constructor requires a BaseKlipActivity.
			LayoutInflater layoutInflater = ((Activity) this
					.getContext()).getLayoutInflater();
			v = layoutInflater.inflate(
					R.layout.friends_list_item_header, parent, false);
			// The view is stored before the state is applied below, because
			// updateSectionUiForState finds the header through sections.
			sections.put(headerData.sectionType, v);
			// Always true, so every section is expanded the first time its header is drawn.
			boolean expandGroup = true;
			SectionMeta meta =(SectionMeta) v.getTag();
			if (meta == null) {
				meta = new SectionMeta();
				meta.headerActionButton = (Button)v.findViewById(R.id.headerActionButton);
				meta.itemRootView = v.findViewById(R.id.section_item_layout);
				meta.headerText = (KlipTextView) v.findViewById(R.id.header_text);
				meta.headerBadge = (ImageView) v.findViewById(R.id.sectionHeaderBadge);
				meta.headerActionButton = (Button) v.findViewById(R.id.headerActionButton);
				meta.itemPosition = groupPosition;
				meta.chevron = v.findViewById(R.id.headerActionChevron);
				v.setTag(meta);
			}

			if (headerData.getSectionType() == FriendsSectionType.FEATURED) {
				meta.headerActionButton.setVisibility(View.GONE);
			} else {
				meta.headerActionButton.setFocusable(false);
				meta.headerActionButton.setVisibility(View.VISIBLE);
				meta.headerActionButton.setText(headerData.getButtonLabel());
				meta.headerActionButton.setTextColor(headerData.getButtonTextColor());
				// The button's tag carries the section type, so the click handler knows which
				// section it belongs to without keeping a reference.
				meta.headerActionButton.setTag(headerData.getSectionType());
				meta.headerActionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FriendsSectionType sectionType = (FriendsSectionType)v.getTag();
						doHeaderActionInvoked(sectionType);
					}
				});
			}

			meta.headerText.setText(headerData.getSectionLabel());

			if (meta.headerBadge != null) {
				meta.headerBadge.setImageResource(headerData.getBadgeResourceId());
			}

			if (expandGroup) {
				// The parent is assumed to be an ExpandableListView. isExpanded is set by hand to
				// match the expansion.
				ExpandableListView eLV = (ExpandableListView) parent;
				eLV.expandGroup(groupPosition);
				meta.isExpanded = true;
			}
			updateSectionUiForState(headerData.getSectionType(), headerData.getState());
		} else {
			// A header that was already inflated is only refreshed from the current header state.
			// Its button label and badge are left as first set.
			this.updateSectionUiForState(headerData.getSectionType(), headerData.getState());
			v = convertView;
		}
		return v;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The pinned header is reconfigured only when items are actually on screen. The list
		// reference is cached for later calls to expand groups and refresh the pinned header.
		if (view instanceof PinnedHeaderExpandableListView
				&& (visibleItemCount > 0 && totalItemCount > 0)) {
			((PinnedHeaderExpandableListView) view)
					.configureHeaderView(firstVisibleItem);
			cachedParentListView = (PinnedHeaderExpandableListView) view;
		}
	}

	private Context getContext() {
		return context;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * There is a single child view type, so the list may recycle any child row for any section.
	 */
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildTypeCount() {
		return 1;
	}

	@Override
	public void configurePinnedHeader(View header, final int position, int alpha) {
		// The pinned header is one view reused for whichever section is on top. Its SectionMeta is
		// built once, and the button's click handler reads the section from the tag set further
		// down.
		final View headerView = header;
		final SectionHeaderData sectionData = (SectionHeaderData) getGroup(position);
		if (sectionData != null) {
			lastPinnedSection = position;
			SectionMeta meta = (SectionMeta) header.getTag();
			final FriendsSectionType section = sectionData.sectionType;
			if (meta == null) {
				meta = new SectionMeta();
				meta.originType = section;
				meta.headerText = (KlipTextView) headerView.findViewById(R.id.header_text);
				meta.headerBadge = (ImageView) headerView.findViewById(R.id.sectionHeaderBadge);
				meta.headerActionButton = (Button) headerView.findViewById(R.id.headerActionButton);
				meta.chevron = headerView.findViewById(R.id.headerActionChevron);
				meta.headerActionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FriendsSectionType section = (FriendsSectionType) v.getTag();
						doHeaderActionInvoked(section);
					}
				});
				header.setTag(meta);
			}

			String title = sectionData.getSectionLabel();
			meta.headerText.setText(title);
			// The badge comes from styleDelegate, not from the header data, so both paths resolve
			// the same resource for the section.
			meta.headerBadge.setImageResource(styleDelegate
					.getBadgeResourceIdForSection(section));

			// The pinned header mirrors the in-list header of the same section, reading that
			// header's SectionMeta for its expanded flag and state.
			View originalView = sections.get(section);
			if (originalView != null) {
				SectionMeta originalMeta = (SectionMeta) originalView.getTag();
				if (originalMeta != null) {
					// A collapsed or logged-out section shows the chevron instead of the button.
					// The layout request is posted to the activity's handler rather than made
					// inline, and the method returns early.
					if (!originalMeta.isExpanded || 
							originalMeta.state == SectionState.NOT_LOGGED_IN) {
						meta.headerActionButton.setVisibility(View.GONE);
						meta.chevron.setVisibility(View.VISIBLE);
						((BaseKlipActivity) this.getContext()).getHandler().post(new Runnable() {

							@Override
							public void run() {
								headerView.requestLayout();
							}
						});
						return;
					}
				}
			}
			meta.chevron.setVisibility(View.GONE);
			if (meta.headerActionButton != null) {
				if (FriendsSectionType.FEATURED == section) {
					meta.headerActionButton.setVisibility(View.GONE);
				} else {
					// The button shows for NORMAL, FETCHING and NOT_LOGGED_IN positions that reach
					// here, and is hidden for NO_RESULTS and ALL_INVITED. The tag is reset every
					// time so a click acts on the section pinned now.
					if (this.getSectionState(position) != SectionState.NO_RESULTS &&
							this.getSectionState(position) != SectionState.ALL_INVITED) {
						meta.headerActionButton.setVisibility(View.VISIBLE);
						// The int overload of setText resolves the same label resource that
						// getGroupView passes as a string.
						meta.headerActionButton.setText(styleDelegate
								.getHeaderButtonLabelResourceIdForSection(section));
						meta.headerActionButton.setTextColor(styleDelegate.getButtonTextColorForSection(section));
						meta.headerActionButton.setTag(section);
					} else {
						meta.headerActionButton.setVisibility(View.GONE);
					}
				}
			}
			headerView.requestLayout();
		}
	}

	/**
	 * Handles an invite-all from a header button. It acts only in NORMAL or FETCHING, and FETCHING
	 * is accepted so a re-entry from setMoreDataAvailable goes through. For FACEBOOK and KLIP
	 * always, and for WEBMAIL and TWITTER only while filtered, it first pages in the rest of the
	 * section and returns. When setMoreDataAvailable later reports no more data, this method runs
	 * again and falls through to invite everything loaded. For example, FACEBOOK with two pages:
	 * the first click fetches page 2, and the callback re-enters here to invite both pages.
	 */
	protected void doHeaderActionInvoked(FriendsSectionType section) {
		if (!inAnimatedRemoval) {
			PagedFriendsAdapter adapter = this.friends.get(section);
			SectionState state = adapter.getState();
			KlipController klipController = ((BaseKlipActivity) this.context).getKlipController();
			
			if (state == SectionState.NORMAL || state == SectionState.FETCHING) {
				if (section == FriendsSectionType.FACEBOOK) {
					allFacebookInvited = true;
					if (fetchManager.sectionHasMoreData(FriendsSectionType.FACEBOOK)) {
						friends.get(FriendsSectionType.FACEBOOK).setState(SectionState.FETCHING);
						fetchManager.fetchMoreRemoteFriendsForType(FriendsSectionType.FACEBOOK);
						return;
					} 
				} 
				if (section == FriendsSectionType.KLIP) {
					allKlippersInvited = true;
					if (fetchManager.sectionHasMoreData(FriendsSectionType.KLIP)) {
						friends.get(FriendsSectionType.KLIP).setState(SectionState.FETCHING);
						fetchManager.fetchMoreRemoteFriendsForType(FriendsSectionType.KLIP);
						return;
					} 
				}
				if (section == FriendsSectionType.WEBMAIL && isFiltered) {
					allWebmailInvited = true;
					if (fetchManager.sectionHasMoreData(FriendsSectionType.WEBMAIL)) {
						friends.get(FriendsSectionType.WEBMAIL).setState(SectionState.FETCHING);
						fetchManager.fetchMoreRemoteFriendsForType(FriendsSectionType.WEBMAIL);
						return;
					} 
				}
				if (section == FriendsSectionType.TWITTER && isFiltered) {
					allTwitterInvited = true;
					if (fetchManager.sectionHasMoreData(FriendsSectionType.TWITTER)) {
						friends.get(FriendsSectionType.TWITTER).setState(SectionState.FETCHING);
						fetchManager.fetchMoreRemoteFriendsForType(FriendsSectionType.TWITTER);
						return;
					} 
				}
				
				ArrayList<Friend> friendAccountsToInvite = new ArrayList<Friend>();
				// Collects only the rows counted by getContactsCount, reading each by position
				// from the section adapter.
				for (int i = 0; i < adapter.getContactsCount(); i++) {
					Friend f = adapter.getItem(i);
					friendAccountsToInvite.add(f);
				}
				Event event = new Event("Find-friends-invite-all-button");
				event.addProperty("Invite-medium", FriendsInviteManager.getInviteMediumByType(section));
				
				// Without a search filter the full data set count is reported
				if (isFiltered && section != FriendsSectionType.KLIP && 
						section != FriendsSectionType.FEATURED) {
					event.addProperty("Invites-sent-count", friendAccountsToInvite.size());
					if (this.statsTracker != null) {
						statsTracker.incrementSelectCount(section, friendAccountsToInvite.size());
					}
				} else {
					event.addProperty("Invites-sent-count", this.getTotalCountForSection(section));
					if (this.statsTracker != null) {
						statsTracker.incrementSelectCount(section, this.getTotalCountForSection(section));
					}
				}
				event.addProperty("User-id", klipController.getLoggedInUserId());
				klipController.sendEvent(event);
				
				// Filtered searches, KLIP and FEATURED act on the collected rows. Otherwise each
				// medium gets a whole-section doInviteAll, except FACEBOOK, whose loaded rows are
				// queued instead.
				if (isFiltered || section == FriendsSectionType.KLIP || 
								section == FriendsSectionType.FEATURED) {
					if (friendAccountsToInvite.size() > 0 ) {
						if (section == FriendsSectionType.KLIP || section == FriendsSectionType.FEATURED) {
							inviteManager.doFollowMany(friendAccountsToInvite);
							allKlippersInvited = false;
						}else if (section == FriendsSectionType.FACEBOOK) {
							inviteManager.getFacebookFriendsToInvite().addAll(friendAccountsToInvite);
							allFacebookInvited = false;
						} else if (section == FriendsSectionType.ADDRESSBOOK) {
							inviteManager.doInviteFriends(friendAccountsToInvite, "Addressbook");
						} else if (section == FriendsSectionType.WEBMAIL) {
							inviteManager.doInviteFriends(friendAccountsToInvite, "Webmail");
							allWebmailInvited = false;
						} else if (section == FriendsSectionType.TWITTER) {
							inviteManager.doInviteFriends(friendAccountsToInvite, "Twitter");
							allTwitterInvited = false;
						}
					}
					// The paging flag is cleared even when nothing was collected, so a later
					// setMoreDataAvailable does not restart the loop.
					if (section == FriendsSectionType.KLIP || section == FriendsSectionType.FEATURED) {
						allKlippersInvited = false;
					} else if (section == FriendsSectionType.FACEBOOK) {
						allFacebookInvited = false;
					} else if (section == FriendsSectionType.WEBMAIL) {
						allWebmailInvited = false;
					} else if (section == FriendsSectionType.TWITTER) {
						allTwitterInvited = false;
					}
					adapter.clear();
					// After a filtered invite the section shows NO_RESULTS rather than the sticky
					// ALL_INVITED, so clearing the search can refill it.
					if (isFiltered) {
						setSectionState(section, SectionState.NO_RESULTS);
					} else if (section == FriendsSectionType.KLIP || 
							section == FriendsSectionType.FEATURED){
						// reset all if there was no search filter
						setSectionState(section, SectionState.ALL_INVITED);
					}
				} else {
					if (section == FriendsSectionType.FACEBOOK) {
						inviteManager.getFacebookFriendsToInvite().addAll(friendAccountsToInvite);
						allFacebookInvited = false;
					} else if (section == FriendsSectionType.ADDRESSBOOK) {
						inviteManager.doInviteAll("addressbook");
					} else if (section == FriendsSectionType.WEBMAIL) {
						inviteManager.doInviteAll("webmail");
						allWebmailInvited = false;
					} else if (section == FriendsSectionType.TWITTER) {
						inviteManager.doInviteAll("twitter");
						allTwitterInvited = false;
					}
					adapter.clear();
					// ALL_INVITED is sticky, so later pages for this section are dropped by
					// addFriends.
					setSectionState(section, SectionState.ALL_INVITED);
				}
			}
		}
	}

	/**
	 * The address book count comes from the locally loaded adapter. Every other section asks
	 * fetchManager for its server-side total.
	 */
	private int getTotalCountForSection(FriendsSectionType section) {
		if (section == FriendsSectionType.ADDRESSBOOK) {
			return friends.get(section) != null ? friends.get(section).getContactsCount() : 0;
		}
		return fetchManager.getTotalCountForSection(section);
	}

	@Override
	public void addFriends(FriendsSectionType type, List<Friend> friendsData) {
		// Pages for an ALL_INVITED section are dropped. A null or empty page changes nothing, and
		// a non-empty one sets NORMAL, which also hides the progress indicator.
		if (this.friends.get(type).getState() != SectionState.ALL_INVITED) {
			if (friendsData != null && friendsData.size() > 0) {
				this.friends.get(type).addContacts(friendsData);
				setSectionState(type, SectionState.NORMAL);
			}
		}
	}

	@Override
	public void addFriend(FriendsSectionType type, Friend friend) {
		if (this.friends.get(type).getState() != SectionState.ALL_INVITED) {
			if (friend != null) {
				// A friend already present, as found by getPosition, is not added twice, but the
				// state is still set to NORMAL.
				if (friends.get(type).getPosition(friend) == -1) {
					this.friends.get(type).add(friend);
				}
				setSectionState(type, SectionState.NORMAL);
			}
		}

	}

	@Override
	public void addFriends(FriendsSectionType type, Friend[] friendsData) {
		if (this.friends.get(type).getState() != SectionState.ALL_INVITED) {
			if (friendsData != null && friendsData.length > 0) {
				this.friends.get(type).addContacts(friendsData);
				setSectionState(type, SectionState.NORMAL);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void handleOnInviteAllFriendsClicked(FriendsSectionType section) {

	}

	public void handleOnInviteFriendClicked(Friend friend) {

	}

	public void handleOnInfoItemClicked() {
	}

	public void handleOnLoginClicked(FriendsSectionType section) {
	}

	/**
	 * ALL_INVITED is left alone unless forceState is true. For example, resetForSearch asking for
	 * FETCHING on an ALL_INVITED section changes nothing. Otherwise the adapter and header states
	 * are updated together, then the header UI.
	 */
	public void setSectionState(FriendsSectionType type, SectionState state, boolean forceState) {
		if (friends.get(type).getState() != SectionState.ALL_INVITED || forceState) {
			friends.get(type).setState(state);
			sectionHeaders.get(type).setState(state);
			updateSectionUiForState(type, state);
			if (state == SectionState.NORMAL && this.longOperationListener != null) {
				this.longOperationListener.showOperationInProgress(false);
			}
		}
	}
	
	public void setSectionState(FriendsSectionType type, SectionState state) {
		setSectionState(type, state, false);
	}

	public SectionState getSectionState(FriendsSectionType type) {
		return friends.get(type).getState();
	}

	public SectionState getSectionState(int groupPosition) {
		// The group position indexes sectionsIndex, so a position out of range throws from
		// ArrayList.get.
		return friends.get(sectionsIndex.get(groupPosition)).getState();
	}

	/**
	 * Does nothing until the section's header has been inflated and tagged. It stores the state
	 * and type on the SectionMeta, then toggles button and chevron: expanded sections show the
	 * button only in NORMAL (never for FEATURED), and collapsed ones show the chevron. FETCHING
	 * leaves visibility as it was.
	 */
	private void updateSectionUiForState(FriendsSectionType type,
			SectionState state) {

		View sectionView = this.getSectionHeaderViewByType(type);
		if (sectionView != null) {
			SectionMeta meta = (SectionMeta) sectionView.getTag();
			if (meta != null) {
				SectionHeaderData headerData = this.sectionHeaders.get(type);
				if (headerData != null) {
					meta.state = state;
					meta.originType = type;
					meta.headerText.setText(headerData.getSectionLabel());
					switch (state) {
					case NORMAL:
						if (meta.isExpanded) {
							if (type != FriendsSectionType.FEATURED) {
								meta.headerActionButton.setVisibility(View.VISIBLE);
							}
							meta.chevron.setVisibility(View.GONE);
						} else {
							meta.chevron.setVisibility(View.VISIBLE);
							meta.headerActionButton.setVisibility(View.GONE);
						}
						break;
					case NO_RESULTS:
						meta.headerActionButton.setVisibility(View.GONE);
						if (!meta.isExpanded) {
							meta.chevron.setVisibility(View.VISIBLE);
						} else {
							meta.chevron.setVisibility(View.GONE);
						}
						meta.headerActionButton.requestLayout();
						break;
					case ALL_INVITED:
						meta.headerActionButton.setVisibility(View.GONE);
						if (!meta.isExpanded) {
							meta.chevron.setVisibility(View.VISIBLE);							
						} else {
							meta.chevron.setVisibility(View.GONE);
						}
						break;
					case NOT_LOGGED_IN:
						meta.headerActionButton.setVisibility(View.GONE);
						meta.chevron.setVisibility(View.VISIBLE);
						break;
					case FETCHING:
						break;
					default:
						break;
					}
					sectionView.requestLayout();
					
					// If the index of this section we're updating is the last pinned header,
					// need to also update the header
					if (cachedParentListView != null) {
						boolean found = false;
						int groupPosition = -1;
						// The position of the type is found by a linear scan, because
						// sectionsIndex can be reordered at any time.
						for (FriendsSectionType typeValue : sectionsIndex) {
							groupPosition++;
							if (typeValue == type) {
								found = true;
								break;
							}
						}
						if (found) {
							if (lastPinnedSection == groupPosition) {
								// configureHeaderView takes a flat list position, like onScroll's
								// firstVisibleItem, so the group is converted through its packed
								// position.
								int flatGroupPosition = cachedParentListView.getFlatListPosition(PinnedHeaderExpandableListView
									.getPackedPositionForGroup(lastPinnedSection));
								cachedParentListView.configureHeaderView(flatGroupPosition);
							}
						}
					}
				}
			}
		}
	}

	private View getSectionHeaderViewByType(FriendsSectionType type) {
		// Returns null for a section whose header has not been drawn yet, and callers treat that
		// as nothing to update.
		return sections.containsKey(type) ? sections.get(type) : null;
	}

	private class CascadeDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			SectionedFindFriendsAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			SectionedFindFriendsAdapter.this.notifyDataSetInvalidated();
		}
	}

	/**
	 * Holder kept in a header view's tag. isExpanded is tracked here instead of asking the list.
	 * state and originType let onGroupExpand and onGroupCollapse re-apply the look, and
	 * configurePinnedHeader reads them from the in-list header.
	 */
	private class SectionMeta {
		KlipTextView headerText;
		TextView allInvitedLabel;
		View chevron;
		ImageView headerBadge;
		Button headerActionButton;
		View itemRootView;
		int itemPosition;
		boolean isExpanded;
		FriendsSectionType originType;
		SectionState state;
	}

	public void setFetcher(FetchManager fetchManager) {
		this.fetchManager = fetchManager;
		// Registers this adapter as the fetcher's appender, so pages and state callbacks land in
		// addFriends, setNoResults, setMoreDataAvailable and the others.
		this.fetchManager.setAppender(this);
	}

	@Override
	public void setNoResults(FriendsSectionType type) {
		setSectionState(type, SectionState.NO_RESULTS);
		// The indicator is hidden even when the state change was refused for an ALL_INVITED
		// section.
		if (this.longOperationListener != null) {
			this.longOperationListener.showOperationInProgress(false);
		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// originType and state are present once getGroupView has applied the state on first
		// inflation. Before the header is drawn there is no view and nothing changes.
		SectionHeaderData headerData = (SectionHeaderData) getGroup(groupPosition);
		View v = this.getSectionHeaderViewByType(headerData.sectionType);
		if (v != null) {
			SectionMeta meta = (SectionMeta)v.getTag();
			meta.isExpanded = true;
			updateSectionUiForState(meta.originType, meta.state);
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		SectionHeaderData headerData = (SectionHeaderData) getGroup(groupPosition);
		View v = this.getSectionHeaderViewByType(headerData.sectionType);
		SectionMeta meta = (SectionMeta)v.getTag();
		meta.isExpanded = false;
		updateSectionUiForState(meta.originType, meta.state);
	}

	@Override
	public boolean shouldPerformSectionClick(int group) {
		SectionHeaderData data = (SectionHeaderData) getGroup(group);
		// Reads SectionHeaderData, which setSectionState keeps in step with the adapter. Only
		// logged-out sections act on a header click.
		return data.getState() == SectionState.NOT_LOGGED_IN;
	}

	@Override
	public void setLoggedOut(FriendsSectionType type) {
		this.setSectionState(type, SectionState.NOT_LOGGED_IN);
	}

	@Override
	public boolean contactItemClicked(PagedFriendsAdapter sourceAdapter, FriendsSectionType type,
			Friend contact) {
		// Returns whether an invite or follow started. It returns false when no invite manager is
		// set or a removal animation is running.
		if (inviteManager == null || inAnimatedRemoval) {
			return false;
		} else {
			boolean asyncActionRunning = false;
			if (type == FriendsSectionType.KLIP || type == FriendsSectionType.FEATURED) {
				asyncActionRunning = inviteManager.doFollowFriend(contact, "Klip");
			} else if (type == FriendsSectionType.ADDRESSBOOK) {
				// This local list shadows the friends field within the branch.
				ArrayList<Friend> friends = new ArrayList<Friend>(); 
				friends.add(contact);
				asyncActionRunning = inviteManager.doInviteFriends(friends, "Addressbook");
			} else if (type == FriendsSectionType.WEBMAIL) {
				ArrayList<Friend> friends = new ArrayList<Friend>(); 
				friends.add(contact);
				asyncActionRunning = inviteManager.doInviteFriends(friends, "Webmail");
			} else if (type == FriendsSectionType.FACEBOOK) {
				// FACEBOOK contacts are only queued, and the click still counts as started.
				inviteManager.getFacebookFriendsToInvite().add(contact);
				asyncActionRunning = true;
			} else if (type == FriendsSectionType.TWITTER) {
				ArrayList<Friend> friends = new ArrayList<Friend>(); 
				friends.add(contact);
				asyncActionRunning = inviteManager.doInviteFriends(friends, "Twitter");
			}
			// The stats tracker counts one selection only when the action started.
			if (asyncActionRunning && this.statsTracker != null) {
				statsTracker.incrementSelectCount(type, 1);
			}
			return asyncActionRunning;
		}
	}

	@Override
	public boolean infoItemClicked(PagedFriendsAdapter sourceAdapter, FriendsSectionType type, PagedFriendsAdapter.ViewItemType itemType) {
		// Only InfoView items are forwarded, and anything else, or a missing listener, gives
		// false.
		if (itemType == PagedFriendsAdapter.ViewItemType.InfoView) {
			if (this.actionListener != null) {
				return this.actionListener.onInfoItemClicked(sourceAdapter, type, itemType);
			}
		}
		return false;
		
	}

	@Override
	public void notifyAllInvited(PagedFriendsAdapter sourceAdapter, FriendsSectionType type) {
		// While filtered, an emptied section becomes NO_RESULTS instead of the sticky ALL_INVITED,
		// so it can refill once the search is cleared.
		if (!isFiltered) {
			this.setSectionState(type, SectionState.ALL_INVITED);
		} else {
			this.setSectionState(type, SectionState.NO_RESULTS);
		}
	}

	public FriendsInviteManager getInviteManager() {
		return inviteManager;
	}

	public void setInviteManager(FriendsInviteManager inviteManager) {
		this.inviteManager = inviteManager;
	}

	public void clean() {
		this.photoFetcher.stopDownloads();
	}

	@Override
	public void notifyContactRemovalBegin() {
		inAnimatedRemoval = true;
	}

	@Override
	public void notifyContactRemovalEnd() {
		inAnimatedRemoval = false;
	}

	public void offerWebmailConnectOption(boolean offer) {
		this.friends.get(FriendsSectionType.WEBMAIL).setOfferWebmailConnectOption(offer);
	}

	public ActionListener getActionListener() {
		return actionListener;
	}

	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}
	
	public void resetData() {
		// Every adapter is emptied, but a section in ALL_INVITED keeps that state, because
		// setSectionState refuses the change.
		for (FriendsSectionType type : friends.keySet()) {
			PagedFriendsAdapter adapter = friends.get(type);
			adapter.clear();
			this.setSectionState(type, SectionState.NO_RESULTS);
		}
	}

	public void resetForSearch(String search) {
		// Null, empty or whitespace-only text counts as unfiltered. For example, "  " trims to
		// length 0, so isFiltered becomes false.
		if (search != null && search.trim().length() != 0) {
			this.isFiltered = true;
		} else {
			this.isFiltered = false;
		}
		for (FriendsSectionType type : friends.keySet()) {
			PagedFriendsAdapter adapter = friends.get(type);
			if (type == FriendsSectionType.ADDRESSBOOK) {
				// The address book is filtered locally, and onFilterComplete sets its state.
				// Remote sections are emptied and marked FETCHING while the fetch manager loads
				// results.
				adapter.getFilter().filter(search, this);
			} else {
				adapter.clear();
				this.setSectionState(type, SectionState.FETCHING);
			}
			// Logged-out sections stay as they are, and every other section is expanded through
			// cachedParentListView.
			if (adapter.getState() != SectionState.NOT_LOGGED_IN) {
				setSectionExpanded(type, true);
			}
			
		}
	}

	public void resetForRefresh() {
		// Remote sections are emptied and the address book keeps its rows. No state is changed
		// here.
		for (FriendsSectionType type : friends.keySet()) {
			PagedFriendsAdapter adapter = friends.get(type);
			if (type == FriendsSectionType.ADDRESSBOOK) {
				continue;
			} else {
				adapter.clear();
			}
		}
	}

	public void setSectionExpanded(FriendsSectionType type, boolean expanded) {
		int groupPosition = -1;
		boolean found = false;
		for (FriendsSectionType typeValue : sectionsIndex) {
			groupPosition++;
			if (typeValue == type) {
				found = true;
				break;
			}
		}
		// A type missing from sectionsIndex, for example one dropped by updateSectionsOrder, is
		// ignored.
		if (found) {
			if (expanded) {
				cachedParentListView.expandGroup(groupPosition);
			} else {
				cachedParentListView.collapseGroup(groupPosition);
			}
			
		}
	}

	@Override
	public void onFilterComplete(int count) {
		// Modify the address book section
		SectionState originalSectionState = getSectionState(FriendsSectionType.ADDRESSBOOK);
		if (originalSectionState != SectionState.ALL_INVITED) {
			if (count == 0) {
				setSectionState(FriendsSectionType.ADDRESSBOOK, SectionState.NO_RESULTS);
			} else {
				setSectionState(FriendsSectionType.ADDRESSBOOK, SectionState.NORMAL);
			}
		}
	
	}
	
	@Override
	public void setMoreDataAvailable(FriendsSectionType type,
			boolean available) {
		
		// Continues the paging loop started by doHeaderActionInvoked. A callback for a section
		// without its flag set is ignored, and FEATURED and ADDRESSBOOK never enter the loop.
		if (allFacebookInvited && type == FriendsSectionType.FACEBOOK) {
			if (available) {
				friends.get(FriendsSectionType.FACEBOOK).setState(SectionState.FETCHING);
				fetchManager.fetchMoreRemoteFriendsForType(FriendsSectionType.FACEBOOK);
			} else {
				doHeaderActionInvoked(FriendsSectionType.FACEBOOK);
			}
		} else if (allTwitterInvited && type == FriendsSectionType.TWITTER) {
			if (available) {
				friends.get(FriendsSectionType.TWITTER).setState(SectionState.FETCHING);
				fetchManager.fetchMoreRemoteFriendsForType(FriendsSectionType.TWITTER);
			} else {
				doHeaderActionInvoked(FriendsSectionType.TWITTER);
			}
		} else if (allKlippersInvited && type == FriendsSectionType.KLIP) {
			if (available) {
				friends.get(FriendsSectionType.KLIP).setState(SectionState.FETCHING);
				fetchManager.fetchMoreRemoteFriendsForType(FriendsSectionType.KLIP);
			} else {
				doHeaderActionInvoked(FriendsSectionType.KLIP); 
			}
		} else if (allWebmailInvited && type == FriendsSectionType.WEBMAIL) {
			if (available) {
				friends.get(FriendsSectionType.WEBMAIL).setState(SectionState.FETCHING);
				fetchManager.fetchMoreRemoteFriendsForType(FriendsSectionType.WEBMAIL);
			} else {
				doHeaderActionInvoked(FriendsSectionType.WEBMAIL);
			}
		}
	}

	public LongOperationListener getLongOperationListener() {
		return longOperationListener;
	}

	public void setLongOperationListener(LongOperationListener longOperationListener) {
		this.longOperationListener = longOperationListener;
	}

	public InviteStatsTracker getStatsTracker() {
		return statsTracker;
	}

	public void setStatsTracker(InviteStatsTracker statsTracker) {
		this.statsTracker = statsTracker;
	}

	@Override
	public void updateSectionsOrder(List<String> order) {
		// The passed order is adopted only when the stored list is empty. With the six entries
		// from internalInit, the stored order replaces the argument.
		if (defaultSortOrder != null && defaultSortOrder.size() <= 0) {
			defaultSortOrder = order;
		} else {
			order = defaultSortOrder;
		}
		
		// Split in two groups of sections: 
        // One for connected, and one for disconnected sections
		// The disconnected sections should appear at the top
		ArrayList<FriendsSectionType> connectedSectionsIndex = new ArrayList<FriendsSectionType>();
		ArrayList<FriendsSectionType> disconnectedSectionsIndex = new ArrayList<FriendsSectionType>();
		// Logged-out sections go first, each group keeping its relative order. For example, with
		// only TWITTER logged out, the default order yields TWITTER, FEATURED, FACEBOOK, WEBMAIL,
		// ADDRESSBOOK, KLIP.
		for (String section : order) {
			FriendsSectionType type = stringTypeMapping.get(section);
			if (type != null) {
				if (friends.get(type).getState() == SectionState.NOT_LOGGED_IN) {
					disconnectedSectionsIndex.add(type);
				} else {
					connectedSectionsIndex.add(type);
				}
			}
		}
		// Keys missing from stringTypeMapping are skipped, so those sections drop out of the list
		// until the next reorder.
		sectionsIndex.clear();
		sectionsIndex.addAll(disconnectedSectionsIndex);
		sectionsIndex.addAll(connectedSectionsIndex);
        // Group positions have changed, so the list must redraw, and headers are matched to
        // sections by type, not position.
        notifyDataSetChanged();
		
	}

	@Override
	public void setFetching(FriendsSectionType type) {
		// Like other state changes, this is refused for an ALL_INVITED section.
		this.setSectionState(type, SectionState.FETCHING);
	}
}
