/* Stand-in for the Amazon GameCircle SDK (not the real library). */
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

public class AGResponseHandle<T> {
	private final T mResponse;

	AGResponseHandle(T response) {
		mResponse = response;
	}

	public void setCallback(final AGResponseCallback<T> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onComplete(mResponse);
			}
		});
	}
}
