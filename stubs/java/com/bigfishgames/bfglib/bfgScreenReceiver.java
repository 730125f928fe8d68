/* Stand-in for the BFG SDK (not the real library): follows screen on/off broadcasts. */
package com.bigfishgames.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class bfgScreenReceiver extends BroadcastReceiver {
	private boolean mScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		mScreenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
	}
}
