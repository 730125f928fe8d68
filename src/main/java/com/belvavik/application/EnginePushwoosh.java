/*
 * Sets up a push library from manifest metadata and keeps two receivers registered while the
 * activity runs. The constructor registers the receivers, writes the app id, sender id and
 * optional base URL, then starts the push manager. onResume registers the receivers and onPause
 * unregisters them. Incoming messages go to doOnMessageReceive, and registration broadcasts and
 * new intents go to checkMessage, which clears an event extra from the activity's intent. sendTags
 * sends a tag map and only logs the outcome.
 */
package com.belvavik.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.SendPushTagsCallBack;
import com.arellomobile.android.push.utils.PreferenceUtils;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;

import java.util.Map;

public class EnginePushwoosh
{
    private EngineJNIActivity mActivity = null;

    /**
     * Set to true and never changed here. It decides whether the message receiver is registered.
     */
    private boolean broadcastPush = true;
    private static final String TAG = "EnginePushwoosh";

    /**
     * Reads the JSON payload from the message extras and passes it to doOnMessageReceive.
     */
    private BroadcastReceiver mReceiver = new BasePushMessageReceiver()
    {
        @Override
        protected void onMessageReceive(Intent intent)
        {
            String jsonString = intent.getExtras().getString("pw_data_json_string");
            doOnMessageReceive(jsonString);
        }
    };

    /**
     * Registration broadcasts are routed to checkMessage.
     */
    BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver()
    {
        @Override
        public void onRegisterActionReceive(Context context, Intent intent)
        {
            checkMessage(intent);
        }
    };

    /**
     * Throws when the metadata lookups throw. PW_APPID and PW_PROJECT_ID are read with
     * getApplicationMetaDataString, and PW_BASE_URL may be absent.
     */
    public EnginePushwoosh(EngineJNIActivity activity) throws Exception
    {
        mActivity = activity;

        registerReceivers();

        String applicationID = EngineUtils.getApplicationMetaDataString(mActivity, "PW_APPID");
        String senderID = EngineUtils.getApplicationMetaDataString(mActivity, "PW_PROJECT_ID");
        String baseURL = EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(mActivity, "PW_BASE_URL");

        // senderID must be non-empty, or charAt(0) throws. A leading 'A' is dropped, so "A123"
        // becomes "123".
        if(senderID.charAt(0) == 'A')
        {
            senderID = senderID.substring(1, senderID.length());
        }

        PreferenceUtils.setApplicationId(mActivity, applicationID);
        PreferenceUtils.setProjectId(mActivity,senderID);

        if (baseURL != null)
        {
            PreferenceUtils.setBaseUrl(mActivity, baseURL);
        }

        // Startup failures are only logged, and the constructor still returns normally.
        try
        {
            PushManager pushwooshManager = PushManager.getInstance(mActivity);
            pushwooshManager.onStartup(mActivity);
            pushwooshManager.registerForPushNotifications();
        }
        catch (Exception e)
        {
            Log.e("Pushwoosh", String.valueOf(e.getLocalizedMessage()));
            e.printStackTrace();
        }
    }

    public void sendTags(Map<String, Object> tags)
    {
        Log.i(TAG, "Sending tags");
        SendPushTagsCallBack callback = new SendPushTagsCallBack()
        {
            @Override
            public void taskStarted() { }

            @Override
            public void onSentTagsSuccess(Map<String, String> map)
            {
                Log.i(TAG, "Tags sent successfully");
            }

            @Override
            public void onSentTagsError(Exception e)
            {
                Log.i(TAG, "onSentTagsError : "+e.getMessage());
            }
        };
        // The callback only logs success or failure.
        PushManager.sendTags(mActivity, tags, callback);
    }

    public void onNewIntent(Intent intent)
    {
        checkMessage(intent);
    }

    public void onResume()
    {
        registerReceivers();
    }

    public void onPause()
    {
        unregisterReceivers();
    }

    private void checkMessage(Intent intent)
    {
        // A null intent is ignored. For any other intent the event extras are not acted on; only
        // the activity's own intent is reset.
        if (null != intent)
        {
            // the push events are not handled; only the extras of the main intent are cleared
            if (intent.hasExtra("PUSH_RECEIVE_EVENT"))
            {
            }
            else if (intent.hasExtra("REGISTER_EVENT"))
            {
            }
            else if (intent.hasExtra("UNREGISTER_EVENT"))
            {
            }
            else if (intent.hasExtra("REGISTER_ERROR_EVENT"))
            {
            }
            else if (intent.hasExtra("UNREGISTER_ERROR_EVENT"))
            {
            }

            resetIntentValues();
        }
    }

    private void doOnMessageReceive(String message)
    {
    }

    private void registerReceivers()
    {
        IntentFilter intentFilter = new IntentFilter(mActivity.getPackageName()
                + ".action.PUSH_MESSAGE_RECEIVE");

        if (broadcastPush)
        {
            // Only senders holding the package's C2D_MESSAGE permission can deliver to this
            // receiver.
            mActivity.registerReceiver(mReceiver, intentFilter, mActivity.getPackageName()
                    + ".permission.C2D_MESSAGE", null);
        }

        mActivity.registerReceiver(mBroadcastReceiver, new IntentFilter(mActivity.getPackageName()
                    + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
    }

    private void unregisterReceivers()
    {
        // Unregistering a receiver that is not registered throws, and the exception is swallowed
        // so onPause does not fail.
        try
        {
            mActivity.unregisterReceiver(mReceiver);
        }
        catch (Exception e)
        {
            // pass through
        }

        try
        {
            mActivity.unregisterReceiver(mBroadcastReceiver);
        }
        catch (Exception e)
        {
            // pass through
        }
    }

    private void resetIntentValues()
    {

        // The activity's current intent is changed, not the intent given to checkMessage. Only the
        // first extra found in this order is removed, so an intent with both PUSH_RECEIVE_EVENT
        // and REGISTER_EVENT loses only PUSH_RECEIVE_EVENT.
        Intent mainAppIntent = mActivity.getIntent();

        if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT"))
        {
            mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
        }
        else if (mainAppIntent.hasExtra("REGISTER_EVENT"))
        {
            mainAppIntent.removeExtra("REGISTER_EVENT");
        }
        else if (mainAppIntent.hasExtra("UNREGISTER_EVENT"))
        {
            mainAppIntent.removeExtra("UNREGISTER_EVENT");
        }
        else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT"))
        {
            mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
        }
        else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT"))
        {
            mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
        }

        mActivity.setIntent(mainAppIntent);
    }
}
