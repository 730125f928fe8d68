/* Stand-in for the BFG SDK (not the real library): settings; no settings file is bundled, so
 * every key has its default. */
package com.bigfishgames.bfglib;

public class bfgSettings {
	public static String getString(String key, String defaultValue) {
		return defaultValue;
	}
}
