package com.solbera.view;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.widget.RelativeLayout;

/**
 * Presentation on a real second display (same role as EmulatedSecondDisplay). Its only content is
 * the KlipVideoView created by getVideoView; it starts hidden until show() is called.
 */
public class SecondDisplay extends Presentation {

	private final RelativeLayout contentView;
	private KlipVideoView videoView;
	private boolean hidden = true;

	public SecondDisplay(Context outerContext, Display display) {
		super(outerContext, display);
		// The caller sizes the video view with RelativeLayout.LayoutParams.
		contentView = new RelativeLayout(getContext());
		setContentView(contentView);
	}

	/**
	 * The real pixel size of the display.
	 */
	public Point getSize() {
		Point size = new Point();
		getDisplay().getRealSize(size);
		return size;
	}

	/**
	 * The video view is created on the first call only.
	 */
	public KlipVideoView getVideoView() {
		if (videoView == null) {
			videoView = new KlipVideoView(getContext(), null);
			contentView.removeAllViews();
			contentView.addView(videoView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		return videoView;
	}

	@Override
	public void show() {
		super.show();
		hidden = false;
	}

	@Override
	public void hide() {
		super.hide();
		hidden = true;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		hidden = true;
	}

	public boolean isHidden() {
		return hidden;
	}
}
