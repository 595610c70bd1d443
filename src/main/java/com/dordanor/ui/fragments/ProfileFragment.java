/*
 * Shows and edits the signed-in user's profile. Every onResume starts GetProfileTask, which
 * fetches the user in the background and, if it gets a user, fills the fields through updateUi.
 * updateUi also stores the loaded name in the name field's tag, and the save button compares
 * against it to refuse a save where neither the name nor the password changed. Saving runs
 * UpdateUserTask with four strings in a fixed order: it first switches the push setting, then
 * sends the update, and a successful response refills the form. Both tasks share one loading
 * dialog that is created in onCreate.
 */
package com.dordanor.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.User;
import com.dordanor.core.ui.views.FlippingImageViewLoadingDialog;
import com.dordanor.core.util.GcmUtil;
import com.dordanor.data.api.UserApiHandler;

public class ProfileFragment extends BaseFragment {
    private final String TAG = ProfileFragment.class.getName();

    protected EditText mName;

    protected EditText mEmail;

    protected EditText mNewPassword;

    protected EditText mOldPassword;

    protected EditText mNewPasswordConf;

    protected Button mSaveProfile;

    protected CheckBox mPushNotifications;

    protected FlippingImageViewLoadingDialog mLoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One dialog serves both tasks, and each task sets its own text before showing it.
        mLoadingDialog = new FlippingImageViewLoadingDialog(this.getActivity(), R.layout.dialog_loading, this.getString(R.string.loading));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_profile, null);

        mName = (EditText)v.findViewById(R.id.name);
        mEmail = (EditText)v.findViewById(R.id.email);
        mNewPassword = (EditText)v.findViewById(R.id.new_password);
        mOldPassword = (EditText)v.findViewById(R.id.old_password);
        mNewPasswordConf = (EditText)v.findViewById(R.id.new_password_conf);

        mPushNotifications = (CheckBox)v.findViewById(R.id.push_notifications);

        mSaveProfile = (Button)v.findViewById(R.id.complete_save_profile);

        mSaveProfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The tag holds the name as last loaded. Example: loaded "Ann", field still "Ann"
                // and new password empty gives this error, while "Anna" goes on. The email field
                // plays no part in this check.
                if (mName.getText().toString().equals((String) mName.getTag()) && TextUtils.isEmpty(mNewPassword.getText().toString())) {
                    mName.setError(getString(R.string.error_cant_edit_user_without_changing_anything));
                } else {
                    // validate new passwords entered
                    if (!mNewPassword.getText().toString().equals(mNewPasswordConf.getText().toString())) {
                        mNewPasswordConf.setError(getString(R.string.please_make_sure_passwords_match));
                    } else {
                        // The argument order must match the indexes UpdateUserTask reads. The
                        // checkbox becomes the string "true" or "false".
                        new UpdateUserTask().execute(
                                mName.getText().toString(),
                                mNewPassword.getText().toString(),
                                mOldPassword.getText().toString(),
                                mPushNotifications.isChecked()+""
                        );
                    }
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is reloaded on every resume, so any unsaved edits in the fields are
        // overwritten.
        new GetProfileTask().execute();
    }

    /**
     * Callers pass only responses with a non-null result.
     */
    private void updateUi(DordaNorResponse<User> userDordaNorResponse) {
        mName.setText(userDordaNorResponse.getResult().getName());

        // keep the saved name to detect whether it was edited
        mName.setTag(userDordaNorResponse.getResult().getName());

        mEmail.setText(userDordaNorResponse.getResult().getPrimaryEmail().getEmail());

        // keep the saved email alongside the field
        mEmail.setTag(userDordaNorResponse.getResult().getPrimaryEmail().getEmail());

        // A null push flag leaves the checkbox as it was.
        if (userDordaNorResponse.getResult().getGcmEnabled() != null) {
            mPushNotifications.setChecked(userDordaNorResponse.getResult().getGcmEnabled());
        }

        // clear password inputs
        mNewPasswordConf.setText("");
        mNewPassword.setText("");
        mOldPassword.setText("");
    }


    /*
    Async task with user info
    String[0] Name
    String[1] Password
    String[2] Old Password
    String[3] Push Notifications Enabled
     */
    class UpdateUserTask extends AsyncTask<String, String, DordaNorResponse<User>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The text is set each time, because GetProfileTask leaves the shared dialog showing
            // the plain loading text.
            mLoadingDialog.setLoadingText(getString(R.string.saving_user_info));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse<User> doInBackground(String... userData) {

            // update the push setting
            try {
                // a failure here should not stop the user update
                GcmUtil.setPushEnabled(Boolean.parseBoolean(userData[3]), getActivity());
            } catch (Exception ex) {
                // A push failure is logged only when the flag is set; otherwise it is dropped
                // silently and the update still runs.
                if (Constants.THROW_CAUGHT_EXCEPTIONS)
                    Log.e(TAG, "PUSH UPDATE ISSUE", ex);
            }

            return UserApiHandler.updateUser(userData[0], userData[1], userData[2], userData[3], getActivity());
        }

        @Override
        protected void onPostExecute(DordaNorResponse<User> userDordaNorResponse) {
            mLoadingDialog.hide();

            // There are three outcomes. Success with a user shows a toast and refills the form,
            // and an explicit failure shows the server's message. A null response, or success with
            // a null user, shows the generic error.
            if (userDordaNorResponse != null && userDordaNorResponse.getResult() != null && userDordaNorResponse.isSuccess()) {
                Toast t = Toast.makeText(ProfileFragment.this.getActivity(), getString(R.string.save_successful), Toast.LENGTH_LONG);
                t.show();
                updateUi(userDordaNorResponse);
            } else if (userDordaNorResponse != null && !userDordaNorResponse.isSuccess()){
                Toast t = Toast.makeText(ProfileFragment.this.getActivity(), userDordaNorResponse.getMessage(), Toast.LENGTH_LONG);
                t.show();
            } else {
                Toast t = Toast.makeText(ProfileFragment.this.getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG);
                t.show();
            }
        }
    }

    class GetProfileTask extends AsyncTask<Void, Void, DordaNorResponse<User>> {

        @Override
        protected void onPreExecute() {
            // Failures while showing the dialog are caught, so the fetch still goes ahead.
            try {
                super.onPreExecute();
                mLoadingDialog.setLoadingText(getString(R.string.loading));
                mLoadingDialog.show();
            } catch (Exception ex) {
                if (Constants.THROW_CAUGHT_EXCEPTIONS) Log.e(TAG, "GetProfile", ex);
            }
        }

        @Override
        protected DordaNorResponse<User> doInBackground(Void... voids) {
            // The value stays null if the fetch throws, and onPostExecute then shows the generic
            // error.
            DordaNorResponse<User> user = null;
            try {
                user = UserApiHandler.getUser(getActivity());
            } catch (Exception ex) {
                if (Constants.THROW_CAUGHT_EXCEPTIONS) Log.e(TAG, "GetProfile", ex);
            }

            return user;
        }

        @Override
        protected void onPostExecute(DordaNorResponse<User> userDordaNorResponse) {
            // Hiding the dialog and updating the UI are caught together, so an error in either
            // only gets logged.
            try {
                mLoadingDialog.hide();

                if (userDordaNorResponse != null && userDordaNorResponse.getResult() != null) {
                    updateUi(userDordaNorResponse);
                } else {
                    Toast t = Toast.makeText(ProfileFragment.this.getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG);
                    t.show();
                }
            } catch (Exception ex) {
                if (Constants.THROW_CAUGHT_EXCEPTIONS) Log.e(TAG, "GetProfile", ex);
            }
        }
    }
}
