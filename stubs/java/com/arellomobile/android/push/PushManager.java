/* Stand-in for the Pushwoosh SDK (not the real library): there is no push server; registering
 * makes a local device id and tags are only kept in the SDK's preferences. */
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.arellomobile.android.push.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushManager
{
    private static final String TAG = "Pushwoosh";
    private static PushManager sInstance;

    private Context mContext;
    private String mAppId;
    private String mProjectId;

    public static PushManager getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new PushManager();
        }
        sInstance.mAppId = PreferenceUtils.getApplicationId(context);
        sInstance.mProjectId = PreferenceUtils.getProjectId(context);
        return sInstance;
    }

    public void onStartup(Context context)
    {
        mContext = context;
    }

    public void registerForPushNotifications()
    {
        SharedPreferences prefs = mContext.getSharedPreferences("com.arellomobile.android.push.deviceid", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("deviceid", null);
        if (deviceId == null)
        {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("deviceid", deviceId).apply();
        }
        Log.i(TAG, "Registered " + deviceId + " for app " + mAppId + ", sender " + mProjectId);
        mContext.sendBroadcast(new Intent(mContext.getPackageName()
                + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION").putExtra("REGISTER_EVENT", deviceId));
    }

    /**
     * Tags are only written to local preferences as strings and onSentTagsError is never called,
     * whereas Pushwoosh sends them to its server and can report a failure.
     */
    public static void sendTags(Context context, Map<String, Object> tags, final SendPushTagsCallBack callback)
    {
        callback.taskStarted();
        final Map<String, String> sent = new HashMap<String, String>();
        SharedPreferences.Editor editor = PreferenceUtils.getPrefs(context).edit();
        for (Map.Entry<String, Object> tag : tags.entrySet())
        {
            String value = String.valueOf(tag.getValue());
            sent.put(tag.getKey(), value);
            editor.putString("tag_" + tag.getKey(), value);
        }
        editor.apply();
        new Handler(Looper.getMainLooper()).post(() -> callback.onSentTagsSuccess(sent));
    }
}
