/*
 * Builds one row model per reply by pairing position i of three parallel lists. It serves two row
 * view types, so portrait and landscape rows are recycled separately. When no view is recycled,
 * getView inflates a layout matching the reply's orientation. It then decodes the preview file to
 * a fixed width and places the bitmap in the row's preview ImageView.
 */
package com.solbera.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.solbera.R;
import com.solbera.model.domain.Klip;
import com.solbera.model.domain.Preview;
import com.solbera.view.utils.BitmapUtils;

import java.util.List;

/**
 * RepliesListAdapter is an adapter for list view of replies on Klip View Activity
 * 
 */
public class RepliesListAdapter extends ArrayAdapter<RepliesListAdapter.RepliesListRowModel> {

	/**
	 * The photo path and preview lists must hold at least as many entries as replyKlips, or get(i)
	 * throws IndexOutOfBoundsException; entries beyond that length are ignored. Resource id 0 is
	 * passed because getView inflates rows itself.
	 */
	public RepliesListAdapter(final Context context, final List<Klip> replyKlips, final List<String> replyOwnerPhotoPaths,
			final List<Preview> replyPreviews) {
		super(context, 0);
		for (int i = 0; i < replyKlips.size(); i++) {
			Klip replyKlip = replyKlips.get(i);
			String replyOwnerPhotoPath = replyOwnerPhotoPaths.get(i);
			Preview preview = replyPreviews.get(i);
			add(new RepliesListRowModel(replyKlip, replyOwnerPhotoPath, preview));
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(final int position) {
		// The returned values must stay within 0 to getViewTypeCount() minus 1: portrait maps to 0
		// and landscape to 1, matching the count of 2 above.
		return getItem(position).getReplyKlip().isPortrait() ? 0 : 1;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View retVal = convertView;

		RepliesListRowModel rowModel = getItem(position);
		Klip replyKlip = rowModel.getReplyKlip();
		Preview replyPreview = rowModel.getReplyPreview();

		if (retVal == null) {
			// This cast requires the adapter's context to be an Activity; any other context throws
			// ClassCastException here.
			LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();
			// The layout is chosen only for new rows; a recycled convertView comes from the
			// same view type, so its layout already matches the orientation.
			retVal = inflater.inflate(replyKlip.isPortrait() ? R.layout.klip_view_reply_portrait_row
					: R.layout.klip_view_reply_landscape_row, parent, false);
		}

		// The decode width follows orientation: a portrait reply is decoded 50 pixels wide, a
		// landscape one 100.
		int previewWidth = replyKlip.isPortrait() ? 50 : 100;

		ImageView klipReplyPreview = (ImageView) retVal.findViewById(R.id.klipReplyPreview);

		if (klipReplyPreview.getMeasuredWidth() == 0) {
			klipReplyPreview.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		}

		// The file is decoded on every getView call, including for recycled rows, so each call
		// replaces the previously shown bitmap.
		klipReplyPreview.setImageBitmap(BitmapUtils.decodeFileToWidth(replyPreview.getPath(), previewWidth));
		return retVal;
	}

	public static class RepliesListRowModel {
		private Klip replyKlip;
		private String replyOwnerPhotoPath;
		private Preview replyPreview;

		public RepliesListRowModel(final Klip replyKlip, final String replyOwnerPhotoPath, final Preview replyPreview) {
			this.replyKlip = replyKlip;
			this.replyOwnerPhotoPath = replyOwnerPhotoPath;
			this.replyPreview = replyPreview;
		}

		public Klip getReplyKlip() {
			return replyKlip;
		}

		public void setReplyKlip(final Klip replyKlip) {
			this.replyKlip = replyKlip;
		}

		public String getReplyOwnerPhotoPath() {
			return replyOwnerPhotoPath;
		}

		public void setReplyOwnerPhotoPath(final String replyOwnerPhotoPath) {
			this.replyOwnerPhotoPath = replyOwnerPhotoPath;
		}

		public Preview getReplyPreview() {
			return replyPreview;
		}

		public void setReplyPreview(final Preview replyPreview) {
			this.replyPreview = replyPreview;
		}

	}

}
