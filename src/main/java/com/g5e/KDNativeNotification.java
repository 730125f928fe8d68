package com.g5e;

import android.content.Context;

/**
 * Keeps the application context through which native code posts its notifications.
 */
public class KDNativeNotification {

    private static Context m_Context;

    public static void init(Context _context) {
        m_Context = _context.getApplicationContext();
    }
}
