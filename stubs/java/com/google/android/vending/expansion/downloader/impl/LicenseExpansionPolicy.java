/* Stand-in for the APK expansion downloader library (not the real library): the policy that gets the file URLs
   from the store's licence server. There is no licence server here, so every request is refused. */
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.IExpansionPolicy;

public class LicenseExpansionPolicy implements IExpansionPolicy {
	public LicenseExpansionPolicy(Context context) {
	}

	@Override
	public void checkAccess(final Callback callback) {
		// The refusal comes later, on the main thread, as a server's answer would.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow();
			}
		});
	}
}
