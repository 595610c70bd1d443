// Stand-in for Google Play services (com.google.android.gms.plus.GooglePlusUtil), which no registry
// serves: the dialog that tells the user a Google+ sign-in error. Members are those the project
// calls.
package com.google.android.gms.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlusUtil {

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // A plain message with OK, while the library's dialog offers to install or update Google+.
        return new AlertDialog.Builder(activity)
                .setMessage("Google+ is not available (error " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
