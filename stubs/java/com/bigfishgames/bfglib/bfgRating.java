/* Stand-in for the BFG SDK (not the real library): app rating, with no store to rate in. */
package com.bigfishgames.bfglib;

import android.util.Log;

public class bfgRating {
	public static void reset() {
		Log.i("bfgRating", "reset");
	}

	public static void mainMenuRateApp() {
		Log.i("bfgRating", "mainMenuRateApp: no store to rate in");
	}
}
