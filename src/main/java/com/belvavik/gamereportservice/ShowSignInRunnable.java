/*
 * Opens the GameCircle sign-in page for an EngineAmazonGameCircle, reading its package-visible
 * mAgsClient directly and only logging the outcome.
 */
package com.belvavik.gamereportservice;

import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.RequestResponse;

class ShowSignInRunnable implements Runnable {
	final EngineAmazonGameCircle owner;
	
	ShowSignInRunnable(EngineAmazonGameCircle owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// A null client means the owner has not received one from onServiceReady yet, so the run
		// does nothing.
		if (null != owner.mAgsClient) {
			Log.i("EngineGameCircle", "GameCircle login...");
			AGResponseHandle<RequestResponse> handle;
			handle = owner.mAgsClient.showSignInPage();
	        handle.setCallback(new AGResponseCallback<RequestResponse>() {
	            @Override
	            public void onComplete(RequestResponse result) {
	                if (result.isError()) {
	                    Log.e("EngineGameCircle", "GameCircle login failed");
	                    return;
	                }
					Log.e("EngineGameCircle", "GameCircle login succeed");
	            }
	        });
		}
	}
}
