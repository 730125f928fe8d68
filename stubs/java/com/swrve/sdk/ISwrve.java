/* Stand-in for the Swrve SDK (not the real library). */
package com.swrve.sdk;

import android.app.Activity;

import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.Map;

/**
 * Declares only the calls used here; the SDK's interface has many more.
 */
public interface ISwrve {
    void setCustomButtonListener(ISwrveCustomButtonListener listener);
    void onCreate(Activity activity, int appId, String apiKey, SwrveConfig config);
    void onPause();
    void onResume(Activity activity);
    void onDestroy(Activity activity);
    void event(String name);
    void event(String name, Map<String, String> payload);
    void iap(int quantity, String productId, double productPrice, String currency);
    void iapPlay(String productId, double productPrice, String currency, String purchaseData, String dataSignature);
    void userUpdate(Map<String, String> attributes);
    void purchase(String item, String currency, int cost, int quantity);
    void currencyGiven(String givenCurrency, double givenAmount);
    SwrveResourceManager getResourceManager();
}
