/*
 * Schedules and cancels one-shot wake-up alarms that broadcast to LocalNotificationAlarm, with
 * each alarm told apart by its integer id. The caller gets the id at once, while scheduling and
 * cancelling are posted to the UI thread, which alone updates the id set. cancelAllNotifications
 * walks that set to cancel every alarm still known. copyExtras carries a notification's type and
 * user data from one intent to another.
 */
package com.belvavik.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class EngineLocalNotifications
{
    private static final String TAG = "EngineLocalNotifications";

    public static final String NOTIFICATION_ACTIVITY_EXTRA_USERDATA = "notificationUserData";
    public static final String NOTIFICATION_USERDATA = "userData";
    public static final String NOTIFICATION_ACTIVITY_EXTRA_TYPE = "notificationType";
    public static final int    NOTIFICATION_TYPE_NULL    = 0;
    public static final int    NOTIFICATION_TYPE_LOCAL   = 1;
    public static final int    NOTIFICATION_TYPE_REMOTE  = 2;
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_MSG   = "message";
    public static final String NOTIFICATION_ID    = "id";
    public static final String NOTIFICATION_SND   = "sound";

    /**
     * Ids of alarms scheduled and not yet cancelled. It is read and changed only inside runnables
     * posted to the UI thread.
     */
    private Set<Integer> mNotificationIDs = new HashSet<Integer>();
    private int mLastNotificationId;

    private EngineJNIActivity mActivity = null;

    public void cancelAllNotifications()
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Intent intent = new Intent(mActivity, LocalNotificationAlarm.class);
                // A bare intent with the same request code matches the scheduled one, because
                // PendingIntent matching ignores extras.
                for (int id : mNotificationIDs)
                {
                    PendingIntent sender = PendingIntent.getBroadcast(mActivity, id, intent, PendingIntent.FLAG_ONE_SHOT);
                    mActivity.getAlarmManager().cancel(sender);
                }

                mNotificationIDs.clear();
            }
        });
    }

    public int createNotification(final String msg, final int startInSeconds, final String snd, final String userData)
    {
        // The id is taken and incremented on the calling thread and returned before the alarm is
        // set. If the seed is N, the calls return N, N+1 and so on.
        final int id = mLastNotificationId++;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Intent intent = new Intent(mActivity, LocalNotificationAlarm.class);
                intent.putExtra(NOTIFICATION_MSG, msg);
                intent.putExtra(NOTIFICATION_ID, id);
                intent.putExtra(NOTIFICATION_SND, snd);
                intent.putExtra(NOTIFICATION_USERDATA, userData);

                PendingIntent sender = PendingIntent.getBroadcast(mActivity, id, intent, PendingIntent.FLAG_ONE_SHOT);
                // Multiplying by a long avoids int overflow: 3,000,000 seconds times 1000 is 3e9,
                // which is above the int maximum.
                long timeMS = System.currentTimeMillis() + startInSeconds * 1000L;
                mActivity.getAlarmManager().set(AlarmManager.RTC_WAKEUP, timeMS, sender);

                mNotificationIDs.add(id);
            }
        });

        return id;
    }

    public void cancelNotification(final int id)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() 
            {
                Intent intent = new Intent(mActivity, LocalNotificationAlarm.class);
                PendingIntent sender = PendingIntent.getBroadcast(mActivity, id, intent, PendingIntent.FLAG_ONE_SHOT);
                mActivity.getAlarmManager().cancel(sender);            

                // The int is boxed, so this removes the matching id value from the set.
                mNotificationIDs.remove(id);
            }
        });
    }

    public static void copyExtras(Intent srcIntent, Intent destIntent)
    {
        // A type of NOTIFICATION_TYPE_NULL means the intent did not come from a notification, so
        // nothing is copied.
        int notificationType = srcIntent.getIntExtra(NOTIFICATION_ACTIVITY_EXTRA_TYPE, NOTIFICATION_TYPE_NULL);
        if (notificationType != NOTIFICATION_TYPE_NULL)
        {
            String userData = srcIntent.getStringExtra(NOTIFICATION_ACTIVITY_EXTRA_USERDATA);
            destIntent.putExtra(NOTIFICATION_ACTIVITY_EXTRA_TYPE, notificationType);
            destIntent.putExtra(NOTIFICATION_ACTIVITY_EXTRA_USERDATA, userData);
        }
    }

    public EngineLocalNotifications(EngineJNIActivity activity)
    {
        mActivity = activity;
        // The id counter is seeded with the current time in seconds.
        mLastNotificationId = (int)(System.currentTimeMillis() / 1000L);
    }
}
