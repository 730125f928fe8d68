/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class FacebookSdk {
    private static boolean mInitialized;
    private static String mApplicationId;

    public interface InitializeCallback {
        void onInitialized();
    }

    /**
     * The context is ignored here, whereas the Facebook SDK reads the application id from the
     * app's manifest through it.
     */
    public static void sdkInitialize(Context context) {
        mInitialized = true;
    }

    public static void sdkInitialize(Context context, final InitializeCallback callback) {
        mInitialized = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitialized();
            }
        });
    }

    public static boolean isInitialized() {
        return mInitialized;
    }

    public static void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }
}
