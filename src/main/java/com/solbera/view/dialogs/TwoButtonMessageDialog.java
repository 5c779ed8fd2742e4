/*
 * A message dialog with a positive and a negative button, where every click only dismisses the
 * dialog. One constructor takes fixed labels from resources, the other takes both labels from the
 * caller.
 */
package com.solbera.view.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.solbera.R;

public class TwoButtonMessageDialog extends MessageDialog {

	/**
	 * The positive label comes from the OK resource string and the negative one from the sign-up
	 * string. Both buttons still behave the same.
	 */
	public TwoButtonMessageDialog(Context context, String title,
			String message) {
		super(context, title, message);
		
		setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.BTN_OK_LABEL),
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//user clicked ok
						TwoButtonMessageDialog.this.dismiss();
					}
				});
		
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.BTN_SIGNUP_LABEL),
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//user clicked signup
						TwoButtonMessageDialog.this.dismiss();
					}
				});		
	}
	
	/**
	 * Labels are supplied by the caller. No click callback is exposed, so callers cannot tell
	 * which button closed the dialog.
	 */
	public TwoButtonMessageDialog(Context context, String title,
			String message, String positiveButtonLabel, String negativeButtonLabel) {
		super(context, title, message);
		
		setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonLabel,
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//user clicked the positive button
						TwoButtonMessageDialog.this.dismiss();
					}
				});
		
		setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonLabel,
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//user clicked the negative button
						TwoButtonMessageDialog.this.dismiss();
					}
				});
		
	}
	

}
