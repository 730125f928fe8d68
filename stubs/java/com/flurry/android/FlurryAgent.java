/* Stand-in for the Flurry Analytics SDK (not the real library): keeps the session and the logged
 * events in memory; nothing is sent. */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static String sApiKey;
    private static boolean sSessionActive;
    private static final List<Object[]> sEvents = new ArrayList<Object[]>();

    public static synchronized void onStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        sSessionActive = true;
    }

    public static synchronized void onEndSession(Context context) {
        sSessionActive = false;
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters) {
        sEvents.add(new Object[] { eventName, parameters });
    }
}
