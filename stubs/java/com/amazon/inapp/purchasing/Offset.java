/* Stand-in for the Amazon in-app purchasing SDK (not the real library). */
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String mValue;

	public Offset(String value) {
		mValue = value;
	}
}
