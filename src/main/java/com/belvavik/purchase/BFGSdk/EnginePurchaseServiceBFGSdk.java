/*
 * Bridges the engine's purchase interface to EngineBFGSdk, which reports results through named
 * notifications instead of return values. init subscribes this object to seven notifications, each
 * bound to the public notification_* handler whose name is given as the string argument, and done
 * removes the subscriptions along with the activity-result delegate. The handlers convert SDK
 * state into transactions or product info for EngineJNIPurchaseService. mProducts collects every
 * product id seen through getProductsInfo or a restore notification, and it is the set queried
 * when product info or restore results arrive.
 */
package com.belvavik.purchase.BFGSdk;

import android.content.Intent;
import android.util.Log;

import com.belvavik.annotation.UsedByNativeCode;
import com.belvavik.application.EngineBFGSdk;
import com.belvavik.application.EngineIPurchaseService;
import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;
import com.belvavik.application.EngineUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

public class EnginePurchaseServiceBFGSdk implements EngineIPurchaseService {
	private static final String TAG = "EngineJNIBFGSdkPurchase";
	private long mServiceHandle;
	private EngineJNIActivity mParent;
	/**
	 * Only ever grows; ids are added but never removed, so later queries cover every product seen
	 * so far.
	 */
	private HashSet<String> mProducts = new HashSet<String>();
	/**
	 * Kept so done can unregister the same delegate instance.
	 */
	private EngineJNIActivity.ActivityResultDelegate mActivityResultDelegate;

