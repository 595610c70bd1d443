/*
 * Lets the user switch push notifications on or off. Each time the fragment resumes, the checkbox
 * is reloaded from the stored setting. The save button passes the checkbox state to an AsyncTask,
 * which stores it locally and then updates the API while the loading dialog is shown.
 */
package com.dordanor.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.core.ui.views.FlippingImageViewLoadingDialog;
import com.dordanor.core.util.GcmUtil;

public class ManageSettingsFragment extends BaseFragment{

    private final String TAG = ManageSettingsFragment.class.getName();

    protected FlippingImageViewLoadingDialog mLoadingDialog;

    protected CheckBox mPushNotifications;
    protected Button mSaveProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The dialog is built in `onCreate`, which runs before `onCreateView`, so it exists before
        // the save button can start a task.
        mLoadingDialog = new FlippingImageViewLoadingDialog(
                getActivity(),
                R.layout.dialog_loading,
                getString(R.string.loading)
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manage_settings, null);

        mPushNotifications = (CheckBox) v.findViewById(R.id.push_notifications);
        mSaveProfile = (Button) v.findViewById(R.id.complete_save_settings);

        mSaveProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new UpdateNonUserTask().execute(mPushNotifications.isChecked());
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored value is re-read on every resume, so an unsaved change to the checkbox is
        // overwritten when the user returns to the screen.
        updateUi(GcmUtil.isPushEnabled(getActivity()));
    }


    private void updateUi(Boolean isEnabled) {
        mPushNotifications.setChecked(isEnabled);
    }

    /**
     * Takes the desired push state as its single argument. The response is returned but never
     * inspected.
     */
    class UpdateNonUserTask extends AsyncTask<Boolean, String, DordaNorResponse> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingDialog.setLoadingText(getString(R.string.saving_user_info));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse doInBackground(Boolean... userData) {
            // Store the push setting before updating the API
            GcmUtil.setPushEnabled( userData[0], getActivity() );

            DordaNorResponse response = null;
            try {
                // Only this call is inside the try block, so the local setting stays changed even
                // if the API update throws.
                response = GcmUtil.updateApiWithOldGcm(getActivity());
            }
            catch (Exception ex) {
                if(Constants.THROW_CAUGHT_EXCEPTIONS)
                    Log.e(TAG,"error in update non user", ex);
            }
            return response;
        }

        @Override
        protected void onPostExecute(DordaNorResponse result) {
            // The dialog is dismissed whatever the outcome, including a null result, and the user
            // gets no separate success or failure feedback.
            mLoadingDialog.dismiss();
        }
    }
}
