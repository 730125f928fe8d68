/* Stand-in for the Swrve SDK (not the real library). */
package com.swrve.sdk.messaging;

public interface ISwrveCustomButtonListener {
    void onAction(String offerId, String action);
}
