/*
 * Connects native engine code to the Facebook SDK. Native code calls login, logout, dialog and
 * graph with a callback id, and this class posts that work to the UI thread through the parent
 * activity. Each SDK outcome is then posted to the GL thread and passed to a static native method
 * with the stored handle and the same id. The static onActivityCreated initializes the SDK before
 * any instance exists. init then settles the app id, registers the activity-result delegate and
 * creates the shared CallbackManager on the UI thread, so it has to run before login and dialog
 * register their callbacks on that manager. Below the minimum API level, login, dialog and graph
 * report failure to native code at once, and the other methods skip their SDK calls.
 */
package com.belvavik.application;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ShareFeedContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.belvavik.annotation.UsedByNativeCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@UsedByNativeCode
public class EngineJNIFBConnect {
    /**
     * isFacebookSdkAvailable compares Build.VERSION.SDK_INT against this; every SDK call in the
     * class is gated on that check.
     */
    private static final int FACEBOOK_MIN_API_LEVEL = 15;
    private static final String MANAGE_PERMISSION_PREFIX = "manage";
    private static final String PUBLISH_PERMISSION_PREFIX = "publish";
    private final static String TAG = "EngineJNIFBConnect";
    /**
     * Publish permissions that lack the "publish" or "manage" prefix; the set is built once at
     * class load and is read-only.
     */
    private static final Set<String> OTHER_PUBLISH_PERMISSIONS = getOtherPublishPermissions();
    /**
     * Shared by the login, game-request and share callbacks and fed by the activity-result
     * delegate; it is created on the UI thread inside init, so it stays null until that runnable
     * has run or when the API level is too low.
     */
    private CallbackManager mCallbackManager;
    /**
     * Sent to native onDialog with success true; the success form gets query parameters appended,
     * and the cancel form is sent bare.
     */
    private static final String DIALOG_SUCCESS_URI = "fbconnect://success";
    private static final String DIALOG_CANCEL_URI = "fbconnect://cancel";
    /**
     * Result codes passed to native onLogin, so native code has to read 0 as success, 1 as cancel
     * and 2 as error.
     */
    private static int LOGIN_SUCCESS = 0;
    private static int LOGIN_CANCELLED = 1;
    private static int LOGIN_ERROR = 2;
    /**
     * Native pointer set by init, passed back on every native callback and zeroed by done.
     */
    private long mHandle;
    private EngineJNIActivity mParent;
    /**
     * The manifest app id if present, otherwise the id given to init; used for app-activation
     * logging on resume and pause.
     */
    private String mAppId;
    /**
     * Registered with the parent activity by init, so that activity results and resume and pause
     * events reach the SDK.
     */
    private EngineJNIActivity.ActivityResultDelegate mActivityResultDelegate = new EngineJNIActivity.ActivityResultDelegate() {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // The SDK delivers login and dialog outcomes through activity results, so forwarding
            // them here is what makes the callbacks registered on mCallbackManager fire.
            if (isFacebookSdkAvailable()) {
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
            return false;
        }

        @Override
        public void onActivityStart() {
            /* not used */
        }

        @Override
        public void onActivityStop() {
            /* not used */
        }

        @Override
        public void onResume() {
            if (isFacebookSdkAvailable()) {
                // Activation is skipped until the SDK reports that it is initialized, so a resume
                // before then logs nothing.
                if (FacebookSdk.isInitialized()) {
                    AppEventsLogger.activateApp(mParent, mAppId);
                }
            }
        }

        @Override
        public void onPause() {
            if (isFacebookSdkAvailable()) {
                if (FacebookSdk.isInitialized()) {
                    AppEventsLogger.deactivateApp(mParent, mAppId);
                }
            }
        }
    };

    private static boolean isFacebookSdkAvailable() {
        return Build.VERSION.SDK_INT >= FACEBOOK_MIN_API_LEVEL;
    }

    private static Set<String> getOtherPublishPermissions() {
        // Double-brace initialization creates an anonymous HashSet subclass, which is then wrapped
        // so callers cannot modify it.
        Set<String> set = new HashSet<String>() {
            {
                add("ads_management");
                add("create_event");
                add("rsvp_event");
            }
        };

        return Collections.unmodifiableSet(set);
    }

