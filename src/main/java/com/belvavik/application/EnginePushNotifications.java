/*
 * Gets a push token through Play Services and hands it to the engine. The constructor registers a
 * local receiver for REGISTRATION_COMPLETE, and done must be called to unregister it. register
 * checks Play Services first and then starts the registration service. When the completion
 * broadcast arrives, the token is read from default shared preferences and passed to the engine on
 * the GL thread. If Play Services are unavailable, the engine gets null at once instead.
 */
package com.belvavik.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class EnginePushNotifications
{
    public static final String GCM_PUSH_TOKEN = "ENGINE_GCM_PUSH_TOKEN";
    public static final String REGISTRATION_COMPLETE = "ENGINE_GCM_REGISTRATION_COMPLETE";
    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 18328;

    private final String TAG = "EnginePushNotifications";
    private EngineJNIActivity mActivity = null;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    public EnginePushNotifications(EngineJNIActivity activity)
    {
        mActivity = activity;

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // This is null if no token was stored under GCM_PUSH_TOKEN.
                final String token =
                    PreferenceManager.getDefaultSharedPreferences(context).getString(EnginePushNotifications.GCM_PUSH_TOKEN, null);

                // The engine callback runs on the GL thread, not on the receiver's thread.
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.mJNIRun.onPushNotificationDeviceTokenReceived(token);
                    }
                });
            }
        };

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(
                mRegistrationBroadcastReceiver, new IntentFilter(REGISTRATION_COMPLETE));
    }

    public void done()
    {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    public void register()
    {
        if (checkPlayServices())
        {
            Intent intent = new Intent(mActivity, EngineGcmRegistrationIntentService.class);
            mActivity.startService(intent);
        }
        else
        {
            Log.i(TAG, "No valid Google Play Services APK found.");
            // Unlike the broadcast path, this call runs directly on the caller's thread.
            mActivity.mJNIRun.onPushNotificationDeviceTokenReceived(null);
        }
    }

    private boolean checkPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(resultCode))
            {
                // The dialog is shown, but false is still returned, so a null token is reported
                // even if the user later resolves the error.
                apiAvailability.getErrorDialog(mActivity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.i(TAG, "This device is not supported.");
            }

            return false;
        }

        return true;
    }
}
