/* Stand-in for the Play Store's billing service (not the real store): no catalogue and nobody owns
   anything, so nothing can be bought, listed, owned or consumed. */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class StoreBillingService extends IInAppBillingService.Stub
{
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return 0;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle b = new Bundle();
		// item unavailable
		b.putInt("RESPONSE_CODE", 4);
		return b;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		// item not owned
		return 8;
	}
}
