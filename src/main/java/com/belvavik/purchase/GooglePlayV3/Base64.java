package com.belvavik.purchase.GooglePlayV3;

/* Base64 without line wraps, handed on to android.util.Base64. */
public class Base64
{
	public static String encode(byte[] source)
	{
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s)
	{
		return android.util.Base64.decode(s, android.util.Base64.NO_WRAP);
	}
}
