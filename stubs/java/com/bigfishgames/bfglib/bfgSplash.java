/* Stand-in for the BFG SDK (not the real library): the newsletter splash; nothing is sent. */
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.util.Log;

public class bfgSplash {
	private static boolean sNewsletterSent;

	public static void setNewsletterSent(boolean sent) {
		sNewsletterSent = sent;
	}

	public static boolean getNewsletterSent() {
		return sNewsletterSent;
	}

	public static void displayNewsletter(Activity activity) {
		Log.i("bfgSplash", "displayNewsletter: no newsletter service");
	}
}
