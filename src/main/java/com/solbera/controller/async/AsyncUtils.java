/*
 * Builds Handlers whose only action is to run an AsyncCallable carried in a message's obj field,
 * on the thread of the given looper or of the creating thread.
 */
package com.solbera.controller.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class AsyncUtils {

	public static final Handler createHandler() {
		return new HandlerExtension();
	}

	public static final Handler createHandler(Looper looper) {
		return new HandlerExtension(looper);
	}

	private static final class HandlerExtension extends Handler {
		
		private HandlerExtension(Looper looper) {
			super(looper);
		}
		
		private HandlerExtension() {
			super();
		}
		
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			// Messages carrying anything else are ignored.
			if (msg.obj != null && msg.obj instanceof AsyncCallable) {
				((AsyncCallable) msg.obj).call();
			}
		}
	}

}
