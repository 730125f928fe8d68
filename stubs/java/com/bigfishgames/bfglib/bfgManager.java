/* Stand-in for the BFG SDK (not the real library): the session manager. It has no branding,
 * ads or web screens to show, so those calls close at once by notification. */
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class bfgManager {
	private static final String TAG = "bfgManager";

	public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_COLDSTART";
	public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_WARMSTART";
	public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
	public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
	public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";

	private static bfgManager sInstance;
	static Context sContext;

	private boolean mSessionStarted;
	private int mAdsLayout = -1;

	public static void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
		sContext = activity.getApplicationContext();
		if (sInstance == null)
			sInstance = new bfgManager();
	}

	public static bfgManager sharedInstance() {
		return sInstance;
	}

	private static void post(String name) {
		NSNotificationCenter.defaultCenter().postNotification(name, null);
	}

	public void activityCreated(Activity activity) {
		Log.i(TAG, "activityCreated " + activity.getLocalClassName());
	}

	// The first resume of a session is a cold start, later ones warm starts.
	public void resume(Activity activity) {
		post(mSessionStarted ? BFGPROMODASHBOARD_NOTIFICATION_WARMSTART : BFGPROMODASHBOARD_NOTIFICATION_COLDSTART);
		mSessionStarted = true;
	}

	public void pause(Activity activity) {
		Log.i(TAG, "pause");
	}

	public void stop(Activity activity) {
		Log.i(TAG, "stop");
	}

	public void activityFinished(Activity activity) {
		Log.i(TAG, "activityFinished");
	}

	public void notification_application_resigned(NSNotification notification) {
		mSessionStarted = false;
	}

	public void destroy() {
		sInstance = null;
	}

	public void startBranding() {
		post(bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED);
	}

	public void showMoreGames() {
		post(BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED);
		post(BFGPROMODASHBOARD_NOTIFICATION_MAINMENU);
	}

	public void showTerms() {
		Log.i(TAG, "showTerms: no web screen");
	}

	public void showPrivacy() {
		Log.i(TAG, "showPrivacy: no web screen");
	}

	public void showSupport() {
		Log.i(TAG, "showSupport: no web screen");
	}

	// No ad network: only the requested layout is kept.
	public void startAds(int layout) {
		mAdsLayout = layout;
	}

	public void stopAds() {
		mAdsLayout = -1;
	}
}
