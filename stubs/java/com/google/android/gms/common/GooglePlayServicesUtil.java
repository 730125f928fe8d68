/* Stand-in for Google Play services (not the real library): availability follows whether the
 * host has the Play services app installed. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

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

    /** Its button opens the Play services page in the store for result, as the real dialog does. */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        String problem = errorCode == ConnectionResult.SERVICE_MISSING ? "are not installed"
            : errorCode == ConnectionResult.SERVICE_DISABLED ? "are disabled" : "need an update";
        return new AlertDialog.Builder(activity)
            .setMessage("Google Play services " + problem + ".")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")), requestCode);
                }
            })
            .create();
    }
}
