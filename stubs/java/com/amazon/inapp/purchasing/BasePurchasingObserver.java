/* Stand-in for the Amazon in-app purchasing SDK (not the real library). */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(final Context context) {
	}

	public abstract void onSdkAvailable(boolean isSandboxMode);

	public abstract void onPurchaseResponse(PurchaseResponse purchaseResponse);

	public abstract void onItemDataResponse(ItemDataResponse itemDataResponse);

	public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
