/*
 * Lists incoming follow requests, one row per BasicUser, each showing a message built from the
 * user's display name next to the user's photo. The constructor copies the given users into the
 * adapter's own list. Rows are inflated or reused, their child views cached in a RowMeta tag, and
 * tapping a row opens that user's profile through the activity's controller. Photos load through
 * the BitmapLoader, and each row remembers its latest callback so a result meant for an earlier
 * user of a recycled row is dropped.
 */
package com.solbera.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.cache.BitmapAvalabilityCallback;
import com.solbera.cache.BitmapLoader;
import com.solbera.model.domain.BasicUser;
import com.solbera.view.activities.BaseKlipActivity;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FollowMeRequestsListAdapter extends ArrayAdapter<BasicUser> {

  private static Logger logger = LoggerFactory.getLogger(FollowMeRequestsListAdapter.class);

  private BitmapLoader bitmapLoader;
  private BaseKlipActivity activity;

  public FollowMeRequestsListAdapter(BaseKlipActivity activity, int total, List<BasicUser> list, BitmapLoader bitmapLoader) {
    super(activity, R.layout.follow_me_request_row);
    
    // A null or empty list leaves the adapter empty; users are added one at a time into the list
    // the adapter created itself.
    if (list != null && !list.isEmpty()) {
    	final List<BasicUser> userList = list;
        for (BasicUser user : userList) {
            add(user);
        }    	
    }

    this.activity = activity;
    this.bitmapLoader = bitmapLoader;
  }

  public View getView(final int position, View convertView, ViewGroup parent) {
    View row;
    if (convertView != null)
      row = convertView;
    else
      row = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.follow_me_request_row, parent, false);

    final BasicUser user = getItem(position);
    final RowMeta rowMeta = getRowMeta(row);

    // Prefers the handle with a leading @; without one it falls back to first and last name, e.g.
    // "Ann Lee", "Ann " when only the first is set, or an empty string when neither is.
    String userName = user.getHandle();
    if(userName == null || userName.equals("")) {
      userName = "";
      if(user.getFirstName() != null) {
        userName += user.getFirstName() + " ";
      }
      if(user.getLastName() != null) {
        userName += user.getLastName();
      }
    } else {
    	userName = "@"+userName;
    }
    rowMeta.getFollowMeMessage().setText(getContext().getString(R.string.follow_me_request_message, userName));
    

    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity.getKlipController().launchUserProfileActivity(user.getUserId());
      }
    });

    BitmapAvalabilityCallback callback = new BitmapAvalabilityCallback() {
         @Override
         public boolean isStillNeeded() {
           // Identity check: getView gives a reused row a new callback each time, so callbacks
           // from earlier binds find themselves replaced and their results are ignored.
           return this == rowMeta.getBitmapAvalabilityCallback();
         }

         @Override
         public void bitmapAvailable(Bitmap bitmap) {
           if (isStillNeeded()) {
               rowMeta.getSenderPhoto().setImageBitmap(bitmap);
           }
         }

         @Override
         public void bitmapNotAvailable() {
           if (isStillNeeded()) {
             // Both the not-available and not-yet-available cases show the empty avatar until a
             // bitmap arrives.
             rowMeta.getSenderPhoto().setImageResource(R.drawable.avatar_empty_48);
           }
         }

         @Override
         public void bitmapNotYetAvailable() {
           if (isStillNeeded()) {
             rowMeta.getSenderPhoto().setImageResource(R.drawable.avatar_empty_48);
           }
         }
      };
    // Stored before loadUserPhoto so that a callback delivered during that call already counts as
    // current.
    rowMeta.setBitmapAvalabilityCallback(callback);
    bitmapLoader.loadUserPhoto(user, activity, callback);

    return row;
  }

  /**
   * Finds the message and photo views once per inflated row and caches them in the row's tag, so
   * reused rows skip findViewById.
   */
  private RowMeta getRowMeta(View row) {
    RowMeta rowMeta = (RowMeta) row.getTag();
    if (rowMeta == null) {
      rowMeta = new RowMeta();
      rowMeta.setFollowMeMessage((TextView) row.findViewById(R.id.follow_me_message));
      rowMeta.setSenderPhoto((ImageView) row.findViewById(R.id.senderPhoto));
      row.setTag(rowMeta);
    }
    return rowMeta;
  }

  /**
   * Per-row holder; the callback field marks which photo request the row is currently waiting for.
   */
  private static class RowMeta {
    private TextView followMeMessage;
    private ImageView senderPhoto;
    private BitmapAvalabilityCallback bitmapAvalabilityCallback;

    public TextView getFollowMeMessage() {
      return followMeMessage;
    }

    public void setFollowMeMessage(TextView followMeMessage) {
      this.followMeMessage = followMeMessage;
    }

	public ImageView getSenderPhoto() {
		return senderPhoto;
	}

	public void setSenderPhoto(ImageView senderPhoto) {
		this.senderPhoto = senderPhoto;
	}

	public BitmapAvalabilityCallback getBitmapAvalabilityCallback() {
		return bitmapAvalabilityCallback;
	}

	public void setBitmapAvalabilityCallback(
			BitmapAvalabilityCallback bitmapAvalabilityCallback) {
		this.bitmapAvalabilityCallback = bitmapAvalabilityCallback;
	}
    
    
  }
}
