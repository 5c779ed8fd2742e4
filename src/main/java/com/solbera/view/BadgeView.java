package com.solbera.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Count badge drawn over the top right corner of a target view. The target is wrapped, in its
 * parent, by a FrameLayout that holds the target and the badge, so the badge is attached as soon
 * as it is built; setVisibility shows and hides it.
 */
public class BadgeView extends TextView {

	private final View target;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		attachToTarget(context);
	}

	private void attachToTarget(Context context) {
		if (target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams targetParams = target.getLayoutParams();

			FrameLayout container = new FrameLayout(context);
			parent.removeView(target);
			parent.addView(container, index, targetParams);
			container.addView(target, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			container.addView(this, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.RIGHT));
		}
	}

	public View getTarget() {
		return target;
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
