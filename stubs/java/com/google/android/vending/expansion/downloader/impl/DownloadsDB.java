/* Stand-in for the APK expansion downloader library (not the real library): the downloads table, in SQLite. */
package com.google.android.vending.expansion.downloader.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DownloadsDB {
	private static final String QUERY = "SELECT FN, TOTALBYTES, CURRENTBYTES, STATUS, GOTDATA FROM downloads";
	private static DownloadsDB sInstance;
	private final SQLiteDatabase mDb;

	private DownloadsDB(Context c) {
		mDb = c.openOrCreateDatabase("DownloadsDB", Context.MODE_PRIVATE, null);
		// There is only this single five-column table; the library's database also keeps more
		// per-file columns and a separate metadata table for flags and overall status.
		mDb.execSQL("CREATE TABLE IF NOT EXISTS downloads (FN TEXT PRIMARY KEY, TOTALBYTES INTEGER,"
				+ " CURRENTBYTES INTEGER, STATUS INTEGER, GOTDATA INTEGER)");
	}

	public static synchronized DownloadsDB getDB(Context c) {
		if (sInstance == null)
			sInstance = new DownloadsDB(c.getApplicationContext());
		return sInstance;
	}

	/** Returns null when there are no rows. */
	public DownloadInfo[] getDownloads() {
		return query(QUERY, null);
	}

	public DownloadInfo getDownloadInfoByFileName(String fileName) {
		DownloadInfo[] r = query(QUERY + " WHERE FN = ?", new String[] { fileName });
		return r == null ? null : r[0];
	}

	/** Inserts the row or replaces the one with the same file name. */
	public void updateDownload(DownloadInfo di) {
		ContentValues cv = new ContentValues();
		cv.put("FN", di.mFileName);
		cv.put("TOTALBYTES", di.mTotalBytes);
		cv.put("CURRENTBYTES", di.mCurrentBytes);
		cv.put("STATUS", di.mStatus);
		cv.put("GOTDATA", di.mGotData ? 1 : 0);
		mDb.insertWithOnConflict("downloads", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private DownloadInfo[] query(String sql, String[] args) {
		Cursor cur = mDb.rawQuery(sql, args);
		try {
			if (cur.getCount() == 0)
				return null;
			DownloadInfo[] r = new DownloadInfo[cur.getCount()];
			for (int i = 0; cur.moveToNext(); i++) {
				DownloadInfo di = r[i] = new DownloadInfo();
				di.mFileName = cur.getString(0);
				di.mTotalBytes = cur.getLong(1);
				di.mCurrentBytes = cur.getLong(2);
				di.mStatus = cur.getInt(3);
				di.mGotData = cur.getInt(4) != 0;
			}
			return r;
		} finally {
			cur.close();
		}
	}
}
