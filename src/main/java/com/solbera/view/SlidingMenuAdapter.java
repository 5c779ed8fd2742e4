/*
 * Supplies the rows of a side menu: a fixed list of eleven entries built once in the constructor,
 * mixing category headers and selectable entries, each drawn with one of two layouts picked by
 * screen type. Entries are added in id order from 0, so a row's position equals its id, and
 * getView compares positions with the id constants directly. Selection, visibility and badge
 * counts live on the SlidingMenuEntry objects. Callers change them, then call refreshUi
 * (setSelected calls it itself), which notifies the single stored observer so the host calls
 * getView again and redraws markers and badges.
 */
package com.solbera.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlidingMenuAdapter implements ListAdapter {
    /**
     * Ids for selectable entries. Ids 0, 3 and 7 belong to the category headers built in the
     * constructor and have no constant. Because entries are added in id order, each of these
     * values is also the position of its entry.
     */
    public static final int     MESSAGES                    = 1;
    public static final int     FOLLOW_ME_REQUESTS          = 2;
    public static final int     FOLLOWING_FOLLOWING         = 4;
    public static final int     FOLLOWING_SUGGESTED         = 5;
    public static final int     FOLLOWING_LIKES             = 6;
    public static final int     TRENDING_POPULAR            = 8;
    public static final int     TRENDING_LATEST             = 9;
    public static final int     TRENDING_WEEK               = 10;
    public static final int     TRENDING_ALL_TIME           = 11;
    private static Logger       logger                      = LoggerFactory.getLogger (SlidingMenuAdapter.class);
    private Context             context;
    private int                 itemLayout;
    private int                 categoryLayout;
    private ArrayList<SlidingMenuEntry> slidingMenuList;
    /**
     * Holds only the last observer given to registerDataSetObserver, replacing any earlier one;
     * unregisterDataSetObserver clears it whatever argument is passed.
     */
    private DataSetObserver     listView;
    /**
     * Layout shown for the follow-request row while that entry is hidden, so the row keeps its
     * position but shows no content.
     */
    private int                 emptyLayout;

    private boolean showInbox      = false;

    public SlidingMenuAdapter (Context context, boolean showInbox) {
        this.context = context;
        this.showInbox = showInbox;
        
        // Adding or reordering entries here would break position equals id, which the position
        // checks in getView and the get(FOLLOW_ME_REQUESTS) call below depend on. Header labels
        // are upper-cased; entry labels are used as stored.
        slidingMenuList = new ArrayList<SlidingMenuEntry> ();
        slidingMenuList.add (new SlidingMenuEntry (0, context.getResources().getString (R.string.inbox).toUpperCase(), ViewItemType.Category));
        slidingMenuList.add (new SlidingMenuEntry (MESSAGES, context.getResources().getString (R.string.menu_messages), ViewItemType.Entry));
        slidingMenuList.add (new SlidingMenuEntry (FOLLOW_ME_REQUESTS, context.getResources().getString (R.string.follow_me_requests), ViewItemType.Entry));
        slidingMenuList.add (new SlidingMenuEntry (3, context.getResources().getString (R.string.home).toUpperCase (), ViewItemType.Category));
        slidingMenuList.add (new SlidingMenuEntry (FOLLOWING_FOLLOWING, context.getResources().getString (R.string.feed_sliding_menu), ViewItemType.Entry));
        slidingMenuList.add (new SlidingMenuEntry (FOLLOWING_SUGGESTED, context.getResources().getString (R.string.suggested_sliding_menu),  ViewItemType.Entry));
        slidingMenuList.add (new SlidingMenuEntry (FOLLOWING_LIKES, context.getResources().getString (R.string.likes_sliding_menu), ViewItemType.Entry));
        slidingMenuList.add (new SlidingMenuEntry (7, context.getResources().getString (R.string.trending).toUpperCase (), ViewItemType.Category));
        slidingMenuList.add (new SlidingMenuEntry (TRENDING_POPULAR, context.getResources().getString (R.string.popular_sliding_menu), ViewItemType.Entry));
        slidingMenuList.add (new SlidingMenuEntry (TRENDING_LATEST, context.getResources().getString (R.string.latest_sliding_menu), ViewItemType.Entry));
        slidingMenuList.add (new SlidingMenuEntry (TRENDING_WEEK, context.getResources().getString (R.string.empty_string), ViewItemType.Entry));

        // Tablets get their own pair of layouts. On other devices a fallback display width below
        // 720 picks the 480 variants, so a 480-wide phone uses the _480 files and a 720-wide one
        // the _720 files.
        if (DisplayUtils.amIOnTablet (context)) {
            itemLayout = R.layout.sliding_menu_list_item_tablet;
            categoryLayout = R.layout.sliding_menu_list_item_header_tablet;
        } else if (DisplayUtils.getFallbackDisplayWidth(context) < 720) {
            itemLayout = R.layout.sliding_menu_list_item_480;
            categoryLayout = R.layout.sliding_menu_list_item_header_480;
        } else {
            itemLayout = R.layout.sliding_menu_list_item_720;
            categoryLayout = R.layout.sliding_menu_list_item_header_720;
        }

        // Uses the constant as a position; this reaches the follow-request entry because position
        // 2 holds id 2.
        slidingMenuList.get(FOLLOW_ME_REQUESTS).setVisible(false);
        emptyLayout = R.layout.sliding_menu_empty_list_item;
    }

    @Override
    public void registerDataSetObserver (DataSetObserver observer) {
        listView = observer;
    }

    @Override
    public void unregisterDataSetObserver (DataSetObserver observer) {
        listView = null;
    }

    @Override
    public int getCount () {
        return slidingMenuList.size ();
    }

    @Override
    public Object getItem (int position) {
        // Returns null for out-of-range positions; setSelected relies on this to detect an invalid
        // position.
        return (position >= 0 && position < slidingMenuList.size ()) ? slidingMenuList.get (position) : null;
    }

    @Override
    public long getItemId (int position) {
        // Unlike getItem, this throws from ArrayList.get for an out-of-range position. Ids are
        // fixed at construction, which is what hasStableIds reports.
        return slidingMenuList.get (position).getId ();
    }

    @Override
    public boolean hasStableIds () {
        return true;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {

        LayoutInflater viewInflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

        View v = null;
        // A recycled view is reused only if its tag holds an entry of the same view type as this
        // position, since header and item layouts differ; otherwise a fresh layout is inflated
        // below. Views from emptyLayout carry no tag and are never reused.
        if (convertView != null && convertView.getTag() != null) {
            SlidingMenuEntry entry = (SlidingMenuEntry) convertView.getTag ();
            if (entry == null || entry.getViewType ().getType () != getItemViewType (position))
                v = null;
            else
                v = convertView;
        }

        SlidingMenuEntry menuEntry = slidingMenuList.get(position);
        // A hidden follow-request row returns an untagged empty view before any text, badge,
        // selection or clickability is applied.
        if (position == FOLLOW_ME_REQUESTS && !menuEntry.isVisible()) {
            v = viewInflater.inflate(emptyLayout, null);
            return v;
        }

        if (v == null) {
            switch (menuEntry.getViewType ()) {
                case Category:
                    v = viewInflater.inflate (categoryLayout, null);
                    break;
                case Entry:
                default:
                    v = viewInflater.inflate (itemLayout, null);
                    break;
            }
        }

        v.setTag(menuEntry);

        if (v != null) {
            TextView tv = (TextView) v.findViewById(R.id.item_text);
            tv.setText (menuEntry.getText());
        }

        if (menuEntry.getViewType() == ViewItemType.Entry) {
            // Only the messages and follow-request rows show a badge, and only while their count
            // is positive: a count of 3 shows the text 3, a count of 0 hides the badge. Other
            // entries always hide it, because a reused view may still show one.
            if (position == FOLLOW_ME_REQUESTS || position == MESSAGES) {
                View badgeLayout = v.findViewById(R.id.badge_layout);
                if (badgeLayout != null) {
                    if (menuEntry.getBadgeNumber() > 0) {
                        badgeLayout.setVisibility(View.VISIBLE);
                        TextView badgeNumber = (TextView) v.findViewById(R.id.badge_text);
                        if (badgeNumber != null) {
                            badgeNumber.setText(menuEntry.getBadgeNumber() + "");
                        }
                    } else {
                        badgeLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                View badgeLayout = v.findViewById(R.id.badge_layout);
                if (badgeLayout != null) {
                    badgeLayout.setVisibility(View.GONE);
                }
            }

            // Unselected entries get INVISIBLE rather than GONE, so the marker keeps its space in
            // the layout.
            int selectionVisibility = View.INVISIBLE;
            if (menuEntry.isSelected()) {
                selectionVisibility = View.VISIBLE;
            }

            View selectionMarker = v.findViewById(R.id.selectionMarker);
            if (selectionMarker != null) {
                selectionMarker.setVisibility(selectionVisibility);
            }
        }

        // Reached only while the follow-request row is visible, because the hidden case returned
        // earlier. The cast requires the adapter's context to be a MainActivity.
        if (showInbox && position == FOLLOW_ME_REQUESTS) {
        	((MainActivity) context).initBadges();
        }
        
        // Only the last row is made clickable; every other row is set not clickable.
        if (position == getCount() - 1) {
            v.setClickable(true);
        } else {
            v.setClickable(false);
        }

        return v;
    }

    @Override
    public int getItemViewType (int position) {
        // Returns 0 for headers and 1 for entries, which lies in the range 0 to getViewTypeCount()
        // - 1 that the host expects. A null entry counts as a header.
        return slidingMenuList != null && slidingMenuList.get (position) != null ? slidingMenuList.get (position)
                .getViewType ().getType () : ViewItemType.Category.getType ();
    }

    @Override
    public int getViewTypeCount () {
        return ViewItemType.values ().length;
    }

    @Override
    public boolean isEmpty () {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled () {
        return false;
    }

    @Override
    public boolean isEnabled (int position) {
        // Only Entry rows are enabled, so header rows cannot be selected or clicked in the list.
        return slidingMenuList != null && slidingMenuList.get (position) != null ? slidingMenuList.get (position)
                .getViewType ().equals (ViewItemType.Entry) : false;
    }

    public void refreshUi() {
        // Refresh the list.
        if (listView != null)
            listView.onChanged();
    }

    /**
     * Clears the selection on every entry, then marks the entry at position. When position is out
     * of range, it still refreshes but returns false, and nothing is left selected.
     */
    public boolean setSelected(int position) {
        for (SlidingMenuEntry item : slidingMenuList) {
            if (item != null) {
                item.setSelected (false);
            }
        }

        SlidingMenuEntry entry = (SlidingMenuEntry) getItem(position);
        if (entry != null) {
            entry.setSelected(true);
            refreshUi();
        } else {
            refreshUi();
            return false;
        }

        return true;
    }

    public void setShowInbox(boolean showInbox) {
        this.showInbox = showInbox;
    }

    /**
     * Non-static inner class, so instances are created through an adapter instance, as the
     * constructor does. Holds each row's mutable selection, visibility and badge state, which
     * getView reads on every redraw.
     */
    public class SlidingMenuEntry {

        private int         id;
        private String      text;
        private ViewItemType viewType;
        private boolean isSelected;
        private boolean visible = true;
        private int badgeNumber;

        public SlidingMenuEntry (int id, String text, ViewItemType viewType) {
            this.id = id;
            this.text = text;
            this.viewType = viewType;
            this.badgeNumber = 0;
            this.visible = true;
        }
        
        public int getId () {
            return id;
        }

        public String getText () {
            return text;
        }

        public ViewItemType getViewType () {
            return viewType;
        }

        public int getBadgeNumber() {
            return badgeNumber;
        }

        public void setBadgeNumber(int badgeNumber) {
            this.badgeNumber = badgeNumber;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

        public void setVisible(boolean b) {
            visible = b;
        }

        public boolean isVisible() {
            return visible;
        }

    }

    public enum ViewItemType {
        /**
         * The int values double as the adapter's item view types, so they must stay 0 and 1 to
         * match getViewTypeCount, which counts the constants.
         */
        Category (0), Entry (1);

        private int type;

        private ViewItemType (int type) {
            this.type = type;
        }

        public int getType () {
            return type;
        }
    }
}
