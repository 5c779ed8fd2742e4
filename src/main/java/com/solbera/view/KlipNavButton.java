/*
 * A navigation label that switches font and text colour when selected. After setImageResources it
 * can also show an image in place of its text. In image mode, setSelected picks either the
 * selected or the normal resource id, and setGlyphMode then replaces the text with one inline
 * image built from that id.
 */
package com.solbera.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;

import com.solbera.R;

public class KlipNavButton extends KlipTextView {

	private Context context;

	private boolean isImageButton = false;

	private int normalStateImage = -1;
	private int selectedStateImage = -1;
	private int resourceImageToUse = -2;

	public KlipNavButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setReserveSpaceForBolding(false);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			resourceImageToUse = selectedStateImage;
			setCustomFont(context.getString(R.string.NAVIGATION_WHITE_FONT_NAME));
			setTextColor(context.getResources().getColor(
					R.color.NAVIGATION_WHITE_TEXT_COLOR));
		} else {
			resourceImageToUse = normalStateImage;
			setCustomFont(context.getString(R.string.NAVIGATION_GREY_FONT_NAME));
			setTextColor(context.getResources().getColor(
					R.color.NAVIGATION_GREY_TEXT_COLOR));

		}
		// Only in image mode is the text replaced; a plain text button keeps its text and changes
		// only its font and colour.
		if (isImageButton) {
			setGlyphMode();
		}
		postInvalidate();
	}

	public void setImageResources(int normalResId, int selectedResId) {
		isImageButton = true;
		reserveSpaceForBolding = false;
		// Both ids and resourceImageToUse are set before setGlyphMode runs, because that method's
		// image getter reads resourceImageToUse.
		setSelectedImage(selectedResId);
		setNormalImage(normalResId);

		resourceImageToUse = normalResId;
		setGlyphMode();

	}

	private void setGlyphMode() {
		// The image getter reads resourceImageToUse when fromHtml calls it, so that field must
		// already hold the id for the current state.
		setText(Html.fromHtml("<img src=\"icon_image\">", new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				Drawable resDrawable = context.getResources().getDrawable(resourceImageToUse);
				resDrawable.setBounds(0, 0, resDrawable.getIntrinsicWidth(), resDrawable.getIntrinsicHeight());
				return resDrawable;
			}
		}, null));
	}
	
	public void setSelectedImage(int resId) {
		selectedStateImage = resId;
	}

	public void setNormalImage(int resId) {
		normalStateImage = resId;
	}

	public int getButtonId() {
		return getId();
	}

}
