package com.solbera.view;

import android.content.Context;
import android.util.AttributeSet;

import com.solbera.R;

/**
 * The Class KlipControlBarLabel.
 */
public class KlipControlBarLabel extends KlipTextView {

	/** The context. */
	private Context context;

	/** The shadow radius. */
	private static float shadowRadius = 0.0f;

	/** The shadow dx. */
	private static float shadowDx = 0.0f;

	/** The shadow dy. */
	private static float shadowDy = 0.0f;

	/** The selected text color. */
	private static int selectedTextColor;

	/** The selected shadow color. */
	private static int selectedShadowColor;

	/** The normal text color. */
	private static int normalTextColor;

	/** The normal shadow color. */
	private static int normalShadowColor;

	/** The values initialized. */
	private static boolean valuesInitialized = false;

	/**
	 * Instantiates a new klip control bar label.
	 *
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public KlipControlBarLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initTextParams(context, attrs);
	}

	/**
	 * Inits the text params.
	 *
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	private void initTextParams(Context context, AttributeSet attrs) {
		if (valuesInitialized == false) {
			shadowRadius = context.getResources().getDimension(
					R.dimen.CONTROLBAR_SHADOW_RADIUS);
			shadowDx = context.getResources().getDimension(
					R.dimen.CONTROLBAR_SHADOW_DX);
			shadowDy = context.getResources().getDimension(
					R.dimen.CONTROLBAR_SHADOW_DY);
			selectedTextColor = context.getResources().getColor(
					R.color.CONTROLBAR_SELECTED_TEXT_COLOR);
			selectedShadowColor = context.getResources().getColor(
					R.color.CONTROLBAR_SELECTED_SHADOW_COLOR);
			normalTextColor = context.getResources().getColor(
					R.color.CONTROLBAR_NORMAL_TEXT_COLOR);
			normalShadowColor = context.getResources().getColor(
					R.color.CONTROLBAR_NORMAL_SHADOW_COLOR);
			valuesInitialized = true;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.TextView#setSelected(boolean)
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected == false) {
			setTextColor(normalTextColor);
			setShadowLayer(shadowRadius, shadowDx, shadowDy, normalShadowColor);
		} else {
			setTextColor(selectedTextColor);
			setShadowLayer(shadowRadius, shadowDx, shadowDy,
					selectedShadowColor);
		}
	}
}
