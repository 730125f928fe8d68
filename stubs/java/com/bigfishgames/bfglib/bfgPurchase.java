/* Stand-in for the BFG SDK store (not the real library): it has no catalogue and nobody owns
 * anything, so every request is answered unpaid, by notification on the main looper. */
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;
import java.util.List;

public class bfgPurchase {
	private static final String TAG = "bfgPurchase";

	public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
	public static final String NOTIFICATION_PURCHASE_ASKUSER = "NOTIFICATION_PURCHASE_ASKUSER";
	public static final String NOTIFICATION_PURCHASE_SUCCEEDED = "NOTIFICATION_PURCHASE_SUCCEEDED";
	public static final String NOTIFICATION_PURCHASE_FAILED = "NOTIFICATION_PURCHASE_FAILED";
	public static final String NOTIFICATION_RESTORE_SUCCEEDED = "NOTIFICATION_RESTORE_SUCCEEDED";
	public static final String NOTIFICATION_RESTORE_FAILED = "NOTIFICATION_RESTORE_FAILED";

	private static bfgPurchase sInstance;
	private boolean mInUse;

	public static synchronized bfgPurchase sharedInstance() {
		if (sInstance == null)
			sInstance = new bfgPurchase();
		return sInstance;
	}

	public void setupService(Activity activity) {
		Log.i(TAG, "setupService: no store to connect to");
	}

	public void startUsingService() {
		mInUse = true;
	}

	public void resumeUsingService() {
		mInUse = true;
	}

	public void stopUsingService() {
		mInUse = false;
	}

	public void cleanupService() {
		mInUse = false;
	}

	/**
	 * Unlike the SDK, no store is asked for product data: only the notification is posted, with a
	 * null object.
	 */
	public boolean acquireProductInformation(List<String> productIds) {
		NSNotificationCenter.defaultCenter().postNotification(NOTIFICATION_PURCHASE_PRODUCTINFORMATION, null);
		return true;
	}

	// No catalogue: no product has information.
	public Hashtable<String, Object> productInformation(String productId) {
		return null;
	}

	/**
	 * Unlike the SDK, which starts the store's purchase flow, this posts
	 * NOTIFICATION_PURCHASE_FAILED at once, with the product id as the notification's object, and
	 * still returns true.
	 */
	public boolean beginPurchase(String productId) {
		NSNotificationCenter.defaultCenter().postNotification(NOTIFICATION_PURCHASE_FAILED, productId);
		return true;
	}

	public void completePurchase(String productId) {
		Log.i(TAG, "completePurchase " + productId + ": nothing pending");
	}

	public boolean isPurchased(String productId) {
		return false;
	}

	public void restorePurchase() {
		NSNotificationCenter.defaultCenter().postNotification(NOTIFICATION_RESTORE_FAILED, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
