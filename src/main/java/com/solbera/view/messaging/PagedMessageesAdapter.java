/*
 * Feeds BasicUser contacts into list rows for one messaging section, and adds one status row while
 * the section is fetching or has no results. getCount and getView share that extra slot: getCount
 * counts one past the stored contacts in those states, and getView serves a loading or info row at
 * that position. Contact rows keep a FriendViewMeta holder in their tag, so recycled views are
 * rebound instead of inflated again. Labels, colors and the placeholder avatar come from
 * SectionStyleDelegate, and photos come from ProfilePhotoFetcher. Row, button and info-row clicks
 * go to an optional PagedAdapterListener along with the section type.
 */
package com.solbera.view.messaging;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.solbera.R;
import com.solbera.model.domain.BasicUser;
import com.solbera.utils.ProfilePhotoFetcher;
import com.solbera.view.KlipTextView;
import com.solbera.view.findfriends.FilterableArrayAdapter;
import com.solbera.view.utils.DisplayUtils;

import java.util.List;

public class PagedMessageesAdapter extends FilterableArrayAdapter<BasicUser> {

    /**
     * Inflated once on first use and then handed back for every loading row, whatever convertView
     * is passed in.
     */
    private View fetchingView = null;
    private FindMessageesAdapter.SectionState state;
    private FindMessageesAdapter.MessageesSectionType type;
    private SectionStyleDelegate styleDelegate;
    private ProfilePhotoFetcher photoFetcher;

    private PagedAdapterListener actionListener = null;
    
    /**
     * View holder kept as the tag of a row's root view, and for contact rows also of its action
     * button; viewType records which layout a recycled view carries, so getView and getInfoView
     * reuse only a matching one.
     */
    private class FriendViewMeta{
        View itemRootView;
        ViewItemType viewType;
        KlipTextView itemText;
        KlipTextView itemDetails;
        ImageView contactPhoto;
        Button itemActionButton;
        String origin;
        
        View contactDetailsLayout;
        
        int itemPosition;
        
    }
    
    
	public PagedMessageesAdapter(Context context, int textViewResourceId, FindMessageesAdapter.MessageesSectionType type, SectionStyleDelegate styleDelegate, ProfilePhotoFetcher photoFetcher) {
		super(context, textViewResourceId);
		
		this.type = type;
		this.styleDelegate = styleDelegate;
		this.photoFetcher = photoFetcher;
		
		// Starting in NORMAL means no extra status row until setState is called.
		this.state = FindMessageesAdapter.SectionState.NORMAL;
		
	}


    public enum ViewItemType {
        ContactView,
        InfoView,
         LoadingView, 
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        // The status row sits at the index just past the last contact, e.g. with 5 contacts and
        // state FETCHING, getCount is 6 and position 5 gets the loading view.
        if(state == FindMessageesAdapter.SectionState.NO_RESULTS && position == super.getCount()) {
            v = getNoResultsFoundView(convertView, parent);
        }
        else if(state == FindMessageesAdapter.SectionState.FETCHING && position == super.getCount()) {
            v = getFetchingView(convertView, parent);
        }
        else {

            boolean createNewView = true;
            // A convertView is reused only when its tag says it is a contact row; a null
            // convertView, a view with no tag, or a loading or info row leads to a fresh inflate.
            if (convertView != null) {
                FriendViewMeta viewMeta = (FriendViewMeta) convertView.getTag();
                if (viewMeta != null) {
                       if(viewMeta.viewType != ViewItemType.ContactView) {
                        createNewView = true;
                    }
                    else {
                        createNewView = false;
                    }
                }
            }

            if (createNewView) {
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                DisplayUtils.getFallbackDisplayWidth(getContext());
                v = inflater.inflate(R.layout.friends_list_item_single, parent, false);  
            } else {
                v = convertView;
            }

            FriendViewMeta viewMeta = (FriendViewMeta) v.getTag();


            if (v != null) {
                FriendViewMeta meta = (FriendViewMeta) v.getTag();
                if (meta == null) {
                    meta = new FriendViewMeta();
                    meta.viewType = ViewItemType.ContactView;
                    meta.itemText = (KlipTextView) v.findViewById(R.id.item_text);
                    meta.itemDetails = (KlipTextView) v.findViewById(R.id.item_details);
                    meta.contactPhoto = (ImageView) v.findViewById(R.id.contactPhoto);
                    meta.itemActionButton = (Button) v.findViewById(R.id.itemActionButton);
                    meta.itemRootView = v.findViewById(R.id.section_item_layout);
                    meta.contactDetailsLayout = v.findViewById(R.id.contactDetailsLayout);
                    
                    // Stored once per inflated view, so later binds of a recycled row skip the
                    // findViewById lookups.
                    v.setTag(meta);
                }
                
                meta.itemActionButton.setOnClickListener(null);
                // The click arrives with the button as v, so this works only because the button's
                // tag is set to the same holder below.
                meta.itemActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FriendViewMeta meta = (FriendViewMeta) v.getTag();
                        doItemActionInvoked(meta.itemPosition, meta.itemRootView);
                    }
                });

                
                // Resetting to the generic avatar first keeps a recycled row from showing the
                // previous user's photo while the new one loads, or when no user id is present.
                setEmptyAvatarImage(meta.contactPhoto);
                BasicUser f = getItem(position);
                
