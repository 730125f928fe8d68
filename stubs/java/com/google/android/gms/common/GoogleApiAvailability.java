/* Stand-in for Google Play services (not the real library): same checks as GooglePlayServicesUtil. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability mInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return mInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Whether the package is installed is all that decides here; the real check also reports
        // outdated or disabled services.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    public boolean isUserResolvableError(int errorCode) {
        return GooglePlayServicesUtil.isUserRecoverableError(errorCode);
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);
    }
}
