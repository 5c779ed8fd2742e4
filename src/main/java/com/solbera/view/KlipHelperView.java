/*
 * A hidden title row that reports how tall it would be for given text. init inflates the row
 * layout, finds its two text views and picks a badge image once. getHeightForText then fills the
 * optional reklip line and the main title, measures the row at the given width and returns the
 * height. init must run before getHeightForText, because it finds the child views that the
 * measuring reads.
 */
package com.solbera.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.solbera.R;
import com.solbera.utils.EmojiFilter;
import com.solbera.utils.HashtagUtils;
import com.solbera.view.utils.DisplayUtils;

public class KlipHelperView extends LinearLayout {
	
	private KlipTextView textView;
	private KlipTextView reklipTextView;
	private View reklipLayout;
	private int reklipDrawableId;
	
	public KlipHelperView(Context context) {
		super(context);
		init(context);
	}

	
	public KlipHelperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	
	public KlipHelperView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(Context context) {
		// Starts hidden; getHeightForText measures the row directly, so callers can size a row
		// without it being shown.
		setVisibility(GONE);
		LayoutInflater.from(context).inflate(R.layout.klip_view_user_title_row, this);
		
		textView = (KlipTextView) findViewById(R.id.klipTitle);
		reklipTextView = (KlipTextView) findViewById(R.id.reklipTitle);

		// Picks one of five drawable ids by display width; the last three arguments are the same
		// id.
		reklipDrawableId = DisplayUtils.selectForDisplayWidth(context, Integer.valueOf(R.drawable.badge_reklip_480),
				 																 Integer.valueOf(R.drawable.badge_reklip_540),
				 																 Integer.valueOf(R.drawable.badge_reklip_720),
				 																 Integer.valueOf(R.drawable.badge_reklip_720),
				 																 Integer.valueOf(R.drawable.badge_reklip_720));
		
		reklipLayout = findViewById(R.id.reklipLayout);
	}
	
	public int getHeightForText(String ownerName, String title, String reklipOwnerName, String reklipTitle, int layoutWidth) {
		// The reklip line is filled only when both reklip arguments are non-null. Otherwise it is
		// GONE, so it adds no height to the measurement.
		if (reklipOwnerName != null && reklipTitle != null) {
			reklipLayout.setVisibility(VISIBLE);

			// The title is HTML-escaped before the img tag is put in front of it. Markup
			// characters in the title then show as text, while the tag added afterwards is still
			// parsed as an image by Html.fromHtml.
			reklipTitle = EmojiFilter.filter(TextUtils.htmlEncode(reklipTitle), null);

			String imageString = "<img src=\"icon_image\" /> ";
			reklipTitle = imageString + reklipTitle;
			reklipTextView.setText(HashtagUtils.stripUnderlines(Html.fromHtml(reklipTitle,
					new Html.ImageGetter() {

						@Override
						public Drawable getDrawable(String source) {
							// Ignores the source string and always returns the badge. The drawable
							// needs its intrinsic bounds set here, or it would draw with zero
							// size.
							Drawable resDrawable = getContext().getResources()
									.getDrawable(reklipDrawableId);
							resDrawable.setBounds(0, 0,
									resDrawable.getIntrinsicWidth(),
									resDrawable.getIntrinsicHeight());
							return resDrawable;
						}
					}, null)));
		} else {
			reklipLayout.setVisibility(GONE);
		}
		
		// A null title becomes empty text, so the title line is still measured.
		if (title == null) {
			title = "";
		}
		
		StringBuilder html = new StringBuilder();

		html.append(EmojiFilter.filter(TextUtils.htmlEncode(title), null));
		textView.setText(HashtagUtils.stripUnderlines(Html.fromHtml(html.toString())));
		
		// The width is fixed exactly, and a height spec of 0 is UNSPECIFIED, so the row grows to
		// fit wrapped text. For a layoutWidth of 720, the text wraps at 720 px and the returned
		// height covers every line.
		measure(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY), 0);
		
		return getMeasuredHeight();
	}

}
