/* Stand-in for the APK expansion downloader library (not the real library): the download service. It asks its
   expansion policy for the file URLs; none are handed out, so it ends in STATE_FAILED_FETCHING_URL. */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IExpansionPolicy;

/**
 * Unlike the library's service, this one never downloads a file, checks files already on storage
 * or reports progress; it only moves through the URL request states.
 */
public abstract class DownloaderService extends Service {
	private static final int MSG_START = 5;
	private static final int MSG_REFUSED = 6;

	private HandlerThread mThread;
	private Handler mHandler;
	private Messenger mMessenger;
	// The fields below are touched on the worker thread only.
	private Messenger mClient;
	private int mState = IDownloaderClient.STATE_IDLE;
	private int mFlags;
	private int mStartId;

	/**
	 * Nothing here calls this; in the library it names the receiver that an alarm wakes to retry a
	 * paused download.
	 */
	public abstract String getAlarmReceiverClassName();

	public abstract IExpansionPolicy getExpansionPolicy(Context context);

	@Override
	public void onCreate() {
		super.onCreate();
		mThread = new HandlerThread("DownloaderService");
		mThread.start();
		mHandler = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DownloaderServiceMarshaller.MSG_FLAGS:
					mFlags = msg.arg1;
					break;
				case DownloaderServiceMarshaller.MSG_CONTINUE:
					if (mState >= IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE
							&& mState <= IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE)
						fetchUrls();
					break;
				case DownloaderServiceMarshaller.MSG_PAUSE:
					if (isRunning())
						setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
					break;
				case DownloaderServiceMarshaller.MSG_CLIENT:
					// A null client (from onUnbind) drops the old one; a new one gets the current state.
					mClient = msg.replyTo;
					setState(mState);
					break;
				case MSG_START:
					mStartId = msg.arg1;
					if (!isRunning())
						fetchUrls();
					break;
				case MSG_REFUSED:
					// Ignored when paused meanwhile.
					if (mState == IDownloaderClient.STATE_FETCHING_URL) {
						setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
						stopSelf(mStartId);
					}
					break;
				}
			}
		};
		mMessenger = new Messenger(mHandler);
	}

	private boolean isRunning() {
		return mState >= IDownloaderClient.STATE_FETCHING_URL && mState <= IDownloaderClient.STATE_DOWNLOADING;
	}

	private void fetchUrls() {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		getExpansionPolicy(this).checkAccess(new IExpansionPolicy.Callback() {
			@Override
			public void dontAllow() {
				mHandler.sendEmptyMessage(MSG_REFUSED);
			}
		});
	}

	private void setState(int state) {
		mState = state;
		if (mClient != null) {
			try {
				mClient.send(Message.obtain(null, 0, state, 0));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler.obtainMessage(MSG_START, startId, 0).sendToTarget();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mHandler.sendEmptyMessage(DownloaderServiceMarshaller.MSG_CLIENT);
		return false;
	}

	@Override
	public void onDestroy() {
		mThread.quit();
		super.onDestroy();
	}
}
