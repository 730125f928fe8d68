/*
 * Reports sessions and in-app purchases to MobileAppTracker. The constructor only stores settings.
 * onInitialize sets up the library's shared tracker with them, onResume records a session, and
 * onPurchase records a purchase event with an optional receipt. onShutdown drops the tracker
 * reference, after which onPurchase does nothing. onResume uses the tracker without a null check,
 * so it relies on onInitialize having run and onShutdown not yet.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.os.Bundle;

import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.List;

//==============================================================================

class HasOffersBloatware implements IActivityListener {

    final String  m_apiKey;
    final boolean m_isDebugMode;
    /**
     * Optional; when non-null and non-empty, it replaces the package name the tracker reports.
     */
    final String  m_packageNameOverride;

    private MobileAppTracker m_tracker;

//------------------------------------------------------------------------------

    HasOffersBloatware(String _apiKey,boolean _isDebugMode,String _packageNameOverride) {
        m_apiKey=_apiKey;
        m_isDebugMode=_isDebugMode;
        m_packageNameOverride=_packageNameOverride;
    }

//------------------------------------------------------------------------------

    @Override
    public void onInitialize(Activity _activity) {
        MobileAppTracker.init(_activity,"9850",m_apiKey);
        m_tracker=MobileAppTracker.getInstance();
        m_tracker.setDebugMode(m_isDebugMode);
        // Duplicate events are accepted only in debug mode.
        m_tracker.setAllowDuplicates(m_isDebugMode);
        m_tracker.setReferralSources(_activity);
        if (m_packageNameOverride!=null && !m_packageNameOverride.isEmpty()) {
            m_tracker.setPackageName(m_packageNameOverride);
        }
    }

//------------------------------------------------------------------------------

    @Override public void onShutdown() {
        m_tracker=null;
    }

//------------------------------------------------------------------------------

    @Override public void onSuspend() {
    }

//------------------------------------------------------------------------------

    @Override public void onResume() {
        m_tracker.measureSession();
    }

//------------------------------------------------------------------------------

    @Override
    public void onReport(long _context,String _command,String[] _parameters) {
    }

    @Override
    public void onPurchase(Object _storeRequest,String _productId,int _productCost,String _purchaseToken) {

        if (m_tracker!=null && _productId!=null) {
            // The event name joins a fixed prefix with the product id, so each product gets its
            // own event name.
            MATEvent event=new MATEvent("inapp_purchase:" + _productId);

            if (_storeRequest!=null && _storeRequest instanceof Bundle) {
                // Cost arrives in cents and is converted to currency units, so 199 becomes 1.99,
                // always labelled USD. The receipt comes from the bundle's purchase-data and
                // signature strings, which are null if the bundle lacks those keys.
                event=event.withRevenue(_productCost*0.01);
                event=event.withCurrencyCode("USD");
                event=event.withReceipt(((Bundle)_storeRequest).getString("INAPP_PURCHASE_DATA"),((Bundle)_storeRequest).getString("INAPP_DATA_SIGNATURE"));
            }

            List<MATEventItem> eventItems = new ArrayList<MATEventItem>();
            // An item line is added even without a Bundle, carrying the same cents-to-units price
            // and a quantity of 1, so the event always has exactly one item.
            eventItems.add(new MATEventItem(_productId).withUnitPrice(_productCost*0.01).withQuantity(1));

            event=event.withEventItems(eventItems);
            m_tracker.measureEvent(event);
        }

    }

//------------------------------------------------------------------------------

    @Override public void onShowOffer(String _offerID) {

    }

//------------------------------------------------------------------------------

}
