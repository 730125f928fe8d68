package com.belvavik.application;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Fetches the GCM token on a worker thread, stores it under EnginePushNotifications.GCM_PUSH_TOKEN
 * and announces REGISTRATION_COMPLETE locally, also on failure so the engine hears back.
 */
public class EngineGcmRegistrationIntentService extends IntentService
{
    private static final String TAG = "EngineGcmRegistrationIntentService";

    public EngineGcmRegistrationIntentService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // PW_PROJECT_ID holds the GCM sender id behind a leading 'A'.
        String senderId = EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(this, "PW_PROJECT_ID").substring(1);
        try
        {
            String token = InstanceID.getInstance(this).getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(EnginePushNotifications.GCM_PUSH_TOKEN, token).commit();
        }
        catch (IOException e)
        {
            Log.e(TAG, "GCM token request failed", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(EnginePushNotifications.REGISTRATION_COMPLETE));
    }
}
