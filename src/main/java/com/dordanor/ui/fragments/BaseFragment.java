/*
 * Gives fragments one shared loading dialog: onCreate builds it, newLoadingDialog dismisses and
 * replaces it, and onStop dismisses whichever is current, so a subclass's onCreate must call
 * super.onCreate before onStop can run.
 */
package com.dordanor.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dordanor.R;
import com.dordanor.core.ui.views.FlippingImageViewLoadingDialog;

public abstract class BaseFragment extends Fragment {

    protected FlippingImageViewLoadingDialog mLoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        newLoadingDialog();
    }

    @Override
    public void onStop() {
        super.onStop();

        mLoadingDialog.dismiss();
    }

    protected void newLoadingDialog() {
        // The old dialog is dismissed before it is replaced, so a shown dialog is not left on
        // screen with no field still holding it.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }

        mLoadingDialog = new FlippingImageViewLoadingDialog(getActivity(), R.layout.dialog_loading, getString(R.string.loading));
    }

    public void setLightsOut(View v) {
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
