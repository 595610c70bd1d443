// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil), which no
// registry serves: reports Play services as available, and for an error code says whether the
// user can fix it and gives a dialog that says so. Members are those the project calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

    // Missing, needs an update, disabled, invalid: codes a user can fix.
    private static final int[] USER_RECOVERABLE = {1, 2, 3, 9};

    public static int isGooglePlayServicesAvailable(Context ctx) {
        // Always SUCCESS here, while Play services checks the installed package and its version.
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        for (int code : USER_RECOVERABLE) {
            if (code == errorCode) {
                return true;
            }
        }
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        // Offers only OK, while Play services gives a button that installs, updates or enables it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
