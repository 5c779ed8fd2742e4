/*
 * Shows an ErrorMessageTheme dialog that has a title, a message and a button that closes it;
 * showErrorMessage fills both texts and then shows the dialog.
 */
package com.solbera.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.solbera.R;

public class KlipPopupDialog extends Dialog {

	public KlipPopupDialog(Context context) {
		super(context, R.style.ErrorMessageTheme);
		
		setContentView(R.layout.popup_dialog);
		
		Button dismissButton = (Button) findViewById(R.id.dismissButton);
		dismissButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				KlipPopupDialog.this.dismiss();
			}
		});

		
	}

	public void setTitle(String message) {		
		KlipTextView title = (KlipTextView) findViewById(R.id.titleTxt);
		// A view that is not found returns null, so the text is simply left unchanged instead of
		// throwing.
		if(title != null)
			title.setText(message);
	}
	
	public void setMessage(String message) {		
		KlipTextView title = (KlipTextView) findViewById(R.id.messageTxt);
		if(title != null)
			title.setText(message);
	}	
	
	public void showErrorMessage(String title, String message) {
		setTitle(title);
		setMessage(message);
		show();
		
	}
}
