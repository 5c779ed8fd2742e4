// Small replacement for SegmentedControlButton (at.bookworm segcontrol; not served by Maven Central).
package at.bookworm.widget.segcontrol;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.solbera.R;

/**
 * One segment of a RadioGroup used as a segmented control: no radio circle, selected/unselected
 * background and text colours, and a line along the bottom that is thicker when checked.
 */
public class SegmentedControlButton extends RadioButton {

	private final Paint linePaint = new Paint();
	private final int lineHeightSelected;
	private final int lineHeightUnselected;

	public SegmentedControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonDrawable(null);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentedControlButton);
		int textSelected = a.getColor(R.styleable.SegmentedControlButton_textColorSelected, getCurrentTextColor());
		int textUnselected = a.getColor(R.styleable.SegmentedControlButton_textColorUnselected, getCurrentTextColor());
		setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_checked }, {} },
				new int[] { textSelected, textUnselected }));

		Drawable backgroundSelected = a.getDrawable(R.styleable.SegmentedControlButton_backgroundSelected);
		Drawable backgroundUnselected = a.getDrawable(R.styleable.SegmentedControlButton_backgroundUnselected);
		if (backgroundSelected != null || backgroundUnselected != null) {
			StateListDrawable background = new StateListDrawable();
			if (backgroundSelected != null) {
				background.addState(new int[] { android.R.attr.state_checked }, backgroundSelected);
			}
			if (backgroundUnselected != null) {
				background.addState(new int[] {}, backgroundUnselected);
			}
			setBackground(background);
		}

		linePaint.setColor(a.getColor(R.styleable.SegmentedControlButton_lineColor, textSelected));
		lineHeightSelected = a.getDimensionPixelSize(R.styleable.SegmentedControlButton_lineHeightSelected, 0);
		lineHeightUnselected = a.getDimensionPixelSize(R.styleable.SegmentedControlButton_lineHeightUnselected, 0);
		int textDistanceFromLine = a.getDimensionPixelSize(R.styleable.SegmentedControlButton_textDistanceFromLine, 0);
		a.recycle();

		// Room under the text for the thicker line.
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
				getPaddingBottom() + textDistanceFromLine + Math.max(lineHeightSelected, lineHeightUnselected));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int lineHeight = isChecked() ? lineHeightSelected : lineHeightUnselected;
		if (lineHeight > 0) {
			canvas.drawRect(0, getHeight() - lineHeight, getWidth(), getHeight(), linePaint);
		}
	}
}
