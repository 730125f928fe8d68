/*
 * Turns an alarm broadcast, or a caller-supplied extras bundle, into a system notification. The
 * extras supply message, title, sound, id and userData. EngineJNIActivity.onNotificationReceived
 * decides from the type and userData whether anything is shown. Tapping the notification
 * broadcasts the user data and type to EngineNotificationReceiver, and the notification then
 * removes itself.
 */
package com.belvavik.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;

import com.pushwoosh.support.v4.app.NotificationCompat;

public class LocalNotificationAlarm extends BroadcastReceiver
{
	/**
	 * An empty or missing title falls back to the application label. The notification id is also
	 * the PendingIntent request code, so each id has its own one-shot intent, which carries the
	 * latest notification's extras.
	 */
	static private void showNotification(Context context, String message, String soundUri, String title, int notificationID, String userData, int notificationType)
	{
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		
		if (title == null || title.isEmpty())
		{
			title = context.getString(applicationInfo.labelRes);
		}
		
		int icon = applicationInfo.icon;

		Intent mainIntent = new Intent(context, EngineNotificationReceiver.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);	
		
		mainIntent.putExtra("notificationUserData", userData);
		mainIntent.putExtra("notificationType", notificationType);
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationID, mainIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setSmallIcon(icon);
		if ( title != null && ! title.isEmpty() ){
			notificationBuilder.setContentTitle(title);
		}
		if (message != null && !message.isEmpty())
		{
			notificationBuilder.setContentText(message);
			notificationBuilder.setTicker(message);
		}

		// A custom sound is set only when a non-empty URI is given. Otherwise the default sound
		// flag is added after building.
		if ( soundUri != null && ! soundUri.isEmpty() ){
			notificationBuilder.setSound(Uri.parse(soundUri), Notification.STREAM_DEFAULT);
		}
		Notification notification = notificationBuilder.build();
		if ( soundUri == null || soundUri.isEmpty() ){
			notification.defaults |= Notification.DEFAULT_SOUND;  //default -  system sound
		}

		// Lights and vibration always use the system defaults, and auto-cancel dismisses the
		// notification after a tap.
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notifyMgr != null)
		{
			// A failure to post is only printed, not passed back to the caller.
			try
			{
				notifyMgr.notify(notificationID, notification);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	static public void showNotification(Context context, Bundle extras, int notificationType)
	{
		// Null extras stop here, before the engine callback is consulted.
		if (extras == null)
			return;
		
		String message = extras.getString("message");
		String title = extras.getString("title");
		String soundUri = extras.getString("sound");
		// Bundle.getInt returns 0 when id is missing, so all such notifications share id 0 and
		// each one replaces the previous.
		int notificationID = extras.getInt("id");
		String userData = extras.getString("userData");

		if(EngineJNIActivity.onNotificationReceived(notificationType, userData))
			LocalNotificationAlarm.showNotification(context, message, soundUri, title, notificationID, userData, notificationType);
	}
		
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// getExtras can return null for an intent without extras, and the Bundle overload handles
		// that case.
		Bundle extras = intent.getExtras();

		LocalNotificationAlarm.showNotification(context, extras, EngineLocalNotifications.NOTIFICATION_TYPE_LOCAL);
	}
}
