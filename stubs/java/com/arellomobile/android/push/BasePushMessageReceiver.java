/* Stand-in for the Pushwoosh SDK (not the real library): hands each received push broadcast to the app. */
package com.arellomobile.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BasePushMessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        onMessageReceive(intent);
    }

    protected abstract void onMessageReceive(Intent intent);
}
