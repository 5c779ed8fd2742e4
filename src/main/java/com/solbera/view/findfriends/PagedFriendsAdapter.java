/*
 * Lists one section's friends and turns a tap on a row's action button into an invite or follow
 * through the listener. Besides the friend items, it can show an optional webmail offer row at
 * position 0 and one trailing status row chosen by the section state (loading, no results, all
 * invited). getCount and getView must agree on these extra rows. Each row's tag holds a
 * FriendViewMeta, whose view type decides whether a recycled view may be reused. After a
 * successful action the row is animated and then removed from the list. When the last contact
 * goes, the listener is told that the section is done.
 */
package com.solbera.view.findfriends;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.solbera.R;
import com.solbera.model.domain.Friend;
import com.solbera.utils.ProfilePhotoFetcher;
import com.solbera.view.KlipTextView;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

// This is the adapter for the friend items of a single section.
// In addition to the functionality that is inherited by the FilterableArrayAdapter, this adapter
// provides the invite behavior.
public class PagedFriendsAdapter extends FilterableArrayAdapter<Friend> {

	/**
	 * Callbacks to the section's owner. contactItemClicked returns whether the row should be
	 * animated away and removed. The removal begin and end calls bracket that delayed removal.
	 */
	public interface PagedAdapterListener {
		public boolean contactItemClicked(PagedFriendsAdapter adapter, SectionedFindFriendsAdapter.FriendsSectionType typeSelected, Friend contactSelected);
		public boolean infoItemClicked(PagedFriendsAdapter adapter, SectionedFindFriendsAdapter.FriendsSectionType typeSelected, ViewItemType viewItemType);
		public void notifyAllInvited(PagedFriendsAdapter adapter, SectionedFindFriendsAdapter.FriendsSectionType typeSelected);
		public void notifyContactRemovalBegin();
		public void notifyContactRemovalEnd();
	}

	/**
	 * Stored as the tag of every row view, and also of the action button. It caches child views,
	 * the row's kind, and the index of the bound friend.
	 */
	private class FriendViewMeta {
		ViewItemType viewType;
		KlipTextView itemText;
		KlipTextView itemDetails;
		View contactDetailsLayout;
		ImageView   contactPhoto;
		Button      itemActionButton;
		View        itemRootView;
		int         itemPosition;
		String      origin;	
	}
	
	public enum ViewItemType {
		ContactView,
		InfoView,
		LoadingView
	}
	
	private SectionedFindFriendsAdapter.FriendsSectionType type;
	private SectionStyleDelegate styleDelegate;
	/**
	 * Starts as NORMAL. It decides whether getCount adds a status row and which view getView
	 * returns for it.
	 */
	private SectionedFindFriendsAdapter.SectionState state;
	private ProfilePhotoFetcher photoFetcher;
	/**
	 * Created on the first request and then returned for every loading row of this adapter.
	 */
	private View fetchingView = null;
	private PagedAdapterListener actionListener = null;
	/**
	 * When true, position 0 is the webmail offer and every friend item sits one position lower.
	 */
	private boolean offerWebmailConnectOption = false;

