package com.belvavik.purchase.GooglePlayV3;

import org.json.JSONException;
import org.json.JSONObject;

/* A purchase as the store reports it: the signed JSON, its signature and the fields read from it. */
public class Purchase
{
	String mItemType;
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mToken;
	String mDeveloperPayload;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		// null when missing, so callers can skip consuming it
		mToken = o.optString("purchaseToken", null);
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getItemType() { return mItemType; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
}
