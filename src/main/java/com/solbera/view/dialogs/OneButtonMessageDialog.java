/*
 * A message dialog with one positive button carrying the caller's label; clicking that button does
 * nothing but dismiss the dialog.
 */
package com.solbera.view.dialogs;

import android.content.Context;
import android.content.DialogInterface;

public class OneButtonMessageDialog extends MessageDialog {

	public OneButtonMessageDialog(Context context, String title,
			String message, String okLabel) {
		super(context, title, message);
		
		setButton(DialogInterface.BUTTON_POSITIVE, okLabel,
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//user clicked ok
						OneButtonMessageDialog.this.dismiss();
					}
				});
	}

}
