/* Stand-in for the Pushwoosh SDK's notification builder (not the real library): hands on to
 * the support-v4 NotificationCompat.Builder. */
package com.pushwoosh.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Only the setters used here are offered; the repackaged support class has many more, such as
 * setAutoCancel.
 */
public class NotificationCompat
{
	public static class Builder
	{
		private final android.support.v4.app.NotificationCompat.Builder mBuilder;

		public Builder(Context context)
		{
			mBuilder = new android.support.v4.app.NotificationCompat.Builder(context);
		}

		public Builder setContentIntent(PendingIntent intent)
		{
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setSmallIcon(int icon)
		{
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title)
		{
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text)
		{
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setTicker(CharSequence text)
		{
			mBuilder.setTicker(text);
			return this;
		}

		public Builder setSound(Uri sound, int streamType)
		{
			mBuilder.setSound(sound, streamType);
			return this;
		}

		// support-v4 r7 has no build()
		public Notification build()
		{
			return mBuilder.getNotification();
		}
	}
}
