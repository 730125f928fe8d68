/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ShareFeedContent;

public class ShareDialog {
    private static final int REQUEST_CODE = 0xFB02;
    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
    }

    /**
     * The content is ignored in this stub, unlike the Facebook SDK, whose dialog shares it.
     */
    public void show(ShareFeedContent content) {
        mActivity.startActivityForResult(new Intent("com.facebook.standin.SHARE"), REQUEST_CODE);
    }
}
