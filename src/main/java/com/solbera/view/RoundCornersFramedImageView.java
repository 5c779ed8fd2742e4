/*
 * Draws a white frame over the image by building one ShapeDrawable at construction. Each measure
 * pass sizes the frame to the padded content area. onDraw paints the frame after the image so it
 * sits on top. The shape has square outer corners and a hole with rounded corners, so the image
 * shows through the middle while its corners are covered in white.
 */
package com.solbera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solbera.R;

/**
 * An ImageView that draws a shape drawable over it's own drawable.
 * 
 */
public class RoundCornersFramedImageView extends ImageView {
	private ShapeDrawable frameDrawable;

	public RoundCornersFramedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RoundCornersFramedImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundCornersFramedImageView(final Context context) {
		super(context);
		init();
	}

	public void init() {
		// sharp outer corners, rounded inner corners forming the frame
		int cornerRadius = this.getContext().getResources().getDimensionPixelSize(R.dimen.frame_corner_radius);
		// Outer radii of zero keep the outside square, the 1-pixel inset on every side sets the
		// band width, and inner radii of cornerRadius round the hole, leaving white in each corner
		// between the square edge and the curve.
		Shape shape = new RoundRectShape(
				new float[] { 0, 0, 0, 0, 0, 0, 0, 0 },
				new RectF(1, 1, 1, 1),
				new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius,
						cornerRadius,
						cornerRadius });
		frameDrawable = new ShapeDrawable(shape);
		frameDrawable.getPaint().setColor(Color.WHITE);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Set after super.onMeasure so the measured size is current; for example, a 100 by 80 view
		// with padding 5 on each side gives bounds (5, 5, 95, 75).
		frameDrawable.setBounds(
				this.getPaddingLeft(),
				this.getPaddingTop(),
				getMeasuredWidth() - this.getPaddingRight(),
				getMeasuredHeight() - this.getPaddingBottom());
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// The frame is drawn after super.onDraw so it covers the image rather than the reverse.
		frameDrawable.draw(canvas);
	}

}
