/*
 * Implements the engine's purchase service without contacting any store. Each request is answered
 * at once through the static EngineJNIPurchaseService callbacks, using the activity and service
 * handle kept by the constructor. Restoring reports an empty transaction list. A purchase reports
 * one transaction in state 3 for the requested id. Product info reports an empty list whatever ids
 * are asked for.
 */
package com.belvavik.purchase.NookApps;

import com.belvavik.application.EngineIPurchaseService;
import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineJNIPurchaseService;

import java.util.ArrayList;
import java.util.HashMap;

public class EnginePurchaseServiceNookApps implements EngineIPurchaseService {

    /**
     * The params map is accepted but never read.
     */
    public EnginePurchaseServiceNookApps(
        final EngineJNIActivity activity,
        final long serviceHandle,
        HashMap<String, String> params
    ) {
        mServiceHandle = serviceHandle;
        mActivity = activity;
    }

    public boolean isCanMakePayments() {
        return true;
    }

    public void restoreCompletedTransactions() {
        EngineJNIPurchaseService.processTransactions(
            mActivity,
            mServiceHandle,
            new ArrayList<EngineJNIPurchaseService.EngineJNITransaction>()
        );
    }

    public void purchase(final String productId) {

        EngineJNIPurchaseService.EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
        transaction.productId = productId;
        transaction.transactionState = 3;
        EngineJNIPurchaseService.processTransaction(mActivity, mServiceHandle, transaction);
    }

    public void done() {
    }

    public void getProductsInfo(final ArrayList<String> productsId) {
        EngineJNIPurchaseService.productsInfo(
            mActivity,
            mServiceHandle,
            new ArrayList<>()
        );
    }
    private long mServiceHandle;
    private EngineJNIActivity mActivity;
}
