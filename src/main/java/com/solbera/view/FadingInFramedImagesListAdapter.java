/*
 * Binds a list of ListItem entries to views that stack three OneTimeScaleImageView layers in a
 * RelativeLayout: a placeholder background, the image itself and a frame on top, chosen by the
 * item's portrait flag. getView tags each view with a FramedImageViewMetadata holding its position
 * and the three layers, and recycleView and onViewAttachedToParent read that tag, so they need a
 * view getView has returned. When a view is attached, the real image is decoded from the item's
 * filePath after a one-second wait and faded in, but only if the view still shows the same
 * position. The placeholder and frame bitmaps are decoded lazily once per adapter and shared by
 * all rows.
 */
package com.solbera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.solbera.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FadingInFramedImagesListAdapter extends ArrayAdapter<ListItem> implements MosaicListAdapter, VisibilityChangedListener {

  private static Logger logger = LoggerFactory.getLogger(FadingInFramedImagesListAdapter.class);
  
  private Bitmap portraitPlaceholderBitmap;
  private Bitmap landscapePlaceholderBitmap;
  private Bitmap portraitFrameBitmap;
  private Bitmap landscapeFrameBitmap;
  
  public FadingInFramedImagesListAdapter(Context context, List<ListItem> list) {
	 super(context, 0, list);
	 
  }
  
  /**
   * Clears all three layers and any pending fade, and sets the stored position to -1 so a delayed
   * load started by onViewAttachedToParent sees a mismatch and leaves this view alone.
   */
  public void recycleView(View view) {
	  FramedImageViewMetadata metadata = (FramedImageViewMetadata) view.getTag();
	  OneTimeScaleImageView imageView = (OneTimeScaleImageView) metadata.imageView;
	  imageView.clearImageBitmap();
	  imageView.setAnimation(null);
	  OneTimeScaleImageView background = (OneTimeScaleImageView) metadata.backgroundView;
	  background.clearImageBitmap();
	  OneTimeScaleImageView frame = (OneTimeScaleImageView) metadata.frameView;
	  frame.clearImageBitmap();
	  
	  metadata.setItemPosition(-1);
	  
  }

  @Override
  public void viewClicked(View view, int x, int y) {
  }

  @Override
  public void viewTouched(View view, MotionEvent event) {
  }
  
  /**
   * Reuses the layers stored in convertView's tag when given one, otherwise builds the three-layer
   * layout; either way every layer is reset to placeholder or frame, so the real image appears
   * only after onViewAttachedToParent.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;		
    	OneTimeScaleImageView imageButton;
    	OneTimeScaleImageView whiteBackground;
    	OneTimeScaleImageView frameView;
	  
    	if (view == null) {
		    // Create
    	    RelativeLayout relativeLayout = new RelativeLayout(getContext());
    	    
    	    ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
    	    	    ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.MATCH_PARENT);
    	    relativeLayout.setLayoutParams(marginParams);
    	    
    	    // One params object is shared by all three layers so they get the same size, margins
    	    // and top-left alignment and overlap exactly.
    	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	    lp.setMargins(10, 0, 10, 0);	
    	    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	    
    	    
    	    // Added first so it is drawn beneath the image and frame; RelativeLayout draws
    	    // children in the order they were added.
    	    whiteBackground = new OneTimeScaleImageView(getContext());
    		whiteBackground.setLayoutParams(lp);
    		whiteBackground.setAdjustViewBounds(true);
    		relativeLayout.addView(whiteBackground);  
    	    
    	    imageButton = new OneTimeScaleImageView(getContext());
    	    imageButton.setLayoutParams(lp);
    	    imageButton.setAdjustViewBounds(true);    	    
    	  	relativeLayout.addView(imageButton);  
    		
    	  	frameView = new OneTimeScaleImageView(getContext());
    	  	frameView.setLayoutParams(lp); 
    	  	frameView.setAdjustViewBounds(true);
    	  	relativeLayout.addView(frameView);

    	  	view = relativeLayout;
	    } else {
			   imageButton = (OneTimeScaleImageView) ((FramedImageViewMetadata) view.getTag()).imageView; 
			   whiteBackground = (OneTimeScaleImageView) ((FramedImageViewMetadata) view.getTag()).backgroundView;
			   frameView = (OneTimeScaleImageView) ((FramedImageViewMetadata) view.getTag()).frameView;
	    }
    	
    	ListItem item = getItem(position);
   
		Bitmap backgroundBitmap;
		Bitmap frameBitmap;		
		if (item.portrait) {
			backgroundBitmap = getPortraitPlaceholder();
			frameBitmap = getPortraitFrame();
		} else {
			backgroundBitmap = getLandscapePlaceholder();
			frameBitmap = getLandscapeFrame();
		}
		
		whiteBackground.setImageBitmap (backgroundBitmap);
		// The image layer also starts with the placeholder, so a reused row does not keep showing
		// the previous item's picture while the real one loads.
		imageButton.setImageBitmap (backgroundBitmap);
		frameView.setImageBitmap(frameBitmap);
	    
    	// A fresh metadata object replaces the tag on every call, updating the position that the
    	// delayed loader compares against.
    	ViewMetadata metadata = new FramedImageViewMetadata(position, imageButton, whiteBackground, frameView, this);
		view.setTag(metadata);
  
    	return view;
    }

	private Bitmap getPortraitPlaceholder() {
		// Decoded once and cached; every later portrait row gets the same Bitmap instance, and the
		// other three getters work the same way.
		if (portraitPlaceholderBitmap == null) {
			portraitPlaceholderBitmap = BitmapFactory.decodeResource(getContext().getResources(), 
			    	R.drawable.klip_thumb_placeholder_portrait);
		}
		return portraitPlaceholderBitmap;
	}

	private Bitmap getLandscapePlaceholder() {
		if (landscapePlaceholderBitmap == null) {
			landscapePlaceholderBitmap = BitmapFactory.decodeResource(getContext().getResources(), 
			    	R.drawable.klip_thumb_placeholder_landscape);
		}
		return landscapePlaceholderBitmap;
	}
	
	private Bitmap getPortraitFrame() {
		if (portraitFrameBitmap == null) {
			portraitFrameBitmap = BitmapFactory.decodeResource(getContext().getResources(), 
			    	R.drawable.detail_thumb_frame_portrait);
		}
		return portraitFrameBitmap;
	}
	
	private Bitmap getLandscapeFrame() {
		if (landscapeFrameBitmap == null) {
			landscapeFrameBitmap = BitmapFactory.decodeResource(getContext().getResources(), 
			    	R.drawable.detail_thumb_frame_landscape);
		}
		return landscapeFrameBitmap;
	}
	
	/**
	 * Attaches the bitmap to the given view after one second passed...
	 */
	public void onViewAttachedToParent(final View view) {
		// Captured before the wait and compared after it, to detect that the view was rebound to
		// another position or recycled meanwhile.
		final int originalPosition = ((FramedImageViewMetadata) view.getTag()).getItemPosition();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// An interrupt only ends the wait early; the load then goes ahead as usual.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread and re-reads the tag, since getView may have replaced it
				// during the wait.
				FramedImageViewMetadata viewMetadata = (FramedImageViewMetadata) view.getTag();
				if (viewMetadata.getItemPosition() == originalPosition) {
					OneTimeScaleImageView imageView = (OneTimeScaleImageView) viewMetadata.imageView;
					// The file is decoded here in onPostExecute, that is on the main thread, after
					// the background wait.
					imageView.setImageBitmap(BitmapFactory.decodeFile(getItem(viewMetadata.getItemPosition()).filePath));
					AlphaAnimation animation = new AlphaAnimation(0, 1);
					animation.setDuration(1000);
					// A start time of -1 makes the one-second fade begin on the view's next drawn
					// frame rather than at this moment.
					animation.setStartTime(-1);
					imageView.setAnimation(animation);
				}
			}
			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void onVisibilityChanged(ViewMetadata viewMetadata, boolean isVisible) {
		
	}

	public void reloadView(View view) {
	}

	public void releaseView(View view) {
	}

	/**
	 * Logs a warning with an exception attached for its stack trace and always reports 0;
	 * resetScrubCount below only logs the same way.
	 */
	public int getScrubCount() {
		logger.warn("This should not happen", new UnsupportedOperationException("Not supported yet."));
		return 0;
	}

	public void resetScrubCount() {
		logger.warn("This should not happen", new UnsupportedOperationException("Not supported yet."));	
	}
   

}
