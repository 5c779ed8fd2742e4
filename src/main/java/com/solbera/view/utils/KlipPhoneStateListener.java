/*
 * Passes every call-state change to the listener set through setListener, if any, then continues
 * with the base PhoneStateListener handling.
 */
package com.solbera.view.utils;

import android.telephony.PhoneStateListener;

public class KlipPhoneStateListener extends PhoneStateListener {

	public interface PhoneRingingListener {
		public void onPhoneRingingEvent(int state);
	}

	private PhoneRingingListener listener;

	public PhoneRingingListener getListener() {
		return listener;
	}

	public void setListener(PhoneRingingListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {

		// With no listener set, only the superclass call runs.
		if (listener != null)
			listener.onPhoneRingingEvent(state);

		super.onCallStateChanged(state, incomingNumber);
	}
}
