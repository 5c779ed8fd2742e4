package com.solbera.view.activities;

import android.os.Bundle;

import com.solbera.R;

/**
 * Error screen started by the controller when an asynchronous call fails and no activity can show
 * the error itself. Shows the string resource of the "message_id" extra in the error view; on Back
 * it signs the user out first when "sign_out_on_back" is set (the user was deleted).
 */
public class ErrorHandlerActivity extends BaseKlipActivity {

	public static final String MESSAGE_ID_EXTRA = "message_id";
	public static final String SIGN_OUT_ON_BACK_EXTRA = "sign_out_on_back";

	private boolean signOutOnBack;

	@Override
	protected void initContentView(int screenWidth) {
		if (screenWidth < 720) {
			setContentView(R.layout.error_activity_480);
		} else {
			setContentView(R.layout.error_activity_720);
		}
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		super.doOnCreate(savedInstanceState);
		int messageId = getIntent().getIntExtra(MESSAGE_ID_EXTRA, R.string.error_generic);
		signOutOnBack = getIntent().getBooleanExtra(SIGN_OUT_ON_BACK_EXTRA, false);
		showErrorView(messageId != 0 ? messageId : R.string.error_generic);
	}

	@Override
	public void onBackPressed() {
		if (signOutOnBack) {
			klipController.signout();
		}
		super.onBackPressed();
	}
}
