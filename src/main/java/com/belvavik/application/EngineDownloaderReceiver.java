/*
 * Broadcast receiver that, on any delivered intent, asks the expansion downloader library to start
 * EngineDownloaderService if expansion files still need downloading; a NameNotFoundException only
 * prints a stack trace.
 */
package com.belvavik.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Starts the expansion file download service when it is required.
 */
public class EngineDownloaderReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
					intent, EngineDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
