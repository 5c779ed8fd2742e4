/*
 * Three methods share the work: doOnCreate picks nothing but wires the fields and buttons,
 * validate checks the typed values and writes or clears the one error text, and changePassword
 * sends the request. Next runs validate and, only when it passes, changePassword. changePassword
 * disables Next until the controller's callback arrives on the activity's handler, and that
 * callback can write to the same error text.
 */
package com.solbera.view.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.controller.observer.AsyncOperationCompletedHandlerableObserver;
import com.solbera.model.domain.UpdateUserResult;
import com.solbera.model.service.UsersService;
import com.solbera.view.KlipEditText;
import com.solbera.view.utils.DisplayUtils;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Changes the signed-in user's password: the old password and the new one typed twice. Empty
 * values, a too short new password and a confirmation that does not match are refused with a
 * message; otherwise the change is sent with updateUser and the screen closes on success.
 */
public class ChangePasswordActivity extends BaseKlipActivity {

	/** Same minimum as the signup form. */
	private static final int MIN_PASSWORD_LEN = 7;

	/**
	 * Cap on typed length, installed on all three fields by setMaxLength, which drops any length
	 * limit the layout declared and keeps the other filters.
	 */
	private static final int MAX_PASSWORD_LEN = 60;

	@InjectView(R.id.changePasswordCancelButton)
	private View cancelButton;

	@InjectView(R.id.changePasswordNextButton)
	private View nextButton;

	@InjectView(R.id.pwdOldPasswordField)
	private KlipEditText oldPasswordField;

	@InjectView(R.id.pwdPasswordField)
	private KlipEditText newPasswordField;

	@InjectView(R.id.pwdConfirmPasswordField)
	private KlipEditText confirmPasswordField;

	@InjectView(R.id.pwdChangeError)
	private TextView errorText;

	@Override
	protected void initContentView(int screenWidth) {
		// Tablets take the 800 layout whatever the width; other devices get the 480 layout below a
		// width of 720 and the 720 layout from 720 up.
		if (DisplayUtils.amIOnTablet(this)) {
			setContentView(R.layout.change_password_800);
		} else if (screenWidth < 720) {
			setContentView(R.layout.change_password_480);
		} else {
			setContentView(R.layout.change_password_720);
		}
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		super.doOnCreate(savedInstanceState);
		// The password filter keeps only printable ASCII without spaces, so a pasted value loses
		// its spaces and control characters before validate sees it.
		for (KlipEditText field : new KlipEditText[] { oldPasswordField, newPasswordField, confirmPasswordField }) {
			field.filterIllegalCharactersPassword();
			field.setMaxLength(MAX_PASSWORD_LEN);
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validate()) {
					changePassword();
				}
			}
		});
	}

	/**
	 * Shows the first problem found in the error field.
	 */
	private boolean validate() {
		String oldPassword = oldPasswordField.getText().toString();
		String newPassword = newPasswordField.getText().toString();
		String confirmPassword = confirmPasswordField.getText().toString();

		// Zero means no problem; the checks run in order and only the first failure is shown, e.g.
		// an empty old password together with a short new one reports the empty value.
		int error = 0;
		if (oldPassword.length() == 0 || newPassword.length() == 0) {
			error = R.string.CHANGE_PASSWORD_EMPTY_VALUE;
		} else if (newPassword.trim().length() < MIN_PASSWORD_LEN) {
			error = R.string.PASSWORD_TOO_SHORT;
		} else if (!newPassword.equals(confirmPassword)) {
			error = R.string.CHANGE_PASSWORD_DONT_MATCH;
		}

		if (error != 0) {
			errorText.setText(error);
			return false;
		}
		// Clears a message left by an earlier attempt.
		errorText.setText("");
		return true;
	}

	private void changePassword() {
		// Only the old and new passwords are sent; the confirmation is checked here and never
		// leaves the screen.
		Map<String, String> values = new HashMap<String, String>();
		values.put(UsersService.UPDATE_KEY_OLDPASSWORD, oldPasswordField.getText().toString());
		values.put(UsersService.UPDATE_KEY_NEWPASSWORD, newPasswordField.getText().toString());

		// Disabled so a second tap cannot send a second update while this one runs; the callback
		// enables it again first, whatever the result.
		nextButton.setEnabled(false);
		klipController.updateUser(values, new AsyncOperationCompletedHandlerableObserver<UpdateUserResult>() {
			@Override
			public Handler getHandler() {
				// The callback is delivered through the activity's handler, so it can touch the
				// views.
				return ChangePasswordActivity.this.getHandler();
			}

			@Override
			public void onAsyncOperationCompleted(UpdateUserResult result) {
				nextButton.setEnabled(true);
				// A null result means the call failed; the controller has reported that error.
				if (result != null) {
					if (result.isSuccess()) {
						close();
					} else {
						// Any unsuccessful result is shown as a wrong old password; the fields
						// keep their text for another try.
						errorText.setText(R.string.INCORRECT_PASSWORD);
					}
				}
			}
		});
	}

	private void close() {
		finish();
		// Replaces the default closing transition with these two animations, so it must follow
		// finish.
		overridePendingTransition(R.anim.identity_anim, R.anim.slide_downward);
	}
}
