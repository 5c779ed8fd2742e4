package com.solbera.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Alert dialog showing a title and a message. Buttons are added by the caller or by the
 * One/Two/ThreeButton subclasses.
 */
public class MessageDialog extends AlertDialog {

	public MessageDialog(Context context, String title, String message) {
		super(context);
		setTitle(title);
		setMessage(message);
	}

}
