/*
 * Adapts the Amazon in-app purchasing library to the engine's purchase-service interface. Requests
 * go out through PurchasingManager, and their results come back later to the observer registered
 * in the constructor, which turns them into engine transactions or product info for
 * EngineJNIPurchaseService. Responses carry only a request id, so purchase() and
 * restoreCompletedTransactions() record each id in one of two synchronized maps, and the observer
 * consumes that entry when the response arrives. A restore may span several paged responses: the
 * transaction list moves from one request id to the next until the final page delivers everything
 * in one batch.
 */
package com.belvavik.purchase.AmazonAppStore;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.belvavik.application.EngineIPurchaseService;
import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class EnginePurchaseServiceAmazonAppStore implements EngineIPurchaseService {
	
	private final String TAG = "EnginePurchaseServiceAmazonAppStore";

	private PurchaseObserver mPurchaseObserver;
	private EngineJNIActivity mActivity;
	/**
	 * Passed unchanged into every EngineJNIPurchaseService call made by this class.
	 */
	private long mServiceHandle;
	
	/**
	 * Holds a pending purchase-updates request id and the list collecting its restored and revoked
	 * transactions. An entry exists from restoreCompletedTransactions until the last page, so a
	 * response whose id is absent is ignored.
	 */
	private Map<String, ArrayList<EngineJNIPurchaseService.EngineJNITransaction>> mRequestIdToTransactions = new HashMap<String, ArrayList<EngineJNIPurchaseService.EngineJNITransaction>>();
	/**
	 * Holds a pending purchase request id and the SKU it asked for, because failure responses have
	 * no receipt that names the product.
	 */
	private Map<String, String> mRequestIdToSku = new HashMap<String, String>();
	
    /**
     * Returns null for an unknown id. With isRemove false the list stays mapped, which the paging
     * branch uses; the lock makes lookup and removal one step relative to the puts elsewhere.
     */
    private ArrayList<EngineJNIPurchaseService.EngineJNITransaction> getTransactionsFromRequestId(String requestId, boolean isRemove) {
    	synchronized (mRequestIdToTransactions) {
			ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions = null;
			if(mRequestIdToTransactions.containsKey(requestId)) {
				transactions = mRequestIdToTransactions.get(requestId);
				if(isRemove)
					mRequestIdToTransactions.remove(requestId);
			}
    		return transactions;
		}
    }

    /**
     * Always removes a found entry, so each purchase request id resolves to its SKU at most once;
     * a repeated id yields null.
     */
    private String getSkuFromRequestId(String requestId) {
    	synchronized (mRequestIdToSku) {
			String sku = null;
			if(mRequestIdToSku.containsKey(requestId)) {
				sku = mRequestIdToSku.get(requestId);
				mRequestIdToSku.remove(requestId);
			}
			return sku;
		}
    }
    
	/**
	 * Moves item-data handling onto an AsyncTask; the outcome ends in onProductInfoRetrieved or in
	 * a failure report to the engine.
	 */
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
		
		@Override
        protected Void doInBackground(ItemDataResponse... params) {
			final ItemDataResponse itemDataResponse = params[0];
			switch(itemDataResponse.getItemDataRequestStatus()) {
				// There is no break here, so after the unavailable SKUs are logged control falls
				// into SUCCESSFUL and the available items are still reported.
				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
					// ItemDataRequest succeeded, but one or more SKUs were invalid
					for(final String s : itemDataResponse.getUnavailableSkus())
						Log.v(TAG, "Unavailable SKU:" + s);
				case SUCCESSFUL:
					// ItemDataRequest succeeded.
					final Map<String, Item> items = itemDataResponse.getItemData();
					for(final String key : items.keySet()) {
						final Item i = items.get(key);
						Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Desc: %s\n", i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
					}
					onProductInfoRetrieved(items);
					break;
				// Only the statuses named in this switch produce a reply to the engine.
				case FAILED:
					// ItemDataRequest failed.
					EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, "Failed");
					break;
			}
			return null;
		}
	}
	
    private class PurchaseObserver extends BasePurchasingObserver {
        public PurchaseObserver(final Context context) {
            super(context);
        }

		@Override
		public void onSdkAvailable(final boolean isSandboxMode) {
		}

		@Override
		public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
            // Passed to processTransactions even when empty, for example a FAILED response whose
            // request id has no recorded SKU.
            final ArrayList<EngineJNIPurchaseService.EngineJNITransaction> modifiedTransactions = new ArrayList<EngineJNIPurchaseService.EngineJNITransaction>();
            final EngineJNIPurchaseService.EngineJNITransaction t = new EngineJNIPurchaseService.EngineJNITransaction();
            t.transactionId = purchaseResponse.getRequestId();
            t.transactionState = 1;

            // Looked up before the switch so the entry is consumed for every status, including
            // SUCCESSFUL, where the SKU is taken from the receipt instead.
            String requestSKU = getSkuFromRequestId(purchaseResponse.getRequestId());
            
			switch(purchaseResponse.getPurchaseRequestStatus()) {

			// Grouping default with the failure cases treats any other status as a failure, using
			// the status name as the reason.
			default:
			case INVALID_SKU:
			case FAILED:
				if(requestSKU != null) {
		            t.productId = requestSKU;
		            t.failReason = purchaseResponse.getPurchaseRequestStatus().toString();
		            t.transactionState = 1;
		            modifiedTransactions.add(t);
				}
				break;
	
			case ALREADY_ENTITLED:
				if(requestSKU != null) {
		            t.productId = requestSKU;
		            t.transactionState = 4;
		            modifiedTransactions.add(t);
				}	
				break;
	
			case SUCCESSFUL:
				// A successful response without a receipt adds no transaction, leaving the list
				// empty.
				if(purchaseResponse.getReceipt() != null) {
		            t.productId = purchaseResponse.getReceipt().getSku();
		            t.purchaseToken = purchaseResponse.getReceipt().getPurchaseToken();
		            t.transactionState = 0;
		            modifiedTransactions.add(t);
				}
				break;
	
			}
			
			EngineJNIPurchaseService.processTransactions(mActivity, mServiceHandle, modifiedTransactions);
		}
	
		@Override
		public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
			(new ItemDataAsyncTask()).execute(itemDataResponse);
		}
	
		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
			switch(purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
			case FAILED:
			case NOT_SUPPORTED:
			// Removes the entry and reports failure only when the id belonged to a pending
			// restore; unknown ids produce no callback.
			default:
				// FAILED || NOT_SUPPORTED
		            ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions = getTransactionsFromRequestId(purchaseUpdatesResponse.getRequestId(), true);
					if(transactions == null)
						break;
		            
					EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus().toString());
					break;
		
			case SUCCESSFUL:
		            // The entry is removed only on the final page, which ends the batch. A page
		            // with more to follow also files the list under the follow-up request's id.
		            ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions1 = getTransactionsFromRequestId(purchaseUpdatesResponse.getRequestId(), !purchaseUpdatesResponse.isMore());
		            if(transactions1 == null)
			            break;
		            
					// Revoked SKUs are appended with state 2 and no purchase token, ahead of the
					// receipts of the same page.
					for(final String s : purchaseUpdatesResponse.getRevokedSkus()) {
		                EngineJNIPurchaseService.EngineJNITransaction t = new EngineJNIPurchaseService.EngineJNITransaction();
		                t.productId = s;
		                t.transactionState = 2;
		                transactions1.add(t);
		            }
		            for(final Receipt r : purchaseUpdatesResponse.getReceipts()) {
		                EngineJNIPurchaseService.EngineJNITransaction t = new EngineJNIPurchaseService.EngineJNITransaction();
		                t.productId = r.getSku();
		                t.purchaseToken = r.getPurchaseToken();
		                t.transactionState = 0;
		                transactions1.add(t);	                
		            }
		            
		            if(purchaseUpdatesResponse.isMore()) {
		                // Continues from the returned offset. The follow-up response carries the
		                // new request id, so the accumulated list is kept under that id.
		                final String nextRequestId = PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
		                synchronized (mRequestIdToTransactions) {
		                	mRequestIdToTransactions.put(nextRequestId, transactions1);
		                }
		            } else {
		                // The whole accumulated list goes out in one call; for two pages with
		                // three and two receipts, the engine receives five transactions at once.
		                EngineJNIPurchaseService.processTransactions(mActivity, mServiceHandle, transactions1);
		            }
		            
					break;
			}
		}
		
    }

	
    
	/**
	 * Registering the observer here is what routes every later response to this instance, so no
	 * request should be made before construction.
	 */
	public EnginePurchaseServiceAmazonAppStore(final EngineJNIActivity activity, long serviceHandle, HashMap<String, String> serviceConfiguration) {
		mActivity = activity;
		mServiceHandle = serviceHandle;
		mPurchaseObserver = new PurchaseObserver(mActivity);
		PurchasingManager.registerObserver(mPurchaseObserver);
	}

	@Override
	public boolean isCanMakePayments() {
		return true;
	}

	@Override
	public void purchase(final String productId) {
        // The returned id is the only link between this request and its eventual
        // onPurchaseResponse.
        final String requestId = PurchasingManager.initiatePurchaseRequest(productId);
        synchronized (mRequestIdToSku) {
        	mRequestIdToSku.put(requestId, productId);
		}
	}

	@Override
	public void getProductsInfo(final ArrayList<String> products) {
        // Copying into a set collapses duplicates: the list a, a, b requests two SKUs.
        final HashSet<String> productSkus = new HashSet<String>();
        for(final String s : products) {
        	productSkus.add(s);
        }
        PurchasingManager.initiateItemDataRequest(productSkus);
	}
	
	@Override
	public void restoreCompletedTransactions() {
        // Starting from Offset.BEGINNING requests the full history, and the empty list seeded here
        // is what the first response looks up.
        final String requestId = PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
        synchronized (mRequestIdToTransactions) {
        	mRequestIdToTransactions.put(requestId, new ArrayList<EngineJNIPurchaseService.EngineJNITransaction>());
		}
	}

	@Override
	public void done() {
	}
	
	/**
	 * Builds one product info per returned item, using the SKU as product id; an empty map yields
	 * an empty list. It runs on the AsyncTask's background thread.
	 */
	public void onProductInfoRetrieved(Map<String, Item> items) {
        ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo> productsInfo = new ArrayList<EngineJNIPurchaseService.EngineJNIProductInfo>();
        
        for(final String s : items.keySet()) {
        	Item item = items.get(s);
        	EngineJNIPurchaseService.EngineJNIProductInfo pi = new EngineJNIPurchaseService.EngineJNIProductInfo();
        	pi.price = item.getPrice();
        	pi.title = item.getTitle();
        	pi.desc = item.getDescription();
        	pi.productId = item.getSku();
        	productsInfo.add(pi);
        }
        
		EngineJNIPurchaseService.productsInfo(mActivity, mServiceHandle, productsInfo);
	}
	
}
