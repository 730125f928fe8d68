/* Stand-in for the APK expansion downloader library (not the real library): turns download service calls into
   messages to the service's messenger. */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	public static final int MSG_FLAGS = 1;
	public static final int MSG_CONTINUE = 2;
	public static final int MSG_PAUSE = 3;
	public static final int MSG_CLIENT = 4;

	public static IDownloaderService CreateProxy(final Messenger service) {
		return new IDownloaderService() {
			// Values travel in arg1 and replyTo rather than in the Bundle the library packs them
			// into; a failed send is only printed.
			private void send(int what, int arg1, Messenger replyTo) {
				Message m = Message.obtain(null, what, arg1, 0);
				m.replyTo = replyTo;
				try {
					service.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void setDownloadFlags(int flags) {
				send(MSG_FLAGS, flags, null);
			}

			@Override
			public void requestContinueDownload() {
				send(MSG_CONTINUE, 0, null);
			}

			@Override
			public void requestPauseDownload() {
				send(MSG_PAUSE, 0, null);
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				send(MSG_CLIENT, 0, clientMessenger);
			}
		};
	}
}
