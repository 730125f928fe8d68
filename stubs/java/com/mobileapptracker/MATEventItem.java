/* Stand-in for the MobileAppTracker SDK (not the real library): one item of an event. */
package com.mobileapptracker;

public class MATEventItem {
    private final String mItem;
    private double mUnitPrice;
    private int mQuantity;

    public MATEventItem(String item) {
        mItem = item;
    }

    public MATEventItem withUnitPrice(double unitPrice) {
        mUnitPrice = unitPrice;
        return this;
    }

    public MATEventItem withQuantity(int quantity) {
        mQuantity = quantity;
        return this;
    }
}
