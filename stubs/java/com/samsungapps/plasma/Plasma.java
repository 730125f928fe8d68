/* Stand-in for the Samsung Plasma SDK (not the real library): it knows no item group, so each
 * request starts and is answered on the main looper with 9201 (item group id not found). */
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Plasma {
    private static final int STATUS_CODE_ITEMGROUPIDNOTFOUND = 9201;

    private PlasmaListener mPlasmaListener;

    public Plasma(String itemGroupId, Activity activity) {
    }

    public void setShowProgressDialog(boolean showProgressDialog) {
        // No dialog is ever shown.
    }

    public void setPlasmaListener(PlasmaListener plasmaListener) {
        mPlasmaListener = plasmaListener;
    }

    public boolean requestPurchasedItemInformationList(int transactionId, int startNum, int endNum) {
        return answer(transactionId, false);
    }

    public boolean requestPurchaseItem(int transactionId, String itemId) {
        return answer(transactionId, true);
    }

    /** Answers the listener set when the answer runs, if any. */
    private boolean answer(final int transactionId, final boolean isPurchase) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(mPlasmaListener == null)
                    return;
                if(isPurchase)
                    mPlasmaListener.onPurchaseItemFinished(transactionId, STATUS_CODE_ITEMGROUPIDNOTFOUND, null);
                else
                    mPlasmaListener.onPurchasedItemInformationListReceived(transactionId, STATUS_CODE_ITEMGROUPIDNOTFOUND, null);
            }
        });
        return true;
    }
}
