/*
 * Connects an engine-side purchase service to the in-app billing helper. Purchase, restore and
 * product-info requests from the engine become IabHelper calls. The helper's asynchronous answers
 * become EngineJNITransaction or EngineJNIProductInfo lists, which go back through
 * EngineJNIPurchaseService with the service handle. Setup starts in the constructor, and again on
 * activity start while no helper exists. Until the setup listener sets mInitServiceDone, public
 * requests are parked in a callback list and replayed afterwards. "inapp" purchases are consumed
 * through the helper in a follow-up step passed along with the transactions to the engine side.
 */
package com.belvavik.purchase.GooglePlayV3;

import android.content.Intent;
import android.util.Log;

import com.belvavik.application.EngineIPurchaseService;
import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;
import com.belvavik.application.EngineJNIPurchaseService.EngineJNIProductInfo;
import com.belvavik.application.EngineJNIPurchaseService.EngineJNITransaction;
import com.belvavik.application.EngineUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EnginePurchaseServiceGooglePlayV3 implements EngineIPurchaseService
{
    // Debug tag, for logging
	private final String TAG = "EnginePurchaseServiceGooglePlayV3";
    
    // The helper object
    IabHelper mHelper;

    // Is setup done? null while setup is still running
    volatile Boolean mInitServiceDone;
    
	/**
	 * Returned by isCanMakePayments. It starts true, is cleared as soon as the setup listener
	 * runs, and is set again only when setup succeeds while a helper still exists.
	 */
	volatile boolean mCanMakePayments = true;
   

    // request code for the purchase flow
    static final int RC_REQUEST = 10001;

    private EngineJNIActivity mActivity; 
    /**
     * Passed back unchanged on every EngineJNIPurchaseService call made here, together with
     * mActivity.
     */
    private long mServiceHandle;
    
    /**
     * Registered in the constructor and unregistered in done(). It restarts setup when the
     * activity starts, and it forwards activity results to the helper so that a purchase flow
     * launched with RC_REQUEST can deliver its result.
     */
    private EngineJNIActivity.ActivityResultDelegate mActivityResultDelegate = new EngineJNIActivity.ActivityResultDelegate() {

		@Override
		public void onActivityStart() {
		    // Setup is posted to the GL thread. initService does nothing while a helper exists, so
		    // repeated starts do not create a second helper.
		    mActivity.runOnGLThread(new Runnable() {
		        @Override
		        public void run() {
		        	initService();
		        }
		    });
		}

		@Override
		public void onActivityStop() {
		}

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			boolean iabHandled = false;
	        // Returns true only when a helper exists and it accepts the result; otherwise the
	        // activity keeps handling it.
	        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
	    		Log.d(TAG, "onActivityResult handled by IABUtil.");
	            iabHandled = true;
	        }	
	        return iabHandled;
	    }

		@Override
		public void onResume() {
		}

		@Override
		public void onPause() {
		}
    	
    };
    
    /**
     * Holds requests that arrived while mInitServiceDone was still null. Access is guarded by
     * locking on the list itself.
     */
    private List<Runnable> mInitServiceDoneCallbacks = new ArrayList<Runnable>();
    
    private void runOnInitServiceDone(Runnable r) {
    	synchronized (mInitServiceDoneCallbacks) {
    		mInitServiceDoneCallbacks.add(r);
		}
    }
    
    /**
     * Copies and clears the queue under the lock, then runs the copies outside it. Each replayed
     * request then sees a non-null mInitServiceDone and takes its real branch, and nothing is
     * added to the list being iterated.
     */
    private void onInitServiceDone() {
		ArrayList<Runnable> clonedList = new ArrayList<Runnable>();
		synchronized (mInitServiceDoneCallbacks) {
			for (Runnable r : mInitServiceDoneCallbacks) {
				clonedList.add(r);
			}
			mInitServiceDoneCallbacks.clear();
		}
		for (Runnable r : clonedList) {
			r.run();
		}
    }
    
    public EnginePurchaseServiceGooglePlayV3(EngineJNIActivity activity, long serviceHandle) {
       
        mActivity = activity;
        mServiceHandle = serviceHandle;
        
        mActivity.registerActivityResultDelegate(mActivityResultDelegate);
        
        // Setup also starts here, so requests made before the first activity start are queued
        // rather than lost.
        initService();
    }

    private void initService() {
        if (mHelper == null)
        {
        	String base64EncodedPublicKey = EngineUtils.getGooglePlayPublicKey();

        	// Create the helper, passing it our context and the public key to verify signatures with
        	Log.d(TAG, "Creating IAB helper.");
        	mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

        	// Start setup. This is asynchronous and the specified listener
        	// will be called once setup completes.
        	Log.d(TAG, "Starting setup.");
        	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
        	{
        		public void onIabSetupFinished(IabResult result) 
        		{
        			Log.d(TAG, "Setup finished.");

        			// Payments stay disabled unless setup succeeds.
        			mCanMakePayments = false;
        			// On response 5, only an error is logged. mInitServiceDone is left as it is
        			// and the queued callbacks are not run on this path.
        			if (result.getResponse() == 5)
        			{
        				Log.e(TAG, "onIabPurchaseFinished(): Check for right settings in your project for Google In-app Billing");
        			}
        			else if (!result.isSuccess()) 
        			{
        				// Oh noes, there was a problem.
        				complain("Problem setting up in-app billing: " + result);

        				// Disable payments
        				mInitServiceDone = false;
        				// mInitServiceDone is set to false before the queue is drained. Each
        				// replayed request therefore takes its "setup failed" branch and reports
        				// failure to the engine.
        				EnginePurchaseServiceGooglePlayV3.this.onInitServiceDone();
        				return;
        			}
        			else 
        			{
        				// Have we been disposed of in the meantime? If so, quit.
        				if (mHelper == null)
        				{ 
        					// Returning here leaves mInitServiceDone unchanged and the queued
        					// requests unreplayed.
        					return;
        				}

        				mCanMakePayments = true;

        				// IAB is fully set up.
        				mInitServiceDone = true;
        			
        				Log.d(TAG, "Setup successful. Executing initService callbacks.");
        				// The flag is already true, so the replayed requests reach the helper
        				// instead of queueing again.
        				EnginePurchaseServiceGooglePlayV3.this.onInitServiceDone();
        				Log.d(TAG, "Executing initService callbacks done.");
        			}

        		}
        	});
        }
    }

	/**
	 * Packs signature, original JSON and item type into one JSON object and Base64-encodes its
	 * string form. Returns null when signature or JSON is missing or the object cannot be built,
	 * so a transaction may carry a null token.
	 */
	private String createPurchaseToken(Purchase purchase) {
		String purchaseToken = null;
		if (purchase.getSignature() != null && purchase.getOriginalJson() != null) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("Signature", purchase.getSignature());
				jo.put("Payload", purchase.getOriginalJson());
				jo.put("ItemType", purchase.getItemType());
				purchaseToken = Base64.encode(jo.toString().getBytes());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return purchaseToken;
	}

	private void processAndConsumeTransactions(final ArrayList<EngineJNITransaction> transactions) {
		
		// The transactions go to the engine together with a Runnable that performs the consume
		// step. Consumption therefore lives in that follow-up, not in this method.
		EngineJNIPurchaseService.processTransactions(
			mActivity, mServiceHandle, transactions,
			new Runnable() {
				@Override
				public void run() {
					final List<Purchase> purchasesToConsume = new ArrayList<Purchase>();
					for (EngineJNITransaction transaction : transactions) {
						// Subscriptions are filtered out here. So are transactions built without
						// store data, such as canceled or already-owned reports, so those are
						// reported but never consumed.
						if (transaction.itemType != null && transaction.itemType.equals("inapp")
							&& transaction.originalJson != null && transaction.signature != null) {
							try {
								Purchase purchase = new Purchase(transaction.itemType, transaction.originalJson, transaction.signature);
								// A purchase without a token cannot be consumed, so it is dropped.
								if (purchase.getToken() != null) {
									purchasesToConsume.add(purchase);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					if (!purchasesToConsume.isEmpty()) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// done() may clear the helper before this posted task runs;
								// consumption is then skipped.
								if (mHelper != null) {
									mHelper.consumeAsync(purchasesToConsume, new IabHelper.OnConsumeMultiFinishedListener() {
										public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
											// Consume results are only logged; the engine is not
											// told whether consumption succeeded.
											for (IabResult result : results) {
												Log.i(TAG, result.toString());
											}
										}
									});
								}
							}
						});
					}
				}
			}
		);
	}
	
	private void processAndConsumeTransaction(final EngineJNITransaction transaction) {
		// A single transaction is wrapped in a one-element list so that it goes through the same
		// process-then-consume path as a restore.
		final ArrayList<EngineJNITransaction> transactions = new ArrayList<EngineJNITransaction>();
		transactions.add(transaction);
		processAndConsumeTransactions(transactions);
	}
	
	@Override
	public boolean isCanMakePayments() {
		return mCanMakePayments;
	}

	@Override
	public void restoreCompletedTransactions() {
		// Null means setup is still running. The request is queued and re-entered from
		// onInitServiceDone once the outcome is known; the false comparisons below unbox the
		// Boolean.
		if (mInitServiceDone == null) 
		{
			complain("Failed to query inventory: Billing Setup is not completed yet, waiting for initService");
			runOnInitServiceDone(new Runnable() {
				@Override
				public void run() {
					restoreCompletedTransactions();
				}
			});
		}
		else if (mInitServiceDone == false) 	
		{
			complain("Failed to query inventory: Billing Setup failed");
			EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, "Failed to query inventory: Billing Setup failed");
		}
		else if (mHelper == null)
		{
			complain("Failed to query inventory: mHelper is null");
			EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, "Helper is null");
		}
		else 
		{
			// An IllegalStateException from the helper becomes a failed-restore report; the log
			// text ties it to another task already running.
			try 
			{
				// We now fill in the transaction data for products that have already been purchased
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() 
					{
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
						{
							// Have we been disposed of in the meantime? If so, quit.
							Log.d(TAG, "Query inventory finished.");
							// done() may have run while the query was pending; the engine still
							// gets a failure report.
							if (mHelper == null) 
							{
								complain("Failed to query inventory: mHelper is null");
								EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, "Helper is null");
								return;
							}

							// Is it a failure?
							if (result.isFailure()) 
							{
								complain("Failed to query inventory: " + result);
								EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, result.toString());
								return;
							}

							Log.d(TAG, "Query inventory was successful.");

							// Each owned product whose payload matches the one EngineUtils
							// generates becomes a restored transaction; mismatches are only
							// logged. An empty inventory still calls processAndConsumeTransactions
							// with an empty list.
							List<String> listOfPurchases = inventory.getAllOwnedSkus();
							ArrayList<EngineJNITransaction> transactions = new ArrayList<EngineJNITransaction>();
							for (String productId : listOfPurchases) 
							{
								Purchase purchase = inventory.getPurchase(productId);
								if (purchase != null && verifyDeveloperPayload(purchase))
								{
									EngineJNITransaction transaction = new EngineJNITransaction();
									transaction.productId = productId;
									// restored
									transaction.transactionState = 4;
									transaction.itemType = purchase.getItemType();
									transaction.originalJson = purchase.getOriginalJson();
									transaction.signature = purchase.getSignature();
									// May be null if the token could not be built; the transaction
									// is still reported.
									transaction.purchaseToken = createPurchaseToken(purchase);
									
									transactions.add(transaction);
								}
								else if (purchase != null)
								{
									complain("Product '" + purchase.getSku() + "' skipped because of invalid payload");
								}
							}
							processAndConsumeTransactions(transactions);
						}
					});
			}
			catch (IllegalStateException e1) 
			{
				Log.e(TAG, "Couldn't restore transactions. Another purchase task is already running.");
				EngineJNIPurchaseService.restoreCompletedTransactionsFailed(mActivity, mServiceHandle, false, "Another purchase task is already running");
			}

		}
		
	}

	@Override
	public void purchase(final String productId) {
		if (mInitServiceDone == null) 
		{
			complain("Error purchasing: Billing Setup is not completed yet, waiting for initService");
			runOnInitServiceDone(new Runnable() {
				@Override
				public void run() {
					purchase(productId);
				}
			});
		}
		else if (mInitServiceDone == false) 	
		{
			complain("Error purchasing: Billing Setup failed");
			EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, productId, "Error purchasing: Billing Setup failed");
		}
		else if (mHelper == null)
		{
			complain("Error purchasing: mHelper is null");
			EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, productId, "Error purchasing: Helper is null");
		}
		else 
		{
			// The same EngineUtils payload is recomputed in verifyDeveloperPayload and compared
			// with the payload the store returns. A purchase verifies only if getPurchasePayload
			// gives the same value for the product id at both times.
			String payload = EngineUtils.getPurchasePayload(productId);

			try 
			{
				// RC_REQUEST is the code the activity result delegate needs, so that the helper's
				// handleActivityResult can finish this flow.
				mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST,
					new IabHelper.OnIabPurchaseFinishedListener() 
					{
						public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
						{
							Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
							// done() may have run while the purchase UI was open; the purchase is
							// then reported as failed under the requested productId.
							if (mHelper == null) 
							{
								complain("Error purchasing: mHelper is null");
								EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, productId, "Error purchasing: Helper is null");
								return;
							}

							if (result.isFailure()) 
							{
								complain("Error purchasing: " + result);
								// Both of these codes fall through to one canceled transaction
								// with no store data. It is reported to the engine but never
								// consumed.
								switch (result.getResponse()) {
								case -1005:
									// The user canceled the purchase
								case 1:
								{
									EngineJNITransaction transaction = new EngineJNITransaction();
									transaction.productId = productId;
									// canceled
									transaction.transactionState = 3;
									processAndConsumeTransaction(transaction);
									break;
								}
								case 5:
									// Billing is misconfigured
									Log.e(TAG, "onIabPurchaseFinished(): Check for right settings in your project for Google In-app Billing");
									EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, productId, "Error purchasing: " + result.toString());
									break;
								// The item is already owned, so it is reported as restored (state
								// 4) and then goes through the same process-then-consume path as a
								// restore; the store hands over no purchase with this answer.
								case 7:
									// Product already purchased
									EngineJNITransaction transaction = new EngineJNITransaction();
									transaction.productId = productId;
									// restored
									transaction.transactionState = 4;
									processAndConsumeTransaction(transaction);
									break;

								// Unlike the other branches, this one reports the failure under
								// the returned purchase's SKU, or an empty string if there is
								// none, not under productId.
								default:
									complain("Error purchasing: " + result.toString() + ", response = " + result.getResponse());
									EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, purchase!=null?purchase.getSku():"", "Error purchasing: " + result.toString() + ", response = " + result.getResponse());
								}
								return;
							}

							// A mismatch is reported as a failed transaction, so the purchase is
							// neither processed as successful nor consumed.
							if (!verifyDeveloperPayload(purchase)) 
							{
								complain("Error purchasing. Authenticity verification failed.");
								EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, purchase.getSku(), "Error purchasing. Authenticity verification failed.");
								return;
							}

							Log.d(TAG, "Purchase successful.");

							// add the purchased product to the list of current purchases
							EngineJNITransaction transaction = new EngineJNITransaction();
							// The id comes from the returned purchase, not from the requested
							// productId.
							transaction.productId = purchase.getSku();
							// purchased
							transaction.transactionState = 0;
							transaction.itemType = purchase.getItemType();
							transaction.originalJson = purchase.getOriginalJson();
							transaction.signature = purchase.getSignature();
							transaction.purchaseToken = createPurchaseToken(purchase);
							// A successful "inapp" purchase carries JSON and signature, so it is
							// consumed after the engine processes it.
							processAndConsumeTransaction(transaction);
							return;
						}
					}, payload);
			}
			catch (IllegalStateException e1) 
			{
				Log.e(TAG, "Couldn't acquire product information. Another purchase task is already running.");
				EngineJNIPurchaseService.processFailedTransaction(mActivity, mServiceHandle, productId, "Another purchase task is already running");
			}

		}

	}


	@Override
	public void done() throws Exception {
        // Disposes and drops the helper, then unregisters the delegate. Pending listeners then
        // find mHelper null and report failure, and posted consume tasks skip consumption.
        if (mHelper != null) 
        {
        	mHelper.dispose();
        }
        mHelper = null;
        
        mActivity.unregisterActivityResultDelegate(mActivityResultDelegate);
	}

	@Override
	public void getProductsInfo(final ArrayList<String> productsId) {
		// Follows the same null, false and no-helper gating as purchase and restore, reporting
		// through getProductsInfoFailed instead.
		if (mInitServiceDone == null) 
		{
			complain("Failed to query inventory: Billing Setup is not completed yet, waiting for initService");
			runOnInitServiceDone(new Runnable() {
				@Override
				public void run() {
					getProductsInfo(productsId);
				}
			});
		}
		else if (mInitServiceDone == false) 
		{
			complain("Failed to query inventory: Billing Setup failed");
			EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, "Billing Setup failed");
		}
		else if (mHelper == null)
		{
			complain("Failed to query inventory: mHelper is null");
			EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, "Helper is null");
		}
		else 
		{
			try 
			{

				// The true flag together with productsId makes the query also fetch SKU details
				// for those products.
				mHelper.queryInventoryAsync(true, productsId, new IabHelper.QueryInventoryFinishedListener()
					{
						public void onQueryInventoryFinished(IabResult result, Inventory inventory)
						{
							Log.d(TAG, "Query inventory finished.");
							// done() may have run during the query; the engine still gets a
							// failure report.
							if (mHelper == null)
							{
								complain("Failed to query inventory: mHelper is null");
								EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, "Helper is null");
								return;
							}

							// Is it a failure?
							if (result.isFailure())
							{
								complain("Failed to query inventory: " + result);
								EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, result.toString());
								return;
							}

							Log.d(TAG, "Query inventory was successful.");

							// Iterates the SKUs returned with details, not the requested list, so
							// ids the store does not know are simply absent from infos.
							Set<String> products = inventory.getSkuDetailsSet();
							ArrayList<EngineJNIProductInfo> infos = new ArrayList<EngineJNIProductInfo>();

							for (String productId : products)
							{
								SkuDetails details = inventory.getSkuDetails(productId);
								if (details != null)
								{
									EngineJNIProductInfo i = new EngineJNIProductInfo();
									i.productId = productId;
									i.price = details.getPrice();
									i.title = details.getTitle();
									i.desc = details.getDescription();
									infos.add(i);
								}
							}
							// Sent even when infos is empty; an empty result is not treated as a
							// failure.
							EngineJNIPurchaseService.productsInfo(mActivity, mServiceHandle, infos);
						}
					}
				);
			}
			catch (IllegalStateException e1)
			{
				// Unlike the restore and purchase paths, this case is reported without a log line.
				EngineJNIPurchaseService.getProductsInfoFailed(mActivity, mServiceHandle, false, "Another purchase task is already running");
			}
		}
	}

    /**
     * Only logs. Reporting to the engine is done separately by each caller.
     */
    void complain(String message) 
    {
        Log.e(TAG, "**** Error: " + message);
    }
	
	/* Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) 
	{
	    // The store-returned payload is compared with a freshly generated one for the purchase's
	    // SKU. Verification depends on getPurchasePayload being stable for that SKU.
	    String payload = p.getDeveloperPayload();
	    String originalPayload = EngineUtils.getPurchasePayload(p.getSku());
	    return payload.equals(originalPayload);
	}


}
