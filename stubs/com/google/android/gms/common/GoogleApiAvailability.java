// Stand-in for Google Play services' GoogleApiAvailability (the Play services app is not on this
// machine). Here "Play services" are the stand-ins in stubs/, which run in the app's own process;
// the one thing they need from the device is its location service, so availability is that.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }

    /** A missing device service is nothing the user can install or enable. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** Shows the error in a dialog; false when the code is no error or the activity is gone. */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode,
                                           DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == ConnectionResult.SUCCESS || activity.isFinishing()) return false;
        new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setOnCancelListener(cancelListener)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
