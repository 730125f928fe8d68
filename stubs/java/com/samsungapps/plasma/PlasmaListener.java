/* Stand-in for the Samsung Plasma SDK (not the real library). */
package com.samsungapps.plasma;

import java.util.ArrayList;

public interface PlasmaListener {
    void onItemInformationListReceived(int transactionId, int statusCode, ArrayList<ItemInformation> list);

    void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket ticket);

    void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation item);

    void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> list);
}