    /**
     * Null counts as a read permission. For example, "publish_actions" and "manage_pages" match by
     * prefix, "rsvp_event" matches through the set, and "email" is a read permission.
     */
    static boolean isPublishPermission(String permission) {
        return permission != null && (permission.startsWith(PUBLISH_PERMISSION_PREFIX) || permission.startsWith(MANAGE_PERMISSION_PREFIX) || OTHER_PUBLISH_PERMISSIONS.contains(permission));
    }

    /**
     * Called with the activity before any instance exists. It initializes the SDK only when the
     * manifest has an app id and the API level is high enough. Each branch ends in callback.run():
     * from the SDK's init callback, after an exception, or directly, so startup goes on without
     * Facebook.
     */
    public static void onActivityCreated(EngineJNIActivity activity, final Runnable callback) {
        String appId = EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(activity, "com.facebook.sdk.ApplicationId");

        if ((appId != null) && isFacebookSdkAvailable()) {
            try {
                FacebookSdk.sdkInitialize(activity.getApplicationContext(), new FacebookSdk.InitializeCallback() {
                    @Override
                    public void onInitialized() {
                        callback.run();
                    }
                });
            } catch (Exception e) {
                // A failed initialization is only printed, and the callback still runs so the
                // caller's startup is not held up.
                e.printStackTrace();
                callback.run();
            }
        } else {
            callback.run();
        }
    }

    public EngineJNIFBConnect(EngineJNIActivity parent) {
        mParent = parent;
    }

