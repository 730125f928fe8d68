/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    private final String mGraphPath;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mGraphPath = graphPath;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    /** Without an access token the Graph API cannot be reached: always answers with an error. */
    public void executeAsync() {
        final String message = "No access token for " + mHttpMethod + " " + mGraphPath;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(new GraphResponse(new FacebookException(message), "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}"));
            }
        });
    }
}
