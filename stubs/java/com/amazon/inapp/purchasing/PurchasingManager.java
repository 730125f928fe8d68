/* Stand-in for the Amazon in-app purchasing SDK (not the real library): a sandbox store with no
 * catalogue where nobody owns anything; requests are answered on the main looper. */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
	private static BasePurchasingObserver sObserver;

	public static void registerObserver(final BasePurchasingObserver observer) {
		sObserver = observer;
		post(new Runnable() {
			@Override
			public void run() {
				observer.onSdkAvailable(true);
			}
		});
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		post(new Runnable() {
			@Override
			public void run() {
				sObserver.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		// Without a catalogue every requested sku is unavailable.
		final Set<String> unavailableSkus = new HashSet<String>(skus);
		post(new Runnable() {
			@Override
			public void run() {
				sObserver.onItemDataResponse(new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
						unavailableSkus, new HashMap<String, Item>()));
			}
		});
		return UUID.randomUUID().toString();
	}

	public static String initiatePurchaseUpdatesRequest(final Offset offset) {
		final String requestId = UUID.randomUUID().toString();
		post(new Runnable() {
			@Override
			public void run() {
				// Nothing is owned: one empty page that ends where it started.
				sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						new HashSet<Receipt>(), new HashSet<String>(), false, offset));
			}
		});
		return requestId;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
