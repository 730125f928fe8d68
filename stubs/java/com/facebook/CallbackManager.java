/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private final Map<Integer, FacebookCallback<?>> mCallbacks = new HashMap<Integer, FacebookCallback<?>>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Used by the stand-in's login manager and dialogs. */
    public void registerCallback(int requestCode, FacebookCallback<?> callback) {
        mCallbacks.put(requestCode, callback);
    }

    // Cancel -> onCancel, anything else -> onError: the stand-in never logs in or shares.
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<?> callback = mCallbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Facebook is not available (result code " + resultCode + ")"));
        }
        return true;
    }
}
