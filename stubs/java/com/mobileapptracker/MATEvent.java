/* Stand-in for the MobileAppTracker SDK (not the real library): an event and its details. */
package com.mobileapptracker;

import java.util.List;

/**
 * The SDK's event carries many more optional details than these four.
 */
public class MATEvent {
    private final String mName;
    private double mRevenue;
    private String mCurrencyCode;
    private String mReceiptData;
    private String mReceiptSignature;
    private List<MATEventItem> mEventItems;

    public MATEvent(String name) {
        mName = name;
    }

    public MATEvent withRevenue(double revenue) {
        mRevenue = revenue;
        return this;
    }

    public MATEvent withCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
        return this;
    }

    public MATEvent withReceipt(String data, String signature) {
        mReceiptData = data;
        mReceiptSignature = signature;
        return this;
    }

    public MATEvent withEventItems(List<MATEventItem> eventItems) {
        mEventItems = eventItems;
        return this;
    }
}
