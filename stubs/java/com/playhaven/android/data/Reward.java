/* Stand-in for the PlayHaven SDK (not the real library): a placement reward; none is ever
 * granted here. */
package com.playhaven.android.data;

public class Reward {
	private String mTag;

	public String getTag() {
		return mTag;
	}
}
