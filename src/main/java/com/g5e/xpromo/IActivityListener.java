package com.g5e.xpromo;

import android.app.Activity;

/**
 * A listener the native xpromo library creates and drives along the activity's life.
 */
interface IActivityListener {
    void onInitialize(Activity _activity);
    void onShutdown();
    void onSuspend();
    void onResume();
    void onReport(long _context, String _command, String[] _parameters);
    void onPurchase(Object _storeRequest, String _productId, int _productCost, String _purchaseToken);
    void onShowOffer(String _offerID);
}
