/*
 * Wraps the Google Play services error dialog in a DialogFragment so it can be shown through the
 * fragment manager.
 */
package com.dordanor.ui.fragments.google;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.plus.GooglePlusUtil;

public final class GooglePlusErrorDialogFragment extends DialogFragment {
    public static final String ARG_ERROR_CODE = "errorCode";
    public static final String ARG_REQUEST_CODE = "requestCode";

    /**
     * Stores both codes in the arguments bundle, so they are still there when the fragment is
     * re-created.
     */
    public static DialogFragment create(int errorCode, int requestCode) {
        DialogFragment errorFragment = new GooglePlusErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ERROR_CODE, errorCode);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        errorFragment.setArguments(args);
        return errorFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The request code is passed to the dialog so the activity can match the result of any
        // resolution it starts.
        return GooglePlusUtil.getErrorDialog(args.getInt(ARG_ERROR_CODE),
                this.getActivity(), args.getInt(ARG_REQUEST_CODE));
    }
}
