/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 0xFB00;
    private static final String ACTION = "com.facebook.standin.LOGIN";
    private static final LoginManager mInstance = new LoginManager();

    public static LoginManager getInstance() {
        return mInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
    }

    /**
     * The permissions are ignored, unlike the Facebook SDK, which requests them; Android throws
     * ActivityNotFoundException if no activity handles this action.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION), REQUEST_CODE);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION), REQUEST_CODE);
    }

    public void logOut() {
        // Nobody is ever logged in.
    }
}
