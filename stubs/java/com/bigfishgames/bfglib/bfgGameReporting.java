/* Stand-in for the BFG SDK (not the real library): game reporting; events are kept here and
 * sent nowhere. */
package com.bigfishgames.bfglib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class bfgGameReporting {
	private static bfgGameReporting sInstance;
	private final ArrayList<List<Object>> mEvents = new ArrayList<List<Object>>();

	public static synchronized bfgGameReporting sharedInstance() {
		if (sInstance == null)
			sInstance = new bfgGameReporting();
		return sInstance;
	}

	private void record(Object... event) {
		mEvents.add(Arrays.asList(event));
		Log.i("bfgGameReporting", mEvents.get(mEvents.size() - 1).toString());
	}

	public void logEvent(String name) {
		record(name);
	}

	public void logEventWithValue(String name, int value) {
		record(name, value);
	}

	public void logLevelResult(int level, boolean won, float time) {
		record(level, won, time);
	}

	public void logScore(double score) {
		record(score);
	}
}
