/*
 * Connects the engine's purchase service to the Samsung Apps Plasma SDK. The constructor builds a
 * Plasma client from the item_group_id store parameter and registers an inner listener. Purchase
 * and restore send their requests on the UI thread, each tagged with a new id from a shared
 * counter. The SDK's replies arrive later in the listener, which turns them into engine
 * transactions or failures and passes them to EngineJNIPurchaseService with the saved activity and
 * handle. Product info is answered at once with an empty list.
 */
package com.belvavik.purchase.SamsungApps;

import com.belvavik.application.EngineIPurchaseService;
import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;
import com.belvavik.application.EngineUtils;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;
import java.util.HashMap;

public class EnginePurchaseServiceSamsungApps implements EngineIPurchaseService {

    /**
     * Throws when params lacks item_group_id, so no instance exists without a Plasma client. When
     * the key is present, the SDK's progress dialog is turned off and the listener is attached
     * before any request can be made.
     */
    public EnginePurchaseServiceSamsungApps(
        final EngineJNIActivity activity,
        final long serviceHandle,
        HashMap<String, String> params
    ) throws Exception {
        mItemGroupIdKey = "item_group_id";

        mActivity = activity;
        mServiceHandle = serviceHandle;
        if(params.containsKey(mItemGroupIdKey)) {
            mPlasma = new Plasma(params.get(mItemGroupIdKey), mActivity);

            mPlasma.setShowProgressDialog(false);
            mPlasma.setPlasmaListener(mPlasmaListener);
        } else {
            throw new Exception("Can't find '" + mItemGroupIdKey + "' in store params");
        }
    }

    public boolean isCanMakePayments() {
        return true;
    }

    public void restoreCompletedTransactions() {
        try {
            // The request runs on the UI thread, with true passed to syncRunOnUiThread. Any
            // exception from that call reaches the catch below, which reports the same failure as
            // a refused request.
            EngineUtils.syncRunOnUiThread(mActivity, new EngineUtils.SyncRunnable() {
                @Override
                public void run() throws Exception {
                    // Pre-increments the shared counter so each request carries a new id; 1 and
                    // 1000 are passed to the SDK as they are. A false return is reported as a
                    // non-cancelled restore failure. A true return leaves the outcome to
                    // onPurchasedItemInformationListReceived.
                    if(!mPlasma.requestPurchasedItemInformationList(++mTransactionId, 1, 1000)) {
                        EngineJNIPurchaseService.restoreCompletedTransactionsFailed(
                            mActivity,
                            mServiceHandle,
                            false,
                            "Can't connect"
                        );
                    }
                }
            }, true);
        } catch(Exception e) {
            EngineJNIPurchaseService.restoreCompletedTransactionsFailed(
                mActivity,
                mServiceHandle,
                false,
                "Can't connect"
            );
        }
    }

    public void purchase(final String productId) {
        try {
            final String _productId = productId;

            EngineUtils.syncRunOnUiThread(mActivity, new EngineUtils.SyncRunnable() {
                @Override
                public void run() throws Exception {
                    // A false return is reported at once as a failed transaction for this product.
                    // Otherwise the result arrives later in onPurchaseItemFinished.
                    if(!mPlasma.requestPurchaseItem(++mTransactionId, _productId)) {
                        EngineJNIPurchaseService.processFailedTransaction(
                            mActivity,
                            mServiceHandle,
                            _productId,
                            "Can't connect"
                        );
                    }
                }
            }, true);
        } catch(Exception e) {
            EngineJNIPurchaseService.processFailedTransaction(
                mActivity,
                mServiceHandle,
                productId,
                "Can't connect"
            );
        }
    }

    public void done() {
        // Only the listener is cleared; the Plasma client stays referenced.
        mPlasma.setPlasmaListener(null);
    }

