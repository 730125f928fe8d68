/* Stand-in for the APK expansion downloader library (not the real library): file and state-text helpers. */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {
	/** Text for each download state, indexed by state; 0 is for states out of range. */
	private static final int[] STATE_STRINGS = { R.string.dl_state_unknown, R.string.dl_state_idle,
			R.string.dl_state_fetching_url, R.string.dl_state_connecting, R.string.dl_state_downloading,
			R.string.dl_state_completed, R.string.dl_state_paused_network_unavailable,
			R.string.dl_state_paused_by_request, R.string.dl_state_paused_wifi_disabled_need_cellular_permission,
			R.string.dl_state_paused_need_cellular_permission, R.string.dl_state_paused_wifi_disabled,
			R.string.dl_state_paused_need_wifi, R.string.dl_state_paused_roaming,
			R.string.dl_state_paused_network_setup_failure, R.string.dl_state_paused_sdcard_unavailable,
			R.string.dl_state_failed_unlicensed, R.string.dl_state_failed_fetching_url,
			R.string.dl_state_failed_sdcard_full, R.string.dl_state_failed_canceled, R.string.dl_state_failed };

	/** Holds the application context handed over by the app at start. */
	public static class Environment {
		static Context sContext;

		public static void setContext(Context context) {
			sContext = context;
		}
	}

	public static String getSaveFilePath(Context c) {
		return android.os.Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
	}

	public static String generateSaveFileName(Context c, String fileName) {
		return getSaveFilePath(c) + File.separator + fileName;
	}

	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File f = new File(generateSaveFileName(c, fileName));
		if (f.exists()) {
			if (f.length() == fileSize)
				return true;
			if (deleteFileOnMismatch)
				f.delete();
		}
		return false;
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		return STATE_STRINGS[state > 0 && state < STATE_STRINGS.length ? state : 0];
	}
}
