/* Stand-in for the APK expansion downloader library (not the real library): one row of the downloads table. */
package com.google.android.vending.expansion.downloader.impl;

public class DownloadInfo {
	public String mFileName;
	public long mTotalBytes; // -1 while unknown
	public long mCurrentBytes;
	public int mStatus;
	public boolean mGotData;
}
