/*
 * The query thread fills the package-private maps; callers then read them through the getters.
 */
package com.belvavik.purchase.GooglePlayV3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* Owned purchases and SKU details, keyed by SKU, as read from the store. */
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * This returns a copy, so changing it leaves the map untouched.
	 */
	public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	/**
	 * This returns the map's live key view, not a copy.
	 */
	public Set<String> getSkuDetailsSet() { return mSkuMap.keySet(); }
}
