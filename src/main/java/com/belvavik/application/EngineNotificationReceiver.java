/*
 * Reports a tapped notification's type and user data to the activity's static handler, then
 * launches EngineGPUDetectActivity carrying the same extras.
 */
package com.belvavik.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EngineNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
        int notificationType = intent.getIntExtra(EngineLocalNotifications.NOTIFICATION_ACTIVITY_EXTRA_TYPE, EngineLocalNotifications.NOTIFICATION_TYPE_NULL);
        String userData = intent.getStringExtra(EngineLocalNotifications.NOTIFICATION_ACTIVITY_EXTRA_USERDATA);
        EngineJNIActivity.onNotificationClicked(notificationType, userData);

        Intent launchIntent = new Intent(context, EngineGPUDetectActivity.class);
        // These flags bring an existing instance to the top of a task instead of stacking a new
        // copy; NEW_TASK is needed to start an activity from a receiver context.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        EngineLocalNotifications.copyExtras(intent, launchIntent);
        context.startActivity(launchIntent);
	}
 }
