/* Stand-in for the BFG SDK (not the real library): the branding screen, which shows nothing. */
package com.bigfishgames.bfglib;

import android.app.Activity;

public class bfgBrandingViewController extends Activity {
	public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";
}