	public PagedFriendsAdapter(Context context, int textViewResourceId, 
			SectionedFindFriendsAdapter.FriendsSectionType type, SectionStyleDelegate styleDelegate, 
			ProfilePhotoFetcher photoFetcher) {
		super(context, textViewResourceId);
		this.type = type;
		this.styleDelegate = styleDelegate;
		this.photoFetcher = photoFetcher;
		this.state = SectionedFindFriendsAdapter.SectionState.NORMAL;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v; 
		FriendViewMeta myMeta = null;
		
		// The status row for the section state follows the contact rows.
		if(state == SectionedFindFriendsAdapter.SectionState.NO_RESULTS && position == (super.getCount() + (offerWebmailConnectOption?1:0))) {
			return getNoResultsFoundView(convertView, parent);
		}
		
		if(state == SectionedFindFriendsAdapter.SectionState.ALL_INVITED && position == (super.getCount() + (offerWebmailConnectOption?1:0))) {
			return getAllInvitedView(convertView, parent);
		}
		
		// Example: in FETCHING state with 4 contacts and the webmail row, getCount is 6 and
		// position 5 (4 + 1) is the loading bar.
		if(state == SectionedFindFriendsAdapter.SectionState.FETCHING && position == (super.getCount() + (offerWebmailConnectOption?1:0))) {
			return getFetchingView(convertView, parent);
		}

		// Friend rows below are converted back to item indexes with position-1 while this row is
		// shown.
		if(offerWebmailConnectOption && position == 0) { // Offer to connect webmail view
			return getWebmailConnectView(convertView, parent);
		}

		// A new item is inflated unless the recycled view is a contact view
		boolean newItem = true;
		
		// A recycled view is reused only if its tag marks a contact view. Info and loading views
		// carry other types and force a fresh inflate.
		if(convertView != null) {
			myMeta = (FriendViewMeta) convertView.getTag();
			if(myMeta != null) {
			   newItem = (myMeta.viewType != ViewItemType.ContactView)? true: false;
			}
		}
		
		if(newItem) {
			LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			DisplayUtils.getFallbackDisplayWidth(getContext());
			v = inflater.inflate(R.layout.friends_list_item_single, parent, false);
		} else {
			v = convertView;
		}
		
		myMeta = (FriendViewMeta) v.getTag();
		
		if(v != null) {
			FriendViewMeta meta = (FriendViewMeta) v.getTag();
			// A freshly inflated row has no tag yet, so its child views are looked up once and
			// cached in a new meta object.
			if(meta == null) {
				meta = new FriendViewMeta();
				meta.viewType = ViewItemType.ContactView;
				meta.itemText = (KlipTextView) v.findViewById(R.id.item_text);
				meta.itemDetails = (KlipTextView) v.findViewById(R.id.item_details);
				meta.contactPhoto = (ImageView) v.findViewById(R.id.contactPhoto);
				meta.itemActionButton = (Button) v.findViewById(R.id.itemActionButton);
				meta.itemRootView = v.findViewById(R.id.section_item_layout);
				meta.contactDetailsLayout = v.findViewById(R.id.contactDetailsLayout);
				v.setTag(meta);
			}
			
			// The button's tag is set to this meta below. The click therefore reads the index of
			// the friend bound at click time, not the one bound when the view was first created.
			meta.itemActionButton.setOnClickListener(null);
			meta.itemActionButton.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					FriendViewMeta meta = (FriendViewMeta) v.getTag();
					PagedFriendsAdapter.this.doItemActionInvoked(meta.itemPosition, meta.itemRootView);
				}
				
			});
			
			// Resets the photo to the generic image and clears its tag before any fetch, so a
			// recycled row does not show the previous friend's picture.
			setEmptyAvatarImage(meta.contactPhoto);
			
			Friend f = getItem(offerWebmailConnectOption?position-1:position);	
			
			meta.itemActionButton.setTag(meta);
			// Kept as an index into the friend items, without the webmail row, because
			// doItemActionInvoked passes it straight to getItem.
			meta.itemPosition = offerWebmailConnectOption?position-1:position;
			meta.origin = null;
			meta.itemDetails.setText("");
			
			// Address book and webmail rows show the first email as details, and build the name
			// from the first and last names.
			if(type == SectionedFindFriendsAdapter.FriendsSectionType.ADDRESSBOOK || type == SectionedFindFriendsAdapter.FriendsSectionType.WEBMAIL) {
				String emailFetched = null;

				ArrayList<String> emails = f.getEmails();
				if(emails != null && emails.size() > 0) {
					emailFetched = emails.get(0);
					meta.itemDetails.setText(emailFetched);
				} else {
					meta.itemDetails.setText("");
				}
				
				String visibleName = null;

				if(f.getFirstName() != null) {
					visibleName = f.getFirstName();
				}
				
				if(f.getLastName() != null) {
					if(!f.getLastName().equals(emailFetched)) {
						visibleName = (visibleName != null ? visibleName + " " : "") + f.getLastName();
					}
				} else if(visibleName == null) {
					visibleName = "";
				}
				
				if(visibleName == null || visibleName.equals("")) {
					visibleName = f.getNameFromEmail();
				}

				meta.itemText.setText(visibleName);
				meta.itemActionButton.setText(styleDelegate.getButtonLabelResourceIdForSection(type));
				meta.itemActionButton.setTextColor(styleDelegate.getButtonTextColorForSection(type));
				meta.itemDetails.setVisibility(View.VISIBLE);
				
				if(f.getProfilePhotoUrl() != null) {
					photoFetcher.setFacebookProfileImage(f.getProfilePhotoUrl(), meta.contactPhoto, styleDelegate.getGenericProfileResourceId());
				}
			} else if(type == SectionedFindFriendsAdapter.FriendsSectionType.KLIP || type == SectionedFindFriendsAdapter.FriendsSectionType.FEATURED) {
				// Klip and featured rows show "@handle" as details and fall back to the first
				// email. The details line is hidden when neither exists.
				String itemDetailsText = null;
				boolean shouldHide = false;

				if(f.getLastName() != null) {
					meta.itemText.setText(f.getFirstName() + " " + f.getLastName());
				} else {
					meta.itemText.setText(f.getFirstName());
				}
				
				if(f.getHandle() != null) {
					itemDetailsText = "@" + f.getHandle();
					meta.itemDetails.setText(itemDetailsText);
				} else { // no username
					ArrayList<String> emails = f.getEmails();
					if(emails != null && emails.size() > 0) {
						itemDetailsText = emails.get(0);
						meta.itemDetails.setText(itemDetailsText);
					} else {
						shouldHide = true;
					}
				}
				
				meta.itemActionButton.setText(styleDelegate.getButtonLabelResourceIdForSection(type));
				meta.itemActionButton.setTextColor(styleDelegate.getButtonTextColorForSection(type));
				meta.itemDetails.setVisibility(shouldHide? View.GONE: View.VISIBLE);
				
				// Set profile picture
				if(f.getUid() != null) {
					// The picture is fetched by user id only when the friend has one; otherwise
					// the generic image set above stays.
					photoFetcher.setKlipProfileImage(f.getUid(), meta.contactPhoto, styleDelegate.getGenericProfileResourceId());
				}

			} else if(type == SectionedFindFriendsAdapter.FriendsSectionType.FACEBOOK) {
				// Facebook rows show only the Facebook name, with no details line.
				meta.itemText.setText(f.getFacebookName());
				meta.itemDetails.setVisibility(View.GONE);
				meta.itemActionButton.setText(styleDelegate.getButtonLabelResourceIdForSection(type));
				meta.itemActionButton.setTextColor(styleDelegate.getButtonTextColorForSection(type));
				if(f.getProfilePhotoUrl() != null) {
					photoFetcher.setFacebookProfileImage(f.getProfilePhotoUrl(), meta.contactPhoto, styleDelegate.getGenericProfileResourceId());
				}

			} else if(type == SectionedFindFriendsAdapter.FriendsSectionType.TWITTER) {
				// Twitter rows show the Twitter name, with "@" plus the screen name as details,
				// and fetch the picture by screen name.
				meta.itemText.setText(f.getTwitterName());
				meta.itemDetails.setVisibility(View.VISIBLE);
				meta.itemDetails.setText("@" + f.getTwitterScreenName());
				meta.itemActionButton.setText(styleDelegate.getButtonLabelResourceIdForSection(type));
				meta.itemActionButton.setTextColor(styleDelegate.getButtonTextColorForSection(type));
				photoFetcher.setTwitterProfileImage(f.getTwitterScreenName(), meta.contactPhoto, styleDelegate.getGenericProfileResourceId());
			}
			
		}
		
		return v;
	}
	
	private View getWebmailConnectView(View convertView, ViewGroup parent) {
		View v;

		v = this.getInfoView(convertView, parent);

		if(v != null) {
			KlipTextView tv = (KlipTextView) v.findViewById(R.id.item_info_text);
			if(tv != null) {
				tv.setText(getContext().getResources().getString(R.string.FRIENDS_CONNECT_WEBMAIL));
			}
		}

		return v;
	}

	/**
	 * Must match the positions getView handles. Example with 4 contacts and the webmail row:
	 * NORMAL gives 5, FETCHING gives 6, and ALL_INVITED or NO_RESULTS give 2 whatever the contact
	 * count.
	 */
	@Override
	public int getCount() {
		int webMailExtra = 0;
		if(offerWebmailConnectOption) {
			webMailExtra = 1;
		}

		// If all friends in this section have been invited or nothing was found,
		// only the status message is displayed.
		if(state == SectionedFindFriendsAdapter.SectionState.ALL_INVITED || state == SectionedFindFriendsAdapter.SectionState.NO_RESULTS) {
			return 1 + webMailExtra;
		}
		
		// add one item in order to make room for the fetching
		// bar
		if(state == SectionedFindFriendsAdapter.SectionState.FETCHING) {
			return super.getCount() + 1 + webMailExtra;
		}
		
		
		return super.getCount() + webMailExtra;
	}
	
	/**
	 * KLIP and FEATURED sections say everyone is followed, since their action is follow. All other
	 * sections say everyone is invited.
	 */
	private View getAllInvitedView(View convertView, ViewGroup parent) {
		View v;

		v = this.getInfoView(convertView, parent);

		if(v != null) {
			KlipTextView tv = (KlipTextView) v.findViewById(R.id.item_info_text);
			if(tv != null) {
				if(type != SectionedFindFriendsAdapter.FriendsSectionType.KLIP && type != SectionedFindFriendsAdapter.FriendsSectionType.FEATURED) {
					tv.setText(getContext().getResources().getString(R.string.FRIENDS_ALL_INVITED));
				} else {
					tv.setText(getContext().getResources().getString(R.string.FRIENDS_ALL_FOLLOWED));
				}
			}
		}
		return v;
	}
	
	/**
	 * Ignores convertView. Its LoadingView tag keeps getView and getInfoView from reusing this
	 * view for other rows.
	 */
	private View getFetchingView(View convertView, ViewGroup parent) {
		
		if(fetchingView == null) { // fetching view is created once and reused
			fetchingView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.friends_list_loading, parent, false);
			FriendViewMeta meta = new FriendViewMeta();
			meta.viewType = ViewItemType.LoadingView;
			fetchingView.setTag(meta);
		}
		return fetchingView;
	}
	
	private View getNoResultsFoundView(View convertView, ViewGroup parent) {
		View v;
		v = this.getInfoView(convertView, parent);
		if(v != null) {
			KlipTextView tv = (KlipTextView) v.findViewById(R.id.item_info_text);
			if(tv != null) {
				tv.setText(getContext().getResources().getString(R.string.FRIENDS_NO_RESULTS));
			}
		}
		return v;
	}

    /**
     * Shared by every info row. It forwards the view type from the clicked row's tag to the
     * listener and does nothing when no listener is set.
     */
    protected OnClickListener infoViewClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                FriendViewMeta meta =  (FriendViewMeta) v.getTag();

                if(meta != null) {
                    PagedFriendsAdapter.this.actionListener.infoItemClicked(PagedFriendsAdapter.this, type, meta.viewType);
                }
            }
        }
    };


	/**
	 * Reuses convertView only when its tag marks an info view; otherwise it inflates and tags the
	 * info layout. The click listener is attached again in both cases, and callers set the text
	 * afterwards.
	 */
	protected View getInfoView(View convertView, ViewGroup parent) {

		boolean newItem = true;
		FriendViewMeta  myMeta = null;
		View v = null;

		if(convertView != null) {
			myMeta = (FriendViewMeta) convertView.getTag();
			if(myMeta != null) {
				newItem =  (myMeta.viewType != ViewItemType.InfoView) ? true : false;
			}
		}

		if(newItem) {
			v = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.friends_list_info, parent, false);
			FriendViewMeta meta = new FriendViewMeta();
			meta.viewType = ViewItemType.InfoView;
			v.setTag(meta);
		} else {
			v = convertView;
		}

		v.setOnClickListener(infoViewClickListener);

		return v;
	}

	private void setEmptyAvatarImage(ImageView contactPhoto) {
		if(contactPhoto != null) {
			contactPhoto.setImageResource(styleDelegate.getGenericProfileResourceId());
			contactPhoto.setTag(null);
		}
	}
	
	/**
	 * The listener's return value decides whether the row is animated and removed. With no
	 * listener the default is true.
	 */
	protected void doItemActionInvoked(final int itemPosition, final View rootItemView) {
		final Friend selectedFriend = (Friend) getItem(itemPosition);
		boolean animate = true;

		if(actionListener != null) {
			animate = actionListener.contactItemClicked(this, type, selectedFriend);
		}

		if(animate) {
			actionListener.notifyContactRemovalBegin();
			final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.friend_invite);
			// The removal below is posted with this same duration, so the friend leaves the list
			// only when the animation ends.
			anim.setDuration(250);

			rootItemView.startAnimation(anim);

			// remove item at end of animation
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					boolean moreResults = false;
					// getCount includes the webmail row, so it is subtracted. In NORMAL state,
					// removing the last contact leaves getCount at 1 with the webmail row, and 1 -
					// 1 = 0 reports the section as all invited.
					int nonContactCount = (offerWebmailConnectOption?1:0);

					PagedFriendsAdapter.this.remove(selectedFriend);
					if(PagedFriendsAdapter.this.getCount() - nonContactCount == 0) {
						moreResults = false;
					} else {
						moreResults = true;
					}


					if(!moreResults && actionListener != null) {
						actionListener.notifyAllInvited(PagedFriendsAdapter.this, type);
					}

					// The end of the removal is reported after the item is removed, and before
					// notifyDataSetChanged redraws the list.
					actionListener.notifyContactRemovalEnd();
					PagedFriendsAdapter.this.notifyDataSetChanged();
				}

			}, anim.getDuration());
		}
	}
	
	public SectionedFindFriendsAdapter.SectionState getState() { 
		return this.state; 
	}
	
	/**
	 * Redraws at once because getCount and getView depend on the state.
	 */
	public void setState(SectionedFindFriendsAdapter.SectionState state) {
		this.state = state;
		notifyDataSetChanged();
		
	}

	public PagedAdapterListener getActionListener() {
		return actionListener;
	}

	public void setActionListener(PagedAdapterListener actionListener) {
		this.actionListener = actionListener;
	}
	
	/**
	 * Redraws at once because the flag shifts every position by one.
	 */
	public void setOfferWebmailConnectOption(boolean b) {
		offerWebmailConnectOption = b;
		notifyDataSetChanged();
	}

	public boolean getOfferWebmailConnectOption() {
		return offerWebmailConnectOption;
	}

	/**
	 * Uses addAll above platform level 11 and adds items one at a time otherwise. Either way the
	 * items end up in the same order.
	 */
	public void addContacts(List<Friend> friendsData) {
		// on older platforms the items are added one by one
		if(android.os.Build.VERSION.SDK_INT > 11) {
			addAll(friendsData);
		} else {
			for(Friend f : friendsData) {
				add(f);
			}
		}
		
	}

	// Variant of addContacts that receives an array instead of a List
	public void addContacts(Friend[] friendsData) {
		
		// on older platforms the items are added one by one
		if(android.os.Build.VERSION.SDK_INT > 11) {
			addAll(friendsData);
		} else {
			for(Friend f : friendsData) {
				add(f);
			}
		}
	}

	/**
	 * Counts only the friend items, without the webmail and status rows that getCount adds.
	 */
	public int getContactsCount() {
		return super.getCount();
	}


}
