/*
 * A message dialog whose body is a vertical, centred stack of login, sign-up and cancel buttons,
 * with labels taken from string resources. Each button dismisses the dialog by default, and the
 * three setters let callers swap in their own click handling per button.
 */
package com.solbera.view.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.solbera.R;

public class ThreeButtonMessageDialog extends MessageDialog {
	private Button login;
	private Button signUp;
	private Button cancel;

	public ThreeButtonMessageDialog(Context context, String title,
			String message) {
		super(context, title, message);
		
		// One params object is shared by all three buttons and by their container: full width,
		// with height wrapped to content.
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 
																	   TableLayout.LayoutParams.WRAP_CONTENT);
		
		login = new Button(context);
		login.setText(context.getResources().getString(R.string.BTN_LOGIN_LABEL));
		login.setLayoutParams(params);
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//user clicked login
				ThreeButtonMessageDialog.this.dismiss();
			}
		});
		
		signUp = new Button(context);
		signUp.setText(context.getResources().getString(R.string.BTN_SIGNUP_LABEL));
		signUp.setLayoutParams(params);
		signUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//user clicked signup
				ThreeButtonMessageDialog.this.dismiss();
			}
		});
		
		cancel = new Button(context);
		cancel.setText(context.getResources().getString(R.string.BTN_CANCEL_LABEL));
		cancel.setLayoutParams(params);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//user clicked cancel
				ThreeButtonMessageDialog.this.dismiss();
			}
		});
		
		// Buttons are added in this order, so login sits on top and cancel at the bottom.
		LinearLayout buttonContainer = new LinearLayout(context);
		buttonContainer.setOrientation(LinearLayout.VERTICAL);
		buttonContainer.setGravity(Gravity.CENTER);
		buttonContainer.setLayoutParams(params);
		buttonContainer.addView(login);
		buttonContainer.addView(signUp);
		buttonContainer.addView(cancel);
		
		setView(buttonContainer);
		
	}
	
	
	
	/**
	 * A null listener is ignored and the current one stays. A non-null listener replaces the
	 * default dismiss handler, so the dialog stays open unless the new listener closes it. The
	 * other two setters behave the same.
	 */
	public void  setOnCancelClickListener(View.OnClickListener l) {
		if (l != null) {
			cancel.setOnClickListener(l);
		}
	}
	
	public void setOnSignupClickListener(View.OnClickListener l) {
		if (l != null) {
			signUp.setOnClickListener(l);
		}
	}
	
	public void setOnLoginClickListener(View.OnClickListener l) {
		if (l != null) {
			login.setOnClickListener(l);
		}
	}
	

}
