/* Stand-in for the Samsung Plasma SDK (not the real library). */
package com.samsungapps.plasma;

import java.util.Date;

/** A purchased item; the stand-in knows no item group, so none exists. */
public interface PurchasedItemInformation {
    String getItemId();

    Date getPurchaseDate();
}
