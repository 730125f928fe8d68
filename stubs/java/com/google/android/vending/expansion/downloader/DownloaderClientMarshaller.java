/* Stand-in for the APK expansion downloader library (not the real library): starts the download service and
   carries its state messages to a client on the main thread. */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;

public class DownloaderClientMarshaller {
	private static final String EXTRA_PENDING_INTENT = "EPI";

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
		return new IStub() {
			private boolean mBound;
			// Each message from the service carries the new download state in arg1.
			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					client.onDownloadStateChanged(msg.arg1);
				}
			});
			private final ServiceConnection mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};

			@Override
			public Messenger getMessenger() {
				return mMessenger;
			}

			@Override
			public void connect(Context c) {
				// No auto-create: the connection comes once the service has been started.
				if (!mBound)
					mBound = c.bindService(new Intent(c, downloaderService), mConnection, 0);
			}

			@Override
			public void disconnect(Context c) {
				if (mBound)
					c.unbindService(mConnection);
				mBound = false;
			}
		};
	}

	/**
	 * Starts the service when no download rows exist yet (1) or a row's file is missing or of the wrong
	 * size (2); returns 0 when everything is in place.
	 */
	public static int startDownloadServiceIfRequired(Context c, PendingIntent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		DownloadInfo[] rows = DownloadsDB.getDB(c).getDownloads();
		int result = rows == null ? 1 : 0;
		if (rows != null) {
			for (DownloadInfo di : rows) {
				if (!Helpers.doesFileExist(c, di.mFileName, di.mTotalBytes, false))
					result = 2;
			}
		}
		if (result != 0)
			c.startService(new Intent(c, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
		return result;
	}

	public static int startDownloadServiceIfRequired(Context c, Intent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException {
		return startDownloadServiceIfRequired(c, (PendingIntent) notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT), serviceClass);
	}
}
