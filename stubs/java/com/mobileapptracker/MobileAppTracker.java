/* Stand-in for the MobileAppTracker SDK (not the real library): keeps its settings and the measured
 * sessions and events in memory; nothing is sent. */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobileAppTracker {
    private static MobileAppTracker sInstance;

    private final String mAdvertiserId;
    private final String mConversionKey;
    private String mPackageName;
    private String mReferralPackage;
    private boolean mDebugMode;
    private boolean mAllowDuplicates;
    private int mSessions;
    private final List<MATEvent> mEvents = new ArrayList<MATEvent>();

    private MobileAppTracker(Context context, String advertiserId, String conversionKey) {
        mAdvertiserId = advertiserId;
        mConversionKey = conversionKey;
        mPackageName = context.getPackageName();
    }

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        sInstance = new MobileAppTracker(context, advertiserId, conversionKey);
    }

    public static synchronized MobileAppTracker getInstance() {
        return sInstance;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        mAllowDuplicates = allowDuplicates;
    }

    /**
     * The SDK also records the referral link from the activity's intent, not only the calling
     * package.
     */
    public void setReferralSources(Activity activity) {
        mReferralPackage = activity.getCallingPackage();
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public synchronized void measureSession() {
        mSessions++;
    }

    public synchronized void measureEvent(MATEvent event) {
        mEvents.add(event);
    }
}
