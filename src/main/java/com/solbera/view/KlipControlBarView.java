package com.solbera.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solbera.R;
import com.solbera.view.touchables.KlipTouchImageButton;
import com.solbera.view.touchables.KlipTouchRelativeLayout;
import com.solbera.view.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The Class KlipControlBarView.
 */
public class KlipControlBarView extends KlipTouchRelativeLayout implements
		KlipControlBar {

	/** The Constant RECORDING_ANIMATION_TIME. */
	private static final int RECORDING_ANIMATION_TIME = 500;

	/** The Constant ANIMATION_STATE_STOPPED. */
	public static final int ANIMATION_STATE_STOPPED = 0;

	/** The Constant ANIMATION_STATE_RUNNING. */
	public static final int ANIMATION_STATE_RUNNING = 1;

	/** The Constant ANIMATION_STATE_PAUSED. */
	public static final int ANIMATION_STATE_PAUSED = 2;

	/**
	 * The Class ControlBarButtonMeta.
	 */
	public class ControlBarButtonMeta {

		/** The scaled selected drawable. */
		Bitmap scaledSelectedDrawable;

		/** The scaled normal drawable. */
		public Bitmap scaledNormalDrawable;

		/** The label. */
		String label;

		/** The scaled x offset. */
		int scaledXOffset;

		/** The selected. */
		boolean selected;

		/* Is this a push button or a switch button? */
		/** The is push button. */
		boolean isPushButton = false;

		/** The label view. */
		public KlipControlBarLabel labelView;
	}

	/*
	 * Private data
	 */

	/** The context. */
	private Context context;

	/** The buttons. */
	private ArrayList<KlipTouchImageButton> buttons;

	/** The handlers. */
	private HashMap<OnControlBarSelectionChanged, OnControlBarSelectionChanged> handlers = new HashMap<OnControlBarSelectionChanged, OnControlBarSelectionChanged>();

	/** The record button. */
	private KlipTouchImageButton recordButton;

	/** The height. */
	private double height;

	/** The width. */
	private double width;

	/** The record button bottom offset. */
	private int recordButtonBottomOffset = 0;

	/** The current selection. */
	protected KlipTouchImageButton currentSelection = null;

	/** The is in internal inflate. */
	private boolean isInInternalInflate = false;

	/** The scaling factor initialized. */
	private boolean scalingFactorInitialized = false;

	/** The scaling factor. */
	private double scalingFactor = 1.0f;

	/** The recorder stopped image. */
	private Drawable recorderStoppedImage = null;

	/** The recorder running image. */
	private Drawable recorderRunningImage = null;

	/** The recorder paused image. */
	private Drawable recorderPausedImage = null;

	/** The recording animation state. */
	private int recordingAnimationState;

	/** The handler. */
	private Handler handler = new Handler();

	/** The animated frame to show. */
	private int animatedFrameToShow = 0;

	/**
	 * Instantiates a new klip control bar view.
	 *
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public KlipControlBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Instantiates a new klip control bar view.
	 *
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public KlipControlBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Inits the.
	 *
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	private void init(Context context, AttributeSet attrs) {
		this.context = context;
		buttons = new ArrayList<KlipTouchImageButton>();

		TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
				R.styleable.KlipControlBar);

		int backgroundResId = typedArray.getResourceId(0, -1);
		if (backgroundResId != -1) {
			calculateScalingFactor(backgroundResId);

			setLayoutParams(new RelativeLayout.LayoutParams((int) width,
					(int) height));
			setBackgroundResource(backgroundResId);
		}

		backgroundResId = typedArray.getResourceId(2, -1);
		if (backgroundResId != -1) {
			BitmapFactory.Options scaledOpts = new BitmapFactory.Options();
			scaledOpts.inTargetDensity = 1;
			scaledOpts.inDensity = 1;

			Bitmap bmp = BitmapFactory.decodeResource(context
					.getApplicationContext().getResources(), backgroundResId,
					scaledOpts);

			recorderRunningImage = getScaledButtonDrawable(bmp);

		}

		backgroundResId = typedArray.getResourceId(1, -1);
		if (backgroundResId != -1) {
			BitmapFactory.Options scaledOpts = new BitmapFactory.Options();
			scaledOpts.inTargetDensity = 1;
			scaledOpts.inDensity = 1;

			Bitmap bmp = BitmapFactory.decodeResource(context
					.getApplicationContext().getResources(), backgroundResId,
					scaledOpts);

			recorderStoppedImage = getScaledButtonDrawable(bmp);

		}

		backgroundResId = typedArray.getResourceId(3, -1);
		if (backgroundResId != -1) {
			BitmapFactory.Options scaledOpts = new BitmapFactory.Options();
			scaledOpts.inTargetDensity = 1;
			scaledOpts.inDensity = 1;

			Bitmap bmp = BitmapFactory.decodeResource(context
					.getApplicationContext().getResources(), backgroundResId,
					scaledOpts);

			recorderPausedImage = getScaledButtonDrawable(bmp);

		}

		recordButtonBottomOffset = typedArray.getInteger(4, 0);

		typedArray.recycle();

		recordButtonBottomOffset *= scalingFactor;

		recordingAnimationState = ANIMATION_STATE_STOPPED;
	}

	/**
	 * Calculate scaling factor.
	 *
	 * @param backgroundResId
	 *            the background res id
	 */
	private void calculateScalingFactor(int backgroundResId) {
		BitmapFactory.Options scaledOpts = new BitmapFactory.Options();
		scaledOpts.inTargetDensity = 1;
		scaledOpts.inDensity = 1;

		Bitmap background = BitmapFactory.decodeResource(context.getResources(),
				backgroundResId, scaledOpts);
		int displayHeight = DisplayUtils.getDisplayHeight(context);
		int displayWidth = DisplayUtils.getDisplayWidth(context);

		if (DisplayUtils.amIOnTablet(context)) {
			/*
			 * In Tablet Force the bars to span the WHOLE screen
			 */
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				height = displayHeight
						- (60 * DisplayUtils.getDisplayDensity(context) / 160)
						+ 1;
				/*
				 * Adjust back the scaling factor so that the aspect ratio will
				 * be maintained
				 */
				scalingFactor = height / background.getHeight();
				width = scalingFactor * background.getWidth();
			} else {
				scalingFactor = (double) displayWidth / background.getWidth();
				width = displayWidth;
				height = scalingFactor * background.getHeight();
			}
		} else {
			if (scalingFactorInitialized == false) {
				scalingFactor = (double) displayWidth / background.getWidth();
				width = displayWidth;
				height = scalingFactor * background.getHeight();
				scalingFactorInitialized = true;
			}
		}
	}

	/**
	 * Gets the scaled button drawable.
	 *
	 * @param bitmap
	 *            the bitmap
	 * @return the scaled button drawable
	 */
	private Drawable getScaledButtonDrawable(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Bitmap newRecordBitmap = Bitmap.createScaledBitmap(bitmap,
				(int) (scalingFactor * w), (int) (scalingFactor * h), true);

		newRecordBitmap.setDensity(Bitmap.DENSITY_NONE);
		return new BitmapDrawable(newRecordBitmap);

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.RelativeLayout#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (isInEditMode() || isInInternalInflate == true) {
			return;
		}

		recordButton = (KlipTouchImageButton) findViewById(R.id.record_button);
		recordButton.setImageDrawable(recorderStoppedImage);
		recordButton.setAdjustViewBounds(true);

		RelativeLayout.LayoutParams recordLayoutparams = (LayoutParams) recordButton
				.getLayoutParams();
		if (DisplayUtils.amIOnTablet(getContext())
				&& getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			recordLayoutparams.setMargins(0, 0, recordButtonBottomOffset, 0);
		} else {
			recordLayoutparams.setMargins(0, 0, 0, recordButtonBottomOffset);
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.width = (int) width;
		params.height = (int) height;
		requestLayout();

		ControlBarButtonMeta meta = new ControlBarButtonMeta();
		meta.isPushButton = false;
		recordButton.setTag(meta);

		recordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				notifySelectionChanged((KlipTouchImageButton) v);
			}
		});

	}

	/**
	 * Adds the button.
	 *
	 * @param buttonTemplate
	 *            the button template
	 * @param buttonId
	 *            the button id
	 * @param buttonLabel
	 *            the button label
	 * @param normalDrawableId
	 *            the normal drawable id
	 * @param selectedDrawableId
	 *            the selected drawable id
	 * @param xOffset
	 *            the x offset
	 * @param bottomMargin
	 *            the bottom margin
	 * @param isPushButton
	 *            the is push button
	 */
	public void addButton(int buttonTemplate, int buttonId, int buttonLabel,
			int normalDrawableId, int selectedDrawableId, int xOffset,
			int bottomMargin, boolean isPushButton) {

		/*
		 * First add the button to view and set its size
		 */
		isInInternalInflate = true;
		View inflatedView = LayoutInflater.from(context).inflate(
				buttonTemplate, this);
		isInInternalInflate = false;

		KlipTouchImageButton button = (KlipTouchImageButton) inflatedView
				.findViewById(R.id.controlButtonTemplate);
		button.setId(buttonId);
		buttons.add(button);

		ControlBarButtonMeta meta = new ControlBarButtonMeta();
		meta.isPushButton = isPushButton;

		scaleButton(button, normalDrawableId, selectedDrawableId, meta);

		xOffset *= scalingFactor;

		BitmapFactory.Options scaledOpts = new BitmapFactory.Options();
		scaledOpts.inTargetDensity = 1;
		scaledOpts.inDensity = 1;
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
				normalDrawableId, scaledOpts);

		RelativeLayout.LayoutParams buttonLayoutParams = (LayoutParams) button
				.getLayoutParams();
		if (DisplayUtils.amIOnTablet(context)
				&& context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			buttonLayoutParams.setMargins(0, 0, bottomMargin - 2, xOffset);
		} else {
			buttonLayoutParams.setMargins(xOffset, 0, 0, bottomMargin);
		}

		buttonLayoutParams.width = (int) (scalingFactor * bmp.getWidth());

		meta.selected = false;
		button.setTag(meta);

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v != currentSelection && isEnabled()) {
					changeSelection(currentSelection,
							(KlipTouchImageButton) v);
					notifySelectionChanged((KlipTouchImageButton) v);
				}
			}
		});
		if (buttonId == R.id.klipsButton || buttonId == R.id.trendsButton
				|| buttonId == R.id.searchButton) {
			button.setVisibility(View.INVISIBLE);
			button.setClickable(false);
		}
		// Force local re-layout
		requestLayout();

	}

	/**
	 * Scale button.
	 *
	 * @param button
	 *            the button
	 * @param normalDrawableId
	 *            the normal drawable id
	 * @param selectedDrawableId
	 *            the selected drawable id
	 * @param meta
	 *            the meta
	 */
	private void scaleButton(ImageButton button, int normalDrawableId,
			int selectedDrawableId, ControlBarButtonMeta meta) {
		BitmapFactory.Options scaledOpts = new BitmapFactory.Options();
		scaledOpts.inTargetDensity = 1;
		scaledOpts.inDensity = 1;
		scaledOpts.inScaled = true;

		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
				normalDrawableId, scaledOpts);
		Bitmap newRecordBitmap = bmp;

		bmp = BitmapFactory.decodeResource(context.getResources(),
				selectedDrawableId, scaledOpts);
		Bitmap newSelectedBitmap = bmp;

		meta.scaledNormalDrawable = newRecordBitmap;
		meta.scaledSelectedDrawable = newSelectedBitmap;

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(selectedDrawableId));
		states.addState(new int[] { android.R.attr.state_selected },
				getResources().getDrawable(selectedDrawableId));
		states.addState(new int[] {},
				getResources().getDrawable(normalDrawableId));
		button.setImageDrawable(states);
		button.setAdjustViewBounds(true);

		// Force local re-layout
		requestLayout();
	}

	/**
	 * Removes the all buttons.
	 */
	public void removeAllButtons() {
		boolean finished = false;
		while (finished == false) {
			finished = true;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getId() != R.id.record_button) {
					removeView(child);
					finished = false;
					break;
				}
			}
		}
		buttons.clear();
	}

	/**
	 * Change selection.
	 *
	 * @param oldSelection
	 *            the old selection
	 * @param newSelection
	 *            the new selection
	 */
	protected void changeSelection(KlipTouchImageButton oldSelection,
			KlipTouchImageButton newSelection) {
		if (oldSelection != null) {
			oldSelection.setSelected(false);
		}
		if (newSelection != null) {
			ControlBarButtonMeta meta = (ControlBarButtonMeta) newSelection
					.getTag();

			if (!meta.isPushButton) {
				newSelection.setSelected(true);
				currentSelection = newSelection;
			}
		}
		postInvalidate();

	}

	/**
	 * Register selection changed listener.
	 *
	 * @param handler
	 *            the handler
	 */
	@Override
	public void registerSelectionChangedListener(
			OnControlBarSelectionChanged handler) {
		this.handlers.put(handler, handler);
	}

	/**
	 * Unregister selection changed listener.
	 *
	 * @param handler
	 *            the handler
	 */
	@Override
	public void unregisterSelectionChangedListener(
			OnControlBarSelectionChanged handler) {
		this.handlers.remove(handler);
	}

	/**
	 * Notify selection changed.
	 *
	 * @param newButton
	 *            the new button
	 */
	protected void notifySelectionChanged(KlipTouchImageButton newButton) {
		for (Iterator<OnControlBarSelectionChanged> iterator = this.handlers
				.keySet().iterator(); iterator.hasNext();) {
			OnControlBarSelectionChanged handler = iterator.next();

			// Do callback to notify
			handler.handleSelectionChanged(newButton);
		}
	}

	/**
	 * Gets the current selection.
	 *
	 * @return the current selection
	 */
	public KlipTouchImageButton getCurrentSelection() {
		return currentSelection;
	}

	/**
	 * Sets the selection.
	 *
	 * @param newButton
	 *            the new selection
	 */
	public void setSelection(KlipTouchImageButton newButton) {
		for (KlipTouchImageButton button : buttons) {
			if (button.equals(newButton)) {
				changeSelection(currentSelection, button);

				// Do callback to notify
				notifySelectionChanged(newButton);
			}
		}
	}

	/**
	 * Sets the selection.
	 *
	 * @param newButtonId
	 *            the new selection
	 */
	public void setSelection(int newButtonId) {
		for (KlipTouchImageButton button : buttons) {
			if (button.getId() == newButtonId) {
				changeSelection(currentSelection, button);

				// Do callback to notify
				notifySelectionChanged(button);
			}
		}
	}

	/**
	 * Gets the control bar height.
	 *
	 * @return the control bar height
	 */
	public double getControlBarHeight() {
		return height;
	}

	/**
	 * Sets the selection without notification.
	 *
	 * @param newButtonId
	 *            the new selection without notification
	 */
	public void setSelectionWihtoutNotification(int newButtonId) {
		for (KlipTouchImageButton button : buttons) {
			if (button.getId() == newButtonId) {
				changeSelection(currentSelection, button);
			}
		}
	}

	/**
	 * Update record button task.
	 */
	private Runnable updateRecordButtonTask = new Runnable() {

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {

			if (recordingAnimationState == ANIMATION_STATE_RUNNING) {
				if (animatedFrameToShow == 1) {
					recordButton.setImageDrawable(recorderRunningImage);
					animatedFrameToShow = 0;
				} else {
					recordButton.setImageDrawable(recorderStoppedImage);
					animatedFrameToShow = 1;
				}
				handler.postDelayed(updateRecordButtonTask,
						RECORDING_ANIMATION_TIME);
			}
		}

	};

	/**
	 * Start recording animation.
	 */
	public void startRecordingAnimation() {
		if (recordingAnimationState != ANIMATION_STATE_RUNNING) {
			recordingAnimationState = ANIMATION_STATE_RUNNING;
			recordButton.setImageDrawable(recorderStoppedImage);
			animatedFrameToShow = 1;

			handler.removeCallbacks(updateRecordButtonTask);
			handler.post(updateRecordButtonTask);
		}
	}

	/**
	 * Pause recording animation.
	 */
	public void pauseRecordingAnimation() {
		recordingAnimationState = ANIMATION_STATE_PAUSED;
	}

	/**
	 * Stop recording animation.
	 */
	public void stopRecordingAnimation() {
		if (recordingAnimationState != ANIMATION_STATE_STOPPED) {
			recordingAnimationState = ANIMATION_STATE_STOPPED;
			recordButton.setImageDrawable(recorderStoppedImage);
		}
	}

}
