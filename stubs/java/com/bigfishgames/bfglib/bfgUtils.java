/* Stand-in for the BFG SDK (not the real library): alert and app-identity helpers. */
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.app.AlertDialog;

public class bfgUtils {
	public static void displayAlertWithTitle(Activity activity, String title, String message) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static String getAppIdentifier() {
		return bfgManager.sContext.getPackageName();
	}
}
