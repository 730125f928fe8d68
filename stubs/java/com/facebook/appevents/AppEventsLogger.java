/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    private static boolean mActive;

    public static void activateApp(Context context, String applicationId) {
        mActive = true;
    }

    public static void deactivateApp(Context context, String applicationId) {
        mActive = false;
    }
}