    /**
     * Throws if the manifest id differs from the argument, or if neither one is given. For
     * example, manifest "123" with argument "123" passes, manifest null with argument "456" uses
     * "456", and both null throws.
     */
    @UsedByNativeCode
    public void init(long handle, final String appId) throws Exception {
        mHandle = handle;

        Log.i(TAG, "FBConnect init");

        String appIdFromManifest = EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(mParent, "com.facebook.sdk.ApplicationId");
        if ((appIdFromManifest != null) && !appIdFromManifest.equals(appId)) {
            throw new Exception("Facebook App IDs doesn't match (AppID from AndroidManifest.xml : " + appIdFromManifest + ", AppID from constructor or Settings.xml : " + appId + ")");
        }

        mAppId = appIdFromManifest;
        if (mAppId == null) {
            mAppId = appId;
        }

        if (mAppId == null) {
            throw new Exception("No Facebook AppID specified in AndroidManifest.xml, constructor or Settings.xml");
        }

        // From here on, resume and pause drive app-event logging, and activity results are sent to
        // the callback manager.
        mParent.registerActivityResultDelegate(mActivityResultDelegate);

        // The setup is posted, so init returns before mCallbackManager exists and before the SDK
        // is configured.
        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFacebookSdkAvailable()) {
                    FacebookSdk.setApplicationId(appId);

                    mCallbackManager = CallbackManager.Factory.create();

                    FacebookSdk.sdkInitialize(mParent.getApplicationContext());

                    // Activating here covers an activity that is already running, because its
                    // onResume has already passed.
                    if (!mParent.isPaused()) {
                        AppEventsLogger.activateApp(mParent, mAppId);
                    }
                }
            }
        });
    }

    /**
     * After this, mParent is null, so any later call that posts through mParent would throw.
     * isLoggedIn and getAccessToken check for this case, and results that arrive later are
     * dropped.
     */
    @UsedByNativeCode
    public void done() {
        Log.i(TAG, "FBConnect done");

        // The delegate is unregistered through mParent, so this has to come before mParent is
        // cleared.
        mParent.unregisterActivityResultDelegate(mActivityResultDelegate);
        mParent = null;
        mHandle = 0;
    }

    /**
     * Native receiver for the outcome of login: the handle, one of the LOGIN_* codes, and the id
     * given to login.
     */
    private static native void onLogin(long handle, int result, int callbackId);

    /**
     * Drops the result once done has cleared mParent, and otherwise posts it to the GL thread.
     * mHandle is read when the runnable runs, not when it is posted.
     */
    private void onLogin(final int result, final int callbackId) {
        if (mParent == null) {
            return;
        }
        mParent.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onLogin(mHandle, result, callbackId);
            }
        });
    }

    /**
     * All permissions must be of one kind. A mix of publish and read names throws a
     * FacebookException at the first mismatch; for example, ["email", "publish_actions"] throws at
     * the second entry. An empty list logs in with read permissions.
     */
    @UsedByNativeCode
    public void login(final ArrayList<String> permissions, final int callbackId) throws Exception {
        if (!isFacebookSdkAvailable()) {
            // Even without the SDK, the caller gets its answer through the normal onLogin path, as
            // LOGIN_ERROR.
            onLogin(LOGIN_ERROR, callbackId);
            return;
        }

        boolean publish = false;
        boolean read = false;
        for (String permission : permissions) {
            if (isPublishPermission(permission)) {
                if (read) {
                    throw new FacebookException("Facebook : You cannot mix publish and read permissions for login");
                } else {
                    publish = true;
                }
            } else {
                if (publish) {
                    throw new FacebookException("Facebook : You cannot mix publish and read permissions for login");
                } else {
                    read = true;
                }
            }
        }

        // The runnable can only capture an effectively final copy of publish.
        final boolean publishFinal = publish;

        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback is registered again for each login, so the outcome carries the
                // callbackId of this call.
                LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        onLogin(LOGIN_SUCCESS, callbackId);
                    }

                    @Override
                    public void onCancel() {
                        onLogin(LOGIN_CANCELLED, callbackId);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        onLogin(LOGIN_ERROR, callbackId);
                    }
                });

                if (publishFinal) {
                    LoginManager.getInstance().logInWithPublishPermissions(mParent, permissions);
                } else {
                    LoginManager.getInstance().logInWithReadPermissions(mParent, permissions);
                }
            }
        });
    }

    /**
     * Gives native code no callback; the logout happens later on the UI thread.
     */
    @UsedByNativeCode
    public void logout() throws Exception {
        if (isFacebookSdkAvailable()) {
            mParent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoginManager.getInstance().logOut();
                }
            });
        }
    }

    /**
     * Counts as logged in only when there is a current AccessToken with a non-null token string.
     * It runs on the calling thread without posting.
     */
    @UsedByNativeCode
    public boolean isLoggedIn() {
        boolean isLoggedIn = false;

        if (isFacebookSdkAvailable() && (mParent != null) && FacebookSdk.isInitialized()) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if ((accessToken != null) && (accessToken.getToken() != null)) {
                isLoggedIn = true;
            }
        }

        return isLoggedIn;
    }

    @UsedByNativeCode
    public String getAccessToken() {
        String token = null;
        if (isFacebookSdkAvailable() && (mParent != null) && FacebookSdk.isInitialized()) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                token = accessToken.getToken();
            }
        }

        return token;
    }

    /**
     * Native receiver for graph results: success flag, raw response body (null when the SDK is
     * unavailable) and the caller's id.
     */
    private static native void onGraph(long handle, boolean success, String response, int callbackId);

    /**
     * Follows the same pattern as onLogin: ignored after done, otherwise posted to the GL thread.
     */
    private void onGraph(final boolean success, final String response, final int callbackId) {
        if (mParent == null) {
            return;
        }
        mParent.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onGraph(mHandle, success, response, callbackId);
            }
        });
    }

    private static native void onDialog(long handle, boolean success, String url, int callbackId);

    /**
     * Follows the same pattern as onLogin; url is one of the fbconnect URIs, or null on error.
     */
    private void onDialog(final boolean success, final String url, final int callbackId) {
        if (mParent == null) {
            return;
        }
        mParent.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                onDialog(mHandle, success, url, callbackId);
            }
        });
    }

    /**
     * A missing key yields null, and the content builders receive it as is.
     */
    private String getStringOrNull(HashMap<String, String> params, String id) {
        return params.containsKey(id) ? params.get(id) : null;
    }

    /**
     * Handles only "apprequests" (game request dialog) and "feed" (share dialog); any other action
     * throws before anything is posted. The content is built on the calling thread and shown on
     * the UI thread. The result reaches native code as a URI through onDialog.
     */
    @UsedByNativeCode
    public void dialog(final int callbackId, final String action, final HashMap<String, String> params) throws Exception {
        if (!isFacebookSdkAvailable()) {
            onDialog(false, null, callbackId);
            return;
        }

        if (action.equals("apprequests")) {
            String actionTypeStr = getStringOrNull(params, "action_type");
            GameRequestContent.ActionType actionType = null;

            // A missing or unrecognised action_type leaves the type null.
            if ("askfor".equals(actionTypeStr)) {
                actionType = GameRequestContent.ActionType.ASKFOR;
            } else if ("send".equals(actionTypeStr)) {
                actionType = GameRequestContent.ActionType.SEND;
            } else if ("turn".equals(actionTypeStr)) {
                actionType = GameRequestContent.ActionType.TURN;
            }

            final GameRequestContent newGameRequestContent = new GameRequestContent.Builder()
                    .setMessage(getStringOrNull(params, "message"))
                    .setTo(getStringOrNull(params, "to"))
                    .setTitle(getStringOrNull(params, "title"))
                    .setData(getStringOrNull(params, "data"))
                    .setActionType(actionType)
                    .setObjectId(getStringOrNull(params, "object_id"))
                    .build();

            mParent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GameRequestDialog gameRequestDialog = new GameRequestDialog(mParent);
                    gameRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                        @Override
                        public void onSuccess(GameRequestDialog.Result result) {
                            // A success without a request id is reported to native code as a
                            // cancel, still with success true.
                            if (result.getRequestId() == null) {
                                onDialog(true, DIALOG_CANCEL_URI, callbackId);
                            } else {
                                String url = DIALOG_SUCCESS_URI + "?request=" + result.getRequestId();

                                for (int i = 0; i < result.getRequestRecipients().size(); i++) {
                                    url += "&to[" + i + "]=" + result.getRequestRecipients().get(i);
                                }

                                onDialog(true, url, callbackId);
                            }
                        }

                        @Override
                        public void onCancel() {
                            // A cancel sends success true with the cancel URI. That keeps it apart
                            // from an error, which sends false and a null url.
                            onDialog(true, DIALOG_CANCEL_URI, callbackId);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.d(TAG, String.format("Error: %s", error.toString()));
                            onDialog(false, null, callbackId);
                        }
                    });

                    gameRequestDialog.show(newGameRequestContent);
                }
            });
        } else if (action.equals("feed")) {
            // Maps the caption, name, description, link and picture keys onto the feed content;
            // other keys in params are ignored.
            final ShareFeedContent newShareContent = new ShareFeedContent.Builder()
                    .setLinkCaption(getStringOrNull(params, "caption"))
                    .setLinkName(getStringOrNull(params, "name"))
                    .setLinkDescription(getStringOrNull(params, "description"))
                    .setLink(getStringOrNull(params, "link"))
                    .setPicture(getStringOrNull(params, "picture"))
                    .build();

            mParent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareDialog shareDialog = new ShareDialog(mParent);
                    shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            // As with game requests, a success with no post id is reported as a
                            // cancel.
                            if (result.getPostId() == null) {
                                onDialog(true, DIALOG_CANCEL_URI, callbackId);
                            } else {
                                String url = DIALOG_SUCCESS_URI + "?post_id=" + result.getPostId();
                                onDialog(true, url, callbackId);
                            }
                        }

                        @Override
                        public void onCancel() {
                            onDialog(true, DIALOG_CANCEL_URI, callbackId);
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Log.d(TAG, String.format("Error: %s", error.toString()));
                            onDialog(false, null, callbackId);
                        }
                    });

                    shareDialog.show(newShareContent);
                }
            });
        } else {
            throw new Exception("Unknown dialog type : '" + action + "'");
        }
    }

    /**
     * Copies params into a Bundle on the calling thread, then builds the request on the UI thread
     * with the current access token and runs it asynchronously. Method strings other than exactly
     * "POST" or "DELETE", including "post", fall back to GET.
     */
    @UsedByNativeCode
    public void graph(final int callbackId, final String endPoint, HashMap<String, String> params, final String method) throws Exception {
        if (!isFacebookSdkAvailable()) {
            onGraph(false, null, callbackId);
            return;
        }

        final Bundle bundleParams = new Bundle();
        for (String key : params.keySet()) {
            bundleParams.putString(key, params.get(key));
        }

        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();

                final GraphRequest.Callback callback = new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // Success means the response carries no error; the raw body is passed
                        // through in both cases.
                        onGraph((response.getError() == null), response.getRawResponse(), callbackId);
                    }
                };

                HttpMethod httpMethod = HttpMethod.GET;
                if (method.equals("POST")) {
                    httpMethod = HttpMethod.POST;
                } else if (method.equals("DELETE")) {
                    httpMethod = HttpMethod.DELETE;
                }

                GraphRequest request = new GraphRequest(accessToken, endPoint, bundleParams, httpMethod, callback);

                request.executeAsync();
            }
        });
    }
}
