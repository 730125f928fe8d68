/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog {
    private static final int REQUEST_CODE = 0xFB01;
    private final Activity mActivity;

    public static class Result {
        private String mRequestId;
        private List<String> mRequestRecipients;

        public String getRequestId() {
            return mRequestId;
        }

        public List<String> getRequestRecipients() {
            return mRequestRecipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
    }

    /**
     * The content is ignored in this stub, unlike the Facebook SDK, whose dialog shows the request
     * it describes.
     */
    public void show(GameRequestContent content) {
        mActivity.startActivityForResult(new Intent("com.facebook.standin.GAME_REQUEST"), REQUEST_CODE);
    }
}