    public void getProductsInfo(final ArrayList<String> productsId) {
        EngineJNIPurchaseService.productsInfo(
            mActivity,
            mServiceHandle,
            new ArrayList<>()
        );
    }
    /**
     * Shared by purchase and restore, and starts at 0, so the first request uses id 1.
     */
    private int mTransactionId;
    private EnginePlasmaListener mPlasmaListener = new EnginePlasmaListener();
    private long mServiceHandle;
    private final String mItemGroupIdKey;
    private EngineJNIActivity mActivity;
    private Plasma mPlasma;

    /**
     * Gives failure messages readable names for known SDK status codes. Any other code, for
     * example 9999, becomes its decimal text "9999".
     */
    private static String getStatusCodeString(int statusCode) {
        switch(statusCode) {
            case 100:
                return "STATUS_CODE_CANCEL";
            case 9201:
                return "STATUS_CODE_ITEMGROUPIDNOTFOUND";
            case 9207:
                return "STATUS_CODE_ITEMIDNOTFOUND";
            case 9203:
                return "STATUS_CODE_PAYMENTIDNOTFOUND";
            case 9000:
                return "STATUS_CODE_PROCESSERROR";
            case 200:
                return "STATUS_CODE_NETWORKERROR";
            case 9200:
                return "STATUS_CODE_SERVICEUNAVAILABLE";
            case 0:
                return "STATUS_CODE_SUCCESS";
            default:
                return Integer.toString(statusCode);
        }
    }

    private class EnginePlasmaListener implements PlasmaListener {
        @Override
        public void onItemInformationListReceived(int transactionId, int statusCode,
                ArrayList<ItemInformation> purchasedItemInformationList) {
        }
 
        @Override
        public void onPurchaseItemFinished(int transactionId, int statusCode,
                PurchasedItemInformation purchasedItemInformation) {
            // Status 0 turns the reply into one engine transaction in state 0. The request id
            // becomes the transaction id as text. The purchase date in milliseconds is divided by
            // 1000 to give seconds, so 1500000000123 becomes 1500000000. Any other status is
            // reported as a failure with no product id.
            if(statusCode == 0) {
                EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();

                transaction.productId = purchasedItemInformation.getItemId();
                transaction.transactionId = Integer.toString(transactionId);
                transaction.transactionTime = purchasedItemInformation.getPurchaseDate().getTime() / 1000;
                transaction.transactionState = 0;

                EngineJNIPurchaseService.processTransaction(mActivity, mServiceHandle, transaction);
            } else {
                EngineJNIPurchaseService.processFailedTransaction(
                    mActivity,
                    mServiceHandle,
                    null,
                    getStatusCodeString(statusCode)
                );
            }
        }
 
        @Override
        public void onPurchaseItemInitialized(int transactionId, int statusCode,
                PurchaseTicket purchaseTicket) {
        }
 
        @Override
        public void onPurchasedItemInformationListReceived(int transactionId, int statusCode,
                ArrayList<PurchasedItemInformation> purchasedItemInformationList) {
            // On success, every returned item becomes a transaction sharing this request's id, and
            // all are sent in one batch; an empty list sends an empty batch. On failure, status
            // 100 (cancel) passes true as the third argument and any other code passes false.
            if(statusCode == 0) {
                ArrayList<EngineJNIPurchaseService.EngineJNITransaction> transactions = new ArrayList<EngineJNIPurchaseService.EngineJNITransaction>();

                for(PurchasedItemInformation item : purchasedItemInformationList) {
                    EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();

                    transaction.productId = item.getItemId();
                    transaction.transactionId = Integer.toString(transactionId);
                    transaction.transactionTime = item.getPurchaseDate().getTime() / 1000;
                    transaction.transactionState = 0;

                    transactions.add(transaction);
                }

                EngineJNIPurchaseService.processTransactions(mActivity, mServiceHandle, transactions);
            } else {
                EngineJNIPurchaseService.restoreCompletedTransactionsFailed(
                    mActivity, mServiceHandle,
                    statusCode == 100,
                    getStatusCodeString(statusCode)
                );
            }
        }
    }
}