	public EnginePurchaseServiceBFGSdk(final EngineJNIActivity activity,
										long serviceHandle,
										HashMap<String, String> serviceConfiguration) throws Exception {
		mServiceHandle = serviceHandle;
		mParent = activity;
		// init runs before the delegate is registered, so if it throws the constructor fails
		// without leaving a delegate attached.
		init();

		mParent.registerActivityResultDelegate(mActivityResultDelegate = new EngineJNIActivity.ActivityResultDelegate() {
			@SuppressWarnings("unused")
			@Override
			public void onActivityStop() { };

			@SuppressWarnings("unused")
			@Override
			public void onActivityStart() { };

			@SuppressWarnings("unused")
			@Override
			public void onResume() { }

			@SuppressWarnings("unused")
			@Override
			public void onPause() { }

			@SuppressWarnings("unused")
			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				// Returns the SDK's answer so the activity learns whether the SDK handled this
				// request code.
				return mParent.getBFGSdk().onActivityResult(requestCode, resultCode, data);
			}
		});
	}
	
	@UsedByNativeCode
    private void init() throws Exception {

		final EngineBFGSdk bfgSDK = mParent.getBFGSdk();
		// A missing SDK fails construction immediately instead of failing later on a null
		// reference.
		if(bfgSDK == null)
			throw new Exception("Can't init BFGSdk purchase service because the sdk sources weren't linked or BFG missed in AndroidManifest.xml");
		
		// The setup runs on the UI thread, and any exception is rethrown to the constructor's
		// caller.
		EngineUtils.runOnUiThreadAndRethrow(mParent, "EnginePurchaseServiceBFGSdk::init() exception", new EngineUtils.RunnableWithThrows() {
			@Override
			public void run() throws Exception {
				// On failure the SDK reference held by the activity is cleared before throwing.
				if(bfgSDK.onCreate() == false) {
					mParent.clearBFGSDK();
					throw new Exception("BFGSdk.onCreate() exception");
				}
		
		        // The second argument must match a handler method name in this class, so renaming
		        // a handler requires changing its string too.
		        bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_productinformation", bfgSDK.getBfgPurchaseNotificationName("NOTIFICATION_PURCHASE_PRODUCTINFORMATION"));
		        bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_askuser", bfgSDK.getBfgPurchaseNotificationName("NOTIFICATION_PURCHASE_ASKUSER"));
		        bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_purchase_succeeded", bfgSDK.getBfgPurchaseNotificationName("NOTIFICATION_PURCHASE_SUCCEEDED"));
		        bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_purchase_failed", bfgSDK.getBfgPurchaseNotificationName("NOTIFICATION_PURCHASE_FAILED"));
		        bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_restore_succeeded", bfgSDK.getBfgPurchaseNotificationName("NOTIFICATION_RESTORE_SUCCEEDED"));
		        bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_restore_failed", bfgSDK.getBfgPurchaseNotificationName("NOTIFICATION_RESTORE_FAILED"));
		        bfgSDK.addNotificationObserver(EnginePurchaseServiceBFGSdk.this, "notification_playhaven_virtual_good_promotion", bfgSDK.getBfgPlacementsNotificationName("BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE"));
			}
		});
	}

	@Override
	public boolean isCanMakePayments() {
		return true;
	}

	@Override
	public void restoreCompletedTransactions() throws Exception {
		// Results are not returned here; they arrive later through the restore succeeded or
		// restore failed notifications.
		EngineUtils.runOnUiThreadAndRethrow(mParent, "EnginePurchaseServiceBFGSdk::done() exception", new EngineUtils.RunnableWithThrows() {
			@Override
			public void run() throws Exception {
				mParent.getBFGSdk().restorePurchase();
			}
		});
	}

	@Override
	public void purchase(final String productId) throws Exception {
		// A false return is reported at once as a failed transaction with reason "Can't connect";
		// on true the outcome arrives later by notification.
		if(mParent.getBFGSdk().beginPurchase(productId) == false) {
			EngineJNIPurchaseService.processFailedTransaction(mParent, mServiceHandle, productId, "Can't connect");
		}
	}

	@Override
	public void done() throws Exception {
		// Fetched before posting to the UI thread and captured by the runnable.
		final EngineBFGSdk bfgSdk = mParent.getBFGSdk();
		EngineUtils.runOnUiThreadAndRethrow(mParent, "EnginePurchaseServiceBFGSdk::done() exception", new EngineUtils.RunnableWithThrows() {
			@Override
			public void run() throws Exception {
				mParent.unregisterActivityResultDelegate(mActivityResultDelegate);
				bfgSdk.removeNotificationObserver(EnginePurchaseServiceBFGSdk.this);
			}
		});
	}

	@UsedByNativeCode
    public void notification_productinformation(final Object notification) {
        final ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo> productList = new ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo>();
        
        for (String productId : mProducts) {
            Hashtable<String, Object> pinfo = mParent.getBFGSdk().getProductInformation(productId);
            
            if (pinfo != null) {
                String price = (String) pinfo.get("price");
                String description = (String) pinfo.get("description");
                
                EngineJNIPurchaseService.EngineJNIProductInfo pi = new EngineJNIPurchaseService.EngineJNIProductInfo();
                pi.price=price;
                pi.productId=productId;
                pi.desc=description;
                pi.title=productId;
                
                productList.add(pi);
            }
        }

        EngineJNIPurchaseService.productsInfo(mParent, mServiceHandle, productList);
    }

	@UsedByNativeCode
    public void notification_askuser(final Object notification) {
        String productid = mParent.getBFGSdk().getProductIdFromNSNotification(notification);

        Log.d(TAG, "Notification Ask User:\n" +
        		   "\tProduct ID:\t'" + productid + "'");

        // The purchase is completed at once on this notification, with no prompt from this code.
        mParent.getBFGSdk().completePurchase(productid);
    }

	@UsedByNativeCode
    public void notification_purchase_succeeded(final Object notification) {
        String productid = mParent.getBFGSdk().getProductIdFromNSNotification(notification);
        // The state comes from isPurchased, not from the notification kind, so a success
        // notification for a product not reported as purchased yields state 1.
        boolean success = mParent.getBFGSdk().isPurchased(productid);

        EngineJNIPurchaseService.EngineJNITransaction t = new EngineJNIPurchaseService.EngineJNITransaction();
        t.productId=productid;
        t.transactionState = success ? 0 : 1;
        EngineJNIPurchaseService.processTransaction(mParent, mServiceHandle, t);
    }

	@UsedByNativeCode
    public void notification_purchase_failed(final Object notification) {
        String productid = mParent.getBFGSdk().getProductIdFromNSNotification(notification);
        // As in the success handler, isPurchased decides the state, so this can still yield 0; the
        // fail reason is always empty.
        boolean success = mParent.getBFGSdk().isPurchased(productid);

        EngineJNIPurchaseService.EngineJNITransaction t = new EngineJNIPurchaseService.EngineJNITransaction();
        t.productId=productid;
        t.transactionState= success ? 0 : 1;
        t.failReason="";
        EngineJNIPurchaseService.processTransaction(mParent, mServiceHandle, t);
    }

	@UsedByNativeCode
    public void notification_restore_succeeded(final Object notification) {
        Log.d(TAG, "Notification Restore Succeeded: called.");

        String productId   = mParent.getBFGSdk().getProductIdFromNSNotification(notification);
        
        // The notified id is added before the scan so it is checked too. Each notification reports
        // every purchased product in mProducts, not just this one: with a and b known, a
        // notification for c where a and c are purchased yields two transactions in state 4.
        mProducts.add(productId);
        final ArrayList<EngineJNIPurchaseService.EngineJNITransaction> modifiedTransactions = new ArrayList<EngineJNIPurchaseService.EngineJNITransaction>();

        for(String p : mProducts) {
	        boolean purchased = mParent.getBFGSdk().isPurchased(p);
	        if(purchased) {
	            EngineJNIPurchaseService.EngineJNITransaction t = new EngineJNIPurchaseService.EngineJNITransaction();
	            t.productId = p;
	            t.transactionState = 4;
	            modifiedTransactions.add(t);
	        }
        }
        
        EngineJNIPurchaseService.processTransactions(mParent, mServiceHandle, modifiedTransactions);
	}

	@UsedByNativeCode
    public void notification_restore_failed(final Object notification) {
        Log.d(TAG, "Notification Restore Failed: called.");
        String FailReason = "Restore Failed";
        // Always reports the same fixed reason, whatever the notification contains.
        EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mParent, mServiceHandle, false, FailReason);
	}

	@UsedByNativeCode
    public void notification_playhaven_virtual_good_promotion(final Object notification) {
        // Expects the notification object to be a Hashtable holding a purchaseProductID entry.
        // Unlike purchase(), a false return from beginPurchase here sends nothing to the engine.
        Hashtable<String, Object> notificationData = (Hashtable<String, Object>) mParent.getBFGSdk().getObjectFromNSNotification(notification);
        String pID = notificationData.get("purchaseProductID").toString();
        Log.d("bfgPurchase", "Notifcation Start Purchase from Playhaven: called; purchase productID: " + pID);
        mParent.getBFGSdk().beginPurchase(pID);
	}
    

	@Override
	public void getProductsInfo(final ArrayList<String> products) {
        // Ids are added before the request so the later product-information notification includes
        // them.
        for (String p : products) {
        	mProducts.add(p);
        }
        // On failure an empty list is reported at once, so the engine still receives a reply.
        if(mParent.getBFGSdk().acquireProductInformation(products) == false) {
        	EngineJNIPurchaseService.productsInfo(mParent, mServiceHandle, new ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo>());
        }
	}
}
