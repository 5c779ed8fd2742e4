/*
 * An expandable-list adapter whose groups are sections of the MessageesSectionType enum, which has
 * only the value FOLLOWERS. Each section is backed by a PagedMessageesAdapter, and changes in that
 * adapter cascade up as this adapter's own notifications. A group position maps through
 * sectionsIndex to a section type, and that type keys the paged child adapter, the cached header
 * view and the header data. Drawing the last child of a NORMAL section marks it FETCHING and asks
 * the fetcher for the next page. The fetcher then calls back through the appender methods, which
 * add contacts and set the state back to NORMAL. setFetcher must be called before such a last
 * child is drawn, and setSectionExpanded relies on onScroll having cached the list view.
 */
package com.solbera.view.messaging;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.model.domain.BasicUser;
import com.solbera.model.domain.Friend;
import com.solbera.model.service.PhotoService;
import com.solbera.utils.ProfilePhotoFetcher;
import com.solbera.view.KlipTextView;
import com.solbera.view.activities.BaseKlipActivity;
import com.solbera.view.findfriends.PinnedHeaderExpandableAdapter;
import com.solbera.view.findfriends.PinnedHeaderExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindMessageesAdapter extends PinnedHeaderExpandableAdapter implements MessageesAppender, PinnedHeaderExpandableListView.SectionHeaderClickListener, AbsListView.OnScrollListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener, PagedMessageesAdapter.PagedAdapterListener, Filter.FilterListener {
	private static Logger logger = LoggerFactory.getLogger(FindMessageesAdapter.class);
	
	/**
	 * Registered on each paged child adapter, so that a change or invalidation there re-notifies
	 * this adapter's observers and the expandable list redraws.
	 */
	private class CascadeDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
		
		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	}
	
	public static enum MessageesSectionType {  FOLLOWERS  };
	
	/**
	 * NORMAL lets the next page be requested when the last child is drawn, and FETCHING blocks
	 * further requests until contacts arrive. NO_RESULTS hides the pinned header's action button
	 * for sections other than FOLLOWERS.
	 */
	public static enum SectionState {  NORMAL, NO_RESULTS, FETCHING }
	
	/**
	 * View holder kept as the tag of header views, both the inflated group headers and the pinned
	 * header. isExpanded on a group header's meta decides how configurePinnedHeader draws the
	 * pinned header.
	 */
	private class SectionMeta {
		KlipTextView 	headerText;
		ImageView 		headerBadge;
		Button			headerActionButton;
		View			chevron;
		SectionState 	state;
		MessageesSectionType originType;
		TextView		allInvitedLabel;
		boolean			isExpanded;
		View			itemRootView;
		int				itemPosition;
	}
	
	public static interface LongOperationListener {
		public void showOperationInProgress(boolean progressOn);
	}
	
	/**
	 * Display order of the sections: group position n is sectionsIndex.get(n), so every
	 * position-based lookup goes through this list, which updateSectionsOrder rebuilds.
	 */
	protected ArrayList<MessageesSectionType> sectionsIndex;
	
	/**
	 * One paged adapter per section; it holds the contacts and the SectionState that
	 * getSectionState and the paging check read.
	 */
	protected ConcurrentHashMap<MessageesSectionType, PagedMessageesAdapter> friends;
	/**
	 * Header views inflated so far, one per section; getGroupView reuses these instead of the view
	 * the list offers for recycling.
	 */
	protected HashMap<MessageesSectionType, View> sections;
	protected HashMap<MessageesSectionType, MessageesSectionHeaderData> sectionHeaders;

	private FindMessageesFetcher fetchManager;

	/**
	 * Set and cleared by notifyContactRemovalBegin and notifyContactRemovalEnd around an animated
	 * contact removal.
	 */
	private boolean inAnimatedRemoval;
	/**
	 * Group position last configured as the pinned header; it is -1 until configurePinnedHeader
	 * first gets a valid section.
	 */
	private int lastPinnedSection;
	/**
	 * Captured in onScroll and used by setSectionExpanded, so it is null until the list has
	 * scrolled with visible items.
	 */
	private PinnedHeaderExpandableListView cachedParentListView;
	/**
	 * Maps section names passed to updateSectionsOrder onto types; names without an entry are
	 * dropped.
	 */
	private HashMap<String, MessageesSectionType> stringTypeMapping;
	/**
	 * Fallback order; updateSectionsOrder replaces it with the incoming order only when it is
	 * empty.
	 */
	private List<String> defaultSortOrder;
	private Context context;
	
	private SectionStyleDelegate styleDelegate;
	
	private ActionListener actionListener;
	private LongOperationListener longOperationListener;
	private ProfilePhotoFetcher photoFetcher;
	private boolean isFiltered;

	public FindMessageesAdapter(BaseKlipActivity context, PhotoService photoService) {
		sectionsIndex = new ArrayList<MessageesSectionType>();
		friends = new ConcurrentHashMap<MessageesSectionType, PagedMessageesAdapter>();
		sections = new HashMap<MessageesSectionType, View>();
		sectionHeaders = new HashMap<MessageesSectionType, MessageesSectionHeaderData>();
		fetchManager = null;
		inAnimatedRemoval = false;
		lastPinnedSection = -1;
		stringTypeMapping = new HashMap<String, FindMessageesAdapter.MessageesSectionType>();
		defaultSortOrder = null;
		this.context = context;
		this.styleDelegate = new SectionStyleDelegate(context);
		this.photoFetcher = new ProfilePhotoFetcher(context, styleDelegate.getProfilePictureSize(), photoService, 86400000L); // One day timeout.
		this.isFiltered = false;
		// Runs last because it reads context, styleDelegate and photoFetcher, which are assigned
		// above.
		internalInit();
	}
	
	/**
	 * Registers FOLLOWERS in every per-section structure: the index, the name mapping, the default
	 * order, the paged adapter and the header data. Lookups for a type missing from any of these
	 * would fail.
	 */
	protected void internalInit() {

		sectionsIndex.add(MessageesSectionType.FOLLOWERS);
		stringTypeMapping.put("followers", MessageesSectionType.FOLLOWERS);

		defaultSortOrder = new ArrayList<String>();
		defaultSortOrder.add("followers"); // Logical order of the sections.
	
		PagedMessageesAdapter followersAdapter = new PagedMessageesAdapter(context, 0,   MessageesSectionType.FOLLOWERS,  styleDelegate, photoFetcher);
		// Without this observer, contacts added to the child adapter would never reach the
		// expandable list.
		followersAdapter.registerDataSetObserver(new CascadeDataSetObserver());
		// Routes item clicks, button clicks and removal notifications from the child adapter back
		// into this class.
		followersAdapter.setActionListener(this);
		friends.put(MessageesSectionType.FOLLOWERS, followersAdapter);
		
		MessageesSectionHeaderData followersSection = new MessageesSectionHeaderData(MessageesSectionType.FOLLOWERS, "Friends");
		followersSection.setBadgeResourceId(styleDelegate.getBadgeResourceIdForSection(MessageesSectionType.FOLLOWERS));
		followersSection.setButtonLabel(context.getResources().getString(styleDelegate.getHeaderButtonLabelResourceIdForSection(MessageesSectionType.FOLLOWERS)));
		followersSection.setButtonTextColor(styleDelegate.getButtonTextColorForSection(MessageesSectionType.FOLLOWERS));
		sectionHeaders.put(MessageesSectionType.FOLLOWERS, followersSection);
		
		populateAddressbook();
	}
	
	private void populateAddressbook() {
	}
	
	/**
	 * Positions beyond sectionsIndex give null; childPosition is passed to the paged adapter
	 * unchecked.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return groupPosition < sectionsIndex.size() ? friends.get(sectionsIndex.get(groupPosition)).getItem(childPosition) : null;
	}

	/**
	 * The id is only the position within its section, which matches hasStableIds returning false.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	
	/**
	 * Also acts as the paging trigger. Example: a NORMAL section holds 20 contacts; drawing child
	 * 19 as the last child sets FETCHING and requests more if the fetcher has more data. Redrawing
	 * child 19 while FETCHING makes no new request until addMessagees sets NORMAL again.
	 */
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,	View convertView, ViewGroup parent) {
			View v;
			if (groupPosition < sectionsIndex.size()) {
				
				if (isLastChild && friends.get(sectionsIndex.get(groupPosition)).getState() == SectionState.NORMAL) {
					// Do not request a page when it's the last child and the previous request is still "fetching"!
					if (fetchManager.sectionHasMoreData(sectionHeaders.get(sectionsIndex.get(groupPosition)).sectionType)) {
						// Marked FETCHING before the request, so a reply delivered during the
						// call, which sets NORMAL, is not overwritten afterwards.
						friends.get(sectionsIndex.get(groupPosition)).setState(SectionState.FETCHING);
						fetchManager.fetchMoreRemoteFriendsForType(sectionHeaders.get(sectionsIndex.get(groupPosition)).sectionType);		
					}

					// Logged on every last-child draw in NORMAL state, even when the fetcher
					// reports no more data.
					logger.debug("Request new page for " + sectionsIndex.get(groupPosition).ordinal());
				}
				
				v = friends.get(sectionsIndex.get(groupPosition)).getView(childPosition, convertView, parent);
			} else {
				v = null;
			}
			
			return v;
	}

	public int getChildrenCount(int groupPosition) {
		return groupPosition < sectionsIndex.size() ? friends.get(sectionsIndex.get(groupPosition)).getCount() : 0;
	}
	
	public Object getGroup(int groupPosition) {
		MessageesSectionHeaderData result;
		
		if (groupPosition < sectionsIndex.size()) {
			MessageesSectionType type = sectionsIndex.get(groupPosition);
			result = sectionHeaders.get(type);
		} else {
			result = null;
		}

		return result;
	}
	
	public int getGroupCount() {
		return sectionsIndex.size();
	}
	
	public long getGroupId(int groupPosition) {
		// The id is the section's enum ordinal, so it moves with the section when the order
		// changes; unlike getGroup, an out-of-range position throws here.
		return sectionsIndex.get(groupPosition).ordinal();
	}
	
	/**
	 * Keeps exactly one header view per section. The first call inflates and fills it, expands the
	 * group, then runs updateSectionUiForState; later calls only run updateSectionUiForState on
	 * the cached view.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View existingView, ViewGroup parent) {
		View v;
		
		MessageesSectionHeaderData headerData = (MessageesSectionHeaderData)getGroup(groupPosition);
		
		// The cached per-section view wins over existingView, so a recycled view from another
		// section is never rebound.
		View convertView = getSectionHeaderViewByType(headerData.sectionType);
		
		if (convertView == null) {
			v = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.friends_list_item_header, parent, false);
			
			sections.put(headerData.sectionType, v);
			
			boolean expandGroup = true;
			
			SectionMeta meta = (SectionMeta)v.getTag();
			
			if (meta == null) {
				meta = new SectionMeta();
				meta.headerActionButton = (Button)v.findViewById(R.id.headerActionButton);	
				meta.itemRootView = v.findViewById(R.id.section_item_layout);
				meta.headerText = (KlipTextView)v.findViewById(R.id.header_text);
				meta.headerBadge = (ImageView)v.findViewById(R.id.sectionHeaderBadge);
				meta.headerActionButton = (Button) v.findViewById(R.id.headerActionButton);
				meta.itemPosition = groupPosition;
				meta.chevron = v.findViewById(R.id.headerActionChevron);
				
				v.setTag(meta);
				
			}
			
			// FILL-IN header data.
			if (headerData.getSectionType() == MessageesSectionType.FOLLOWERS) {
				// FOLLOWERS gets no action button. Other sections get a button whose tag carries
				// the section type, so the shared click handler can tell them apart.
				meta.headerActionButton.setVisibility(View.GONE);
			} else {
				meta.headerActionButton.setFocusable(false);
				meta.headerActionButton.setVisibility(View.VISIBLE);
				meta.headerActionButton.setText(headerData.getButtonLabel());
				meta.headerActionButton.setTextColor(headerData.getButtonTextColor());		
				meta.headerActionButton.setTag(headerData.getSectionType());
				meta.headerActionButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MessageesSectionType sectionType = (MessageesSectionType) v.getTag();
						doHeaderActionInvoked(sectionType);
					}
				});
			}

			meta.headerText.setText(headerData.getSectionLabel());
			
			if (meta.headerBadge != null) {
				meta.headerBadge.setImageResource(headerData.getBadgeResourceId());		
			}
			
			// Always expand the group when its header is first inflated.
			if (expandGroup) {
				// The parent must be an ExpandableListView; expanding here makes each section
				// start out expanded.
				ExpandableListView eLV = (ExpandableListView) parent;
				eLV.expandGroup(groupPosition);
				meta.isExpanded = true;
			}
			
			// Even a freshly inflated header is set GONE and shrunk to 1 pixel tall by
			// updateSectionUiForState.
			updateSectionUiForState(headerData.getSectionType(), headerData.getState());
		} else {
			updateSectionUiForState(headerData.getSectionType(), headerData.getState());
			
			v = convertView;
		}
		
		return v;
	}
	
	
	/**
	 * Only scrolls of a PinnedHeaderExpandableListView with visible items refresh the pinned
	 * header and cache the list for setSectionExpanded.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof PinnedHeaderExpandableListView) {
			if (visibleItemCount > 0 && totalItemCount > 0) {
				PinnedHeaderExpandableListView headerListView = (PinnedHeaderExpandableListView)view;
				headerListView.configureHeaderView(firstVisibleItem);
				cachedParentListView = (PinnedHeaderExpandableListView)view;
			}
		}
	}
	
	private Context getContext() {
		return context;
	}
	
	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * A single child view type means any recycled child view fits any section's paged adapter.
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
		final View headerView = header;
		MessageesSectionHeaderData sectionData = (MessageesSectionHeaderData)getGroup(position);
		
		if (sectionData != null) {
			
			// Recorded before either branch, so it is updated even on the collapsed early return.
			lastPinnedSection = position;
			
			SectionMeta meta = (SectionMeta)header.getTag();
			final MessageesSectionType section = sectionData.sectionType;
			
			if (meta == null) {
				meta = new SectionMeta();
				meta.originType = section;
				meta.headerText = (KlipTextView)headerView.findViewById(R.id.header_text);
				meta.headerBadge = (ImageView)headerView.findViewById(R.id.sectionHeaderBadge);
				meta.headerActionButton = (Button)headerView.findViewById(R.id.headerActionButton);
				meta.chevron = headerView.findViewById(R.id.headerActionChevron);
				// The handler reads the section from the button's tag, which the visible-button
				// branch below sets.
				meta.headerActionButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MessageesSectionType section = (MessageesSectionType) v.getTag();
						doHeaderActionInvoked(section);
					}
				});
				header.setTag(meta);
			}
			
			String title = sectionData.getSectionLabel();
			
			meta.headerText.setText(title);
			meta.headerBadge.setImageResource(styleDelegate.getBadgeResourceIdForSection(section));
			
			// A collapsed section shows the chevron instead of the action button.
			View originalView = sections.get(section);
			if (originalView != null) {
				SectionMeta originalMeta = (SectionMeta)originalView.getTag();
				if (originalMeta != null && originalMeta.isExpanded == false) {
					meta.headerActionButton.setVisibility(View.GONE);
					meta.chevron.setVisibility(View.VISIBLE);
					
					((BaseKlipActivity)getContext()).getHandler().post(new Runnable() {
						
						@Override
						public void run() {
							headerView.requestLayout();
						}
					});
					
					return;
				}
			}
					
			meta.chevron.setVisibility(View.GONE);		
			
			if (meta.headerActionButton != null) {
			
				if (MessageesSectionType.FOLLOWERS == section) {
					meta.headerActionButton.setVisibility(View.GONE);
				} else if (getSectionState(position) == SectionState.NO_RESULTS) {
					meta.headerActionButton.setVisibility(View.GONE);
				} else {
					meta.headerActionButton.setVisibility(View.VISIBLE);
					// Takes a resource id here, whereas getGroupView sets the label string
					// resolved once in internalInit.
					meta.headerActionButton.setText(styleDelegate.getHeaderButtonLabelResourceIdForSection(section));
					meta.headerActionButton.setTextColor(styleDelegate.getButtonTextColorForSection(section));
					meta.headerActionButton.setTag(section);
				}
			}
			
			headerView.requestLayout();
		}
	}

	/**
	 * Receives the section type from clicks on both the group-header and pinned-header buttons,
	 * and does nothing here.
	 */
	protected void doHeaderActionInvoked(MessageesSectionType section) {
	}

	private int getTotalCountForSection(MessageesSectionType type) {
		return fetchManager.getTotalCountForSection(type);
	}

	@Override
	public void addMessagees(MessageesSectionType type, List<BasicUser> friendsData) {
		if (friendsData != null && friendsData.size() > 0) {
			friends.get(type).addContacts(friendsData);
			setSectionState(type, SectionState.NORMAL);
		}
	}
	@Override
	public void addMessagee(MessageesSectionType type, BasicUser friend) {
		if (friend != null) {
			// A contact already present is not added again, but the section still goes to NORMAL.
			if (friends.get(type).getPosition(friend) == -1) 
				friends.get(type).add(friend);
			setSectionState(type, SectionState.NORMAL);
		}
	}
	
	public void addMessagees(MessageesSectionType type, BasicUser[] friendsData) {
		if (friendsData != null && friendsData.length > 0) {
			friends.get(type).addContacts(friendsData);
			setSectionState(type, SectionState.NORMAL);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	
	/**
	 * Writes the state to both the paged adapter, read by the paging check, and the header data,
	 * read by getGroupView, so the two stay in step. Only NORMAL turns the progress indicator off.
	 */
	public void setSectionState(MessageesSectionType type, SectionState state, boolean forceState) {
			
		// Adapter bind.
		friends.get(type).setState(state);
		sectionHeaders.get(type).setState(state);
		
		updateSectionUiForState(type, state);
		
		if (state == SectionState.NORMAL) {
			if (longOperationListener != null) {
				longOperationListener.showOperationInProgress(false);
			}
		}
	}
	
	public void setSectionState(MessageesSectionType type, SectionState state) {
		setSectionState(type, state, false);
	}
	
	public SectionState getSectionState(MessageesSectionType type) {
		return friends.get(type).getState();
	}

	
	/**
	 * Resolves the position through sectionsIndex; a position out of range throws.
	 */
	public SectionState getSectionState(int groupPosition) {
		return friends.get(sectionsIndex.get(groupPosition)).getState();
	}
	
	
	/**
	 * Whatever the state, an inflated header is set GONE and given a height of 1 pixel; sections
	 * not yet inflated are left alone.
	 */
	private void updateSectionUiForState(MessageesSectionType type, SectionState state) {
		
		View sectionView = getSectionHeaderViewByType(type);
		
		if (sectionView != null) {
			sectionView.setVisibility(View.GONE);
			ViewGroup.LayoutParams ll = sectionView.getLayoutParams();
			ll.height = 1; // immediate.
			sectionView.setLayoutParams(ll);
		}
	}
	
	
	private View getSectionHeaderViewByType(MessageesSectionType type) { 
		return sections.containsKey(type) ? sections.get(type) : null;
	}
	
	/**
	 * Wires both directions: the adapter pages through the fetcher, and the fetcher reports
	 * results back through this adapter as its appender.
	 */
	public void setFetcher(FindMessageesFetcher fetcher) {
		this.fetchManager = fetcher;
		fetchManager.setAppender(this);
	}

	@Override
	public void setNoResults(MessageesSectionType type) {
		// Progress is turned off here because setSectionState does so only for NORMAL.
		setSectionState(type, SectionState.NO_RESULTS);
		if (longOperationListener != null) {
			longOperationListener.showOperationInProgress(false);
		}
	}
	
	@Override
	public void onGroupExpand(int groupPosition) {
		MessageesSectionHeaderData headerData = (MessageesSectionHeaderData)getGroup(groupPosition);
		View v = getSectionHeaderViewByType(headerData.sectionType);
		if (v != null) {
			SectionMeta meta = (SectionMeta)v.getTag();
			meta.isExpanded = true;
			updateSectionUiForState(meta.originType, meta.state);
		}
	}
	@Override
	public void onGroupCollapse(int groupPosition) {
		MessageesSectionHeaderData headerData = (MessageesSectionHeaderData)getGroup(groupPosition);
		View v = getSectionHeaderViewByType(headerData.sectionType);
		
		SectionMeta meta = (SectionMeta)v.getTag();
		// With isExpanded false, configurePinnedHeader shows the chevron for this section.
		meta.isExpanded = false;
		
		updateSectionUiForState(meta.originType, meta.state);
	}
	
	
	public void handleOnInviteFriendClicked(Friend f) {
		
	}
	
	
	public void handleOnInviteAllFriendsClicked(MessageesSectionType fromFriends) {
		
	}
	
	public void handleOnInfoItemClicked() {
		
	}

	public void handleOnLoginClicked(MessageesSectionType section) {
		
	}


	@Override
	public boolean contactItemClicked(PagedMessageesAdapter sourceAdapter, MessageesSectionType type, BasicUser contact) {
		if (actionListener != null) {
			actionListener.onContactItemClicked(contact);
		}
		
		return true;
	}


	@Override
	public boolean infoItemClicked(final PagedMessageesAdapter sourceAdapter, final MessageesSectionType type, final PagedMessageesAdapter.ViewItemType itemType) {
		if (itemType == PagedMessageesAdapter.ViewItemType.InfoView && actionListener != null) {
			return actionListener.onInfoItemClicked(sourceAdapter, type, itemType);
		} else return false;
	}


	@Override
	public void notifyContactRemovalBegin() {
		inAnimatedRemoval = true;
	}


	@Override
	public void notifyContactRemovalEnd() {
		inAnimatedRemoval = false;
	}
	
	public ActionListener getActionListener() {
		return actionListener;
	}

	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}
	
	
	public static interface ActionListener {
		boolean onInfoItemClicked(PagedMessageesAdapter sourceAdapter, MessageesSectionType type, PagedMessageesAdapter.ViewItemType itemType);
		void onContactItemClicked(BasicUser contact);
		void onMessageButtonClicked(BasicUser contact);
	}

	/**
	 * Empties every section and marks each NO_RESULTS, which also hides its header.
	 */
	public void resetData() {
		for (MessageesSectionType type : friends.keySet()) {
			PagedMessageesAdapter adapter = friends.get(type);
			adapter.clear();
			setSectionState(type, SectionState.NO_RESULTS);
		}
	}

	
	/**
	 * A blank search such as "  " clears isFiltered. Each section is emptied, set FETCHING so the
	 * last child cannot trigger paging before results arrive, and expanded through the cached list
	 * view.
	 */
	public void resetForSearch(String search) {
		
		if (search == null || search.trim().length() == 0) {
			isFiltered = false;
		} else {
			isFiltered = true;
		}
		
		for (MessageesSectionType type : friends.keySet()) {
			PagedMessageesAdapter adapter = friends.get(type);
			adapter.clear();
			setSectionState(type, SectionState.FETCHING);
			setSectionExpanded(type, true); 
		}
	}
	
	/**
	 * Clears the adapters without changing the section states.
	 */
	
	public void resetForRefresh() {
		for (MessageesSectionType type : friends.keySet()) {
			PagedMessageesAdapter adapter = friends.get(type);
			adapter.clear();
		}
	}

	/**
	 * Linear search for the position. Example: FOLLOWERS at index 0 moves groupPosition from -1 to
	 * 0 and stops there. A type not in sectionsIndex leaves the list untouched.
	 */
	public void setSectionExpanded(MessageesSectionType type, boolean groupExpand) {
		int groupPosition = -1;
		boolean found = false;
		for (MessageesSectionType typeValue : sectionsIndex) {
			groupPosition++;
			if (typeValue == type) {
				found = true;
				break;
			}
		}
		
		if (found) {
			if (groupExpand) {
				cachedParentListView.expandGroup(groupPosition);
			} else {
				cachedParentListView.collapseGroup(groupPosition);
			}
		}
	}
	
	public LongOperationListener getLongOperationListener() {
		return longOperationListener;
	}

	public void setLongOperationListener(LongOperationListener longOperationListener) {
		this.longOperationListener = longOperationListener;
	}

	/**
	 * defaultSortOrder wins; the incoming order is used and stored only when the default is empty.
	 * After internalInit the default is ["followers"], so the incoming order is ignored and
	 * sectionsIndex is rebuilt as [FOLLOWERS].
	 */
	@Override
	public void updateSectionsOrder(List<String> sectionsOrder) {
		
		List<String> sections = defaultSortOrder;
		
		// An empty default order is replaced by the given one.
		if (sections != null && sections.size() <= 0) {
			sections = sectionsOrder;
			defaultSortOrder = sectionsOrder;
			
		}
		
		ArrayList<MessageesSectionType> connectedSectionsIndex = new ArrayList<FindMessageesAdapter.MessageesSectionType>();
		ArrayList<MessageesSectionType> disconnectedSectionsIndex = new ArrayList<FindMessageesAdapter.MessageesSectionType>();	
		
		for (String section : sections) {
			MessageesSectionType type = stringTypeMapping.get(section);
			if (type != null) {
				connectedSectionsIndex.add(type);
			}
		}
		
		// Rebuilt in place, then notifyDataSetChanged makes the list re-query every position.
		sectionsIndex.clear();
		sectionsIndex.addAll(disconnectedSectionsIndex);
		sectionsIndex.addAll(connectedSectionsIndex);	
		notifyDataSetChanged();
	}
	
	@Override
	public void onFilterComplete(int count) {
	}
	
	@Override
	public void setFetching(MessageesSectionType type) {
		setSectionState(type, SectionState.FETCHING);
	}
	
	@Override
	public void setMoreDataAvailable(MessageesSectionType type, boolean moreData) {
	}


	/**
	 * Stops the photo fetcher's downloads.
	 */
	public void clean() {
		this.photoFetcher.stopDownloads();
	}


	@Override
	public boolean contactActionButtonClicked(PagedMessageesAdapter sourceAdapter, MessageesSectionType type, BasicUser contact) {
		if (actionListener != null) {
			actionListener.onMessageButtonClicked(contact);
		}
		
		return true;
	}

}
