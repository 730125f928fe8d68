/* Stand-in for Google Play services (not the real library): availability follows whether the
 * host has the Play services app installed. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
            || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String problem = errorCode == ConnectionResult.SERVICE_MISSING ? "are not installed"
            : errorCode == ConnectionResult.SERVICE_DISABLED ? "are disabled" : "need an update";
        return new AlertDialog.Builder(activity)
            .setMessage("Google Play services " + problem + ".")
            .setPositiveButton(android.R.string.ok, null)
            .create();
    }
}
