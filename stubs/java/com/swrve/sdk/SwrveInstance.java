/* Stand-in for the Swrve SDK (not the real library): keeps its settings, session state and every
 * reported call in memory; nothing is sent, and no in-app message campaigns are downloaded. */
package com.swrve.sdk;

import android.app.Activity;

import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SwrveInstance implements ISwrve {
    private static final SwrveInstance sInstance = new SwrveInstance();

    // A message button press would be handed to this listener; no messages exist here.
    private ISwrveCustomButtonListener mCustomButtonListener;
    private int mAppId;
    private String mApiKey;
    private SwrveConfig mConfig;
    private Activity mActivity;
    private boolean mResumed;
    private final SwrveResourceManager mResourceManager = new SwrveResourceManager();
    private final List<Object[]> mReported = new ArrayList<Object[]>();

    private SwrveInstance() {
    }

    public static ISwrve getInstance() {
        return sInstance;
    }

    /**
     * Each call is only appended here, whereas the SDK queues events and posts them to its servers
     * in batches.
     */
    private synchronized void report(Object... call) {
        mReported.add(call);
    }

    public void setCustomButtonListener(ISwrveCustomButtonListener listener) {
        mCustomButtonListener = listener;
    }

    /**
     * The SDK's onCreate also starts a session and registers for push with the config's sender id;
     * here the values are only kept.
     */
    public synchronized void onCreate(Activity activity, int appId, String apiKey, SwrveConfig config) {
        mActivity = activity;
        mAppId = appId;
        mApiKey = apiKey;
        mConfig = config;
        mResumed = true;
    }

    public synchronized void onPause() {
        mResumed = false;
    }

    public synchronized void onResume(Activity activity) {
        mActivity = activity;
        mResumed = true;
    }

    public synchronized void onDestroy(Activity activity) {
        mActivity = null;
        mResumed = false;
    }

    public void event(String name) {
        report("event", name);
    }

    public void event(String name, Map<String, String> payload) {
        report("event", name, payload);
    }

    public void iap(int quantity, String productId, double productPrice, String currency) {
        report("iap", quantity, productId, productPrice, currency);
    }

    public void iapPlay(String productId, double productPrice, String currency, String purchaseData, String dataSignature) {
        report("iapPlay", productId, productPrice, currency, purchaseData, dataSignature);
    }

    public void userUpdate(Map<String, String> attributes) {
        report("userUpdate", attributes);
    }

    public void purchase(String item, String currency, int cost, int quantity) {
        report("purchase", item, currency, cost, quantity);
    }

    public void currencyGiven(String givenCurrency, double givenAmount) {
        report("currencyGiven", givenCurrency, givenAmount);
    }

    public SwrveResourceManager getResourceManager() {
        return mResourceManager;
    }
}