                meta.itemActionButton.setTag(meta);
                // Updated on every bind so a recycled row's click handlers report the position it
                // shows now, not the one it was inflated for.
                meta.itemPosition = position;
                meta.origin = null;
                meta.itemDetails.setText("");
                
                boolean hideItemDetails = false;
                
                meta.itemText.setText(f.getDisplayableName());       
                
                // Only a handle that is not null or blank is shown, with an "@" prefix (handle
                // "ann" shows "@ann"); otherwise the details line is hidden below.
                if(f.getHandle() != null  && f.getHandle().trim().length() > 0) {
                    meta.itemDetails.setText("@" + f.getHandle());
                }
                else {
                    hideItemDetails = true;
                }
                
                meta.itemActionButton.setText(styleDelegate.getButtonLabelResourceIdForSection(type));
                meta.itemActionButton.setTextColor(styleDelegate.getButtonTextColorForSection(type));

                    // GONE rather than INVISIBLE, so a row with no handle takes no space for the
                    // details line.
                    meta.itemDetails.setVisibility(hideItemDetails ? View.GONE : View.VISIBLE);
                
                // With no user id the generic avatar set above stays in place.
                if(f.getUserId() != null) {
                    photoFetcher.setKlipProfileImage(f.getUserId(), meta.contactPhoto, styleDelegate.getGenericProfileResourceId());
                }
                
            }

            // Set after the binding block, so reused rows also get a listener; it reads the holder
            // from the row's tag to find the current position.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FriendViewMeta meta = (FriendViewMeta) v.getTag();
                    doItemSelectionInvoked(meta.itemPosition, meta.itemRootView);
                }
            });
        }
        
        
        return v;
    }
    
    
    
    
    @Override
    public int getCount() {
        // The plus one is the status row that getView fills; getContactsCount gives the contact
        // total without it.
        if(state != FindMessageesAdapter.SectionState.FETCHING && state != FindMessageesAdapter.SectionState.NO_RESULTS) {
            return super.getCount();
        }
        else {
            return super.getCount() + 1;
        }
    }
    
    
  
    

    private View getFetchingView(View convertView, ViewGroup parent) {
        
        if(fetchingView == null) {
            fetchingView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.friends_list_loading, parent, false);
            
            FriendViewMeta meta = new FriendViewMeta();
            meta.viewType = ViewItemType.LoadingView;
            
            fetchingView.setTag(meta);
        }
        
        return fetchingView;
    }
    


    
    
    /**
     * Fills the shared info layout with the no-results text; a layout without item_info_text is
     * returned with its text unchanged.
     */
    private View getNoResultsFoundView(View convertView, ViewGroup parent) {
        View v = getInfoView(convertView, parent);
        
        if(v != null) {
            KlipTextView infoTextView = (KlipTextView) v.findViewById(R.id.item_info_text);
            if(infoTextView != null) {
                infoTextView.setText(getContext().getResources().getString(R.string.FRIENDS_NO_RESULTS));
            }
        }
        
        return v;
    }
    
    
    
    private View getWebmailConnectView(View convertView, ViewGroup parent) {
        View v = getInfoView(convertView, parent);
        
        if(v != null) {
            KlipTextView infoTextView = (KlipTextView) v.findViewById(R.id.item_info_text);
            if(infoTextView != null) {
                infoTextView.setText(getContext().getResources().getString(R.string.FRIENDS_CONNECT_WEBMAIL));
            }
        }
        
        return v;
    }
    
    
    
    /**
     * Shared by every info row; it passes the row's viewType to the listener, and does nothing
     * when no listener is set or the view has no holder.
     */
    protected View.OnClickListener infoViewClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if(actionListener != null) {
                FriendViewMeta meta = (FriendViewMeta) v.getTag();
                if(meta != null) {
                    actionListener.infoItemClicked(PagedMessageesAdapter.this, type, meta.viewType);
                }
            }    
        }
    };

    
    
    /**
     * Recycles convertView only when its holder marks it as an info row; otherwise it inflates
     * friends_list_info and tags it InfoView.
     */
    protected View getInfoView(View convertView, ViewGroup parent) {
        
         boolean createNewView = true;

        if(convertView != null) {
            FriendViewMeta viewMeta = (FriendViewMeta) convertView.getTag();
            if(viewMeta != null) {
                if(viewMeta.viewType != ViewItemType.InfoView) {
                    createNewView = true;
                }
                else {
                    createNewView = false;
                }
            }
        }

        View v;
        
        if(createNewView) {
            v =  ((Activity) getContext()).getLayoutInflater().inflate(R.layout.friends_list_info, parent, false); 

            FriendViewMeta meta = new FriendViewMeta();
            meta.viewType = ViewItemType.InfoView;
            
            v.setTag(meta);
        }
        else {
            v = convertView;
        }

        // Applied on both paths, so a reused info row always reports clicks through the shared
        // listener.
        v.setOnClickListener(infoViewClickListener);
        
        return v;
    }
    
    
    /**
     * Clears the photo view's tag along with the image, and skips layouts that have no
     * contactPhoto view.
     */
    private void setEmptyAvatarImage(ImageView contactPhoto) {
        if( contactPhoto != null) {
            contactPhoto.setImageResource(styleDelegate.getGenericProfileResourceId());
            contactPhoto.setTag(null);
        }
    }
    
    private void doItemSelectionInvoked(int itemPosition, View itemRootView) {
        BasicUser selectedFriend = this.getItem(itemPosition);
        
        // Clicks are ignored when no listener is set; the selected contact is read from the
        // position the holder held when clicked.
        if(actionListener != null) {
            actionListener.contactItemClicked(PagedMessageesAdapter.this, type, selectedFriend);
        }
    }
    
    protected void doItemActionInvoked(int itemPosition, View rootItemView) {
        BasicUser selectedFriend = this.getItem(itemPosition);
        
        if(actionListener != null) {
            actionListener.contactActionButtonClicked(PagedMessageesAdapter.this, type, selectedFriend);
        }
    }
    
    
    

    public FindMessageesAdapter.SectionState getState() {
        return state;
    }

    public void setState(FindMessageesAdapter.SectionState state) {
        this.state = state;
        // Notifying makes the list call getCount and getView again, so the status row appears or
        // goes away at once.
        notifyDataSetChanged();
    }
     
    

    public PagedAdapterListener getActionListener() {
        return actionListener;
    }


    public void setActionListener(PagedAdapterListener actionListener) {
        this.actionListener = actionListener;
    }

    
    
    
    
    public interface PagedAdapterListener {
         
        boolean infoItemClicked(PagedMessageesAdapter adapter, FindMessageesAdapter.MessageesSectionType type, ViewItemType infoViewType);
        boolean contactItemClicked(PagedMessageesAdapter adapter, FindMessageesAdapter.MessageesSectionType type, BasicUser selectedFriend);
        boolean contactActionButtonClicked(PagedMessageesAdapter adapter, FindMessageesAdapter.MessageesSectionType type, BasicUser selectedFriend);
        
        void notifyContactRemovalBegin();
        void notifyContactRemovalEnd();
    }

    
    public void addContacts(List<BasicUser> friendsData) {
        // Above SDK 11 the whole collection is added in one call; otherwise each contact is added
        // one by one with add.
        if(Build.VERSION.SDK_INT > 11) {
            super.addAll(friendsData);
        } else {
            for (BasicUser f : friendsData) {
                this.add(f);
            }
        }
    }
    
    public void addContacts(BasicUser[] friendsData) {
        if(Build.VERSION.SDK_INT > 11) {
            super.addAll(friendsData);
        } else {
            for (BasicUser f : friendsData) {
                this.add(f);
            }
        }
    }


    /**
     * Counts stored contacts only and ignores the status row that getCount adds.
     */
    public int getContactsCount() {
        return super.getCount();
    }

}
