/*
 * Parses one store listing from JSON into its product id, price, title and description. optString
 * turns a missing key into an empty string, so only malformed JSON makes the constructor throw.
 */
package com.belvavik.purchase.GooglePlayV3;

import org.json.JSONException;
import org.json.JSONObject;

/* Store listing of one SKU, read from the store's JSON. */
public class SkuDetails
{
	String mSku;
	String mPrice;
	String mTitle;
	String mDescription;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getPrice() { return mPrice; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
}
