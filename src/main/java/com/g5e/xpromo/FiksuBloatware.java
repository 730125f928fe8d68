/*
 * Forwards in-app purchase reports to FiksuTrackingManager. onInitialize must run first: it
 * initializes the library with the application and keeps the activity as the Context, and reports
 * arriving before that are ignored. Afterwards only onReport acts; the other lifecycle and
 * purchase callbacks do nothing.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Context;

import com.fiksu.asotracking.FiksuTrackingManager;

//==============================================================================

class FiksuBloatware implements IActivityListener {

        /**
         * Set only by onInitialize; while it is null, onReport sends nothing.
         */
        private Context m_context;

//------------------------------------------------------------------------------

    FiksuBloatware(String _apiKey,boolean _isDebugMode) {
    }

//------------------------------------------------------------------------------

    @Override
    public void onInitialize(Activity _activity) {
        FiksuTrackingManager.initialize(_activity.getApplication());
        m_context=_activity;
    }

//------------------------------------------------------------------------------

    @Override public void onShutdown() {

    }

//------------------------------------------------------------------------------

    @Override public void onSuspend() {

    }

//------------------------------------------------------------------------------

    @Override public void onResume() {

    }

//------------------------------------------------------------------------------
    @Override
    public void onReport(long _context,String _command,String[] _parameters) {
        // Only the "inapp_purchase" command is reported. The price is the last parameter when
        // there are more than two, otherwise 0, and it is always sent as USD; for example, three
        // parameters ending in "1.99" give 1.99. A non-numeric last parameter throws
        // NumberFormatException.
        if (m_context!=null && _command.equals("inapp_purchase")) {
            double price=0;
            if (_parameters.length>2) {
                price=Double.parseDouble(_parameters[_parameters.length - 1]);
            }
            FiksuTrackingManager.uploadPurchase(m_context,FiksuTrackingManager.PurchaseEvent.EVENT1, price, "USD");
        }
    }

    @Override
    public void onPurchase(Object _storeRequest,String _productId,int _productCost,String _purchaseToken) {
    }

//------------------------------------------------------------------------------

    @Override public void onShowOffer(String _offerID) {

    }

//------------------------------------------------------------------------------

}
