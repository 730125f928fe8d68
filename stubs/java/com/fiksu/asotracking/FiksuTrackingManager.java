/* Stand-in for the Fiksu tracking SDK (not the real library): keeps the uploads in memory; nothing
 * is sent. */
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FiksuTrackingManager {
    public enum PurchaseEvent { EVENT1 }

    private static Application sApplication;
    private static final List<Object[]> sPurchases = new ArrayList<Object[]>();

    public static synchronized void initialize(Application application) {
        sApplication = application;
    }

    public static synchronized void uploadPurchase(Context context, PurchaseEvent event, double price, String currency) {
        sPurchases.add(new Object[] { event, price, currency });
    }
}
