/*
 * Sign-up screen that picks a layout by whether Google Play services are available, checks the
 * email and password fields, and then runs SignupTask to create the account. The task posts the
 * credentials through LoginApiHandler and, once signup succeeds, also fetches the user. It then
 * passes the response, or null, to the inherited handleDordaNorAccessTokenRequest with
 * SOURCE_NORMAL. mLoadingDialog and setupButtons are also inherited from the base class.
 */
package com.dordanor.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.beans.DordaNorAccessToken;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.core.util.BaseUtil;
import com.dordanor.core.util.Event;
import com.dordanor.core.util.exceptions.InvalidLoginException;
import com.dordanor.data.api.LoginApiHandler;
import com.dordanor.data.api.UserApiHandler;
import com.dordanor.ui.DordaNorUtil;

public class SignupFragment extends BaseLoginSignupFragment {
    private final String TAG = SignupFragment.class.getName();

    protected EditText mEmailAddress;

    protected EditText mConfirmPassword;

    protected EditText mPassword;

    protected Button mSignupButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        // Any exception from the availability check falls back to the layout without Google
        // sign-in.
        try {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getActivity()) == ConnectionResult.SUCCESS) {
                v = inflater.inflate(R.layout.fragment_signup, null);
            } else {
                v = inflater.inflate(R.layout.fragment_signup_no_google, null);
            }
        } catch (Exception e) {
            v = inflater.inflate(R.layout.fragment_signup_no_google, null);
        }

        // The inherited buttons are wired up before this class's own fields are looked up.
        setupButtons(v);

        mEmailAddress = (EditText)v.findViewById(R.id.email_address);
        mPassword = (EditText)v.findViewById(R.id.password);
        mConfirmPassword = (EditText)v.findViewById(R.id.confirm_password);

        mSignupButton = (Button)v.findViewById(R.id.signup_button);

        mSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pw = mPassword.getText().toString();
                String cPw = mConfirmPassword.getText().toString();
                String email = mEmailAddress.getText().toString();

                // Checks run in order and only the first failure is marked. Example: an empty
                // email with mismatched passwords shows only the email error.
                if (email == null || TextUtils.isEmpty(email) ) {
                    mEmailAddress.setError(SignupFragment.this.getString(R.string.please_enter_email_address));
                } else if (pw == null || TextUtils.isEmpty(pw)) {
                    mPassword.setError(SignupFragment.this.getString(R.string.please_enter_password));
                } else if (cPw == null || TextUtils.isEmpty(cPw) || !pw.equals(cPw)) {
                    mConfirmPassword.setError(SignupFragment.this.getString(R.string.please_make_sure_passwords_match));
                } else if (!DordaNorUtil.isValidEmail(mEmailAddress.getText())) {
                    mEmailAddress.setError(getString(R.string.please_enter_valid_email_address));
                } else if (!BaseUtil.isNetworkAvailable(getActivity())) {
                    DordaNorUtil.showNoConnectionToast(getActivity());
                } else {
                    // The email goes in at index 0 and the password at index 1, matching what
                    // doInBackground reads.
                    new SignupTask().execute(email, pw);
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden once, the window is set to keep it hidden, and then it is hidden
        // again, so it stays down when the screen resumes.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEmailAddress.getWindowToken(), 0);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        InputMethodManager inputManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mEmailAddress.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    class SignupTask extends AsyncTask<String, String, DordaNorResponse<DordaNorAccessToken>> {

        @Override
        protected void onPreExecute() {
            // The attempt is recorded before the dialog appears, whatever the outcome turns out to
            // be.
            Event.save("signup_attempt");
            mLoadingDialog.setLoadingText(getString(R.string.loggin_you_in));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse<DordaNorAccessToken> doInBackground(String... strings) {
            DordaNorResponse<DordaNorAccessToken> dordaNorResponse = null;
            try {
                dordaNorResponse = LoginApiHandler.signup(strings[0], strings[1], SignupFragment.this.getActivity());

                // The user is fetched only after a successful signup. A failure in that fetch is
                // swallowed and does not change the signup response.
                if (dordaNorResponse != null && dordaNorResponse.isSuccess()) {
                    try {
                        UserApiHandler.getUser(getActivity());
                    } catch (Exception ex) {
                        if (Constants.THROW_CAUGHT_EXCEPTIONS) Log.e(TAG, "Login Uncaught Exception", ex);
                    }
                }

            } catch (InvalidLoginException e) {
                if (Constants.THROW_CAUGHT_EXCEPTIONS) Log.e(TAG, "Signup Error", e);
                // A rejected signup still returns the server's response carried by the exception,
                // so its message can be handled; other exceptions give null.
                dordaNorResponse = e.getDordaNorResponse();
            } catch (Exception e) {
                if (Constants.THROW_CAUGHT_EXCEPTIONS) Log.e(TAG, "Signup Error", e);
                dordaNorResponse = null;
            }

            return dordaNorResponse;
        }

        @Override
        protected void onPostExecute(DordaNorResponse<DordaNorAccessToken> result) {
            // Every outcome, including null, goes through the shared base-class handler.
            SignupFragment.this.handleDordaNorAccessTokenRequest(result, SOURCE_NORMAL);
        }
    }
}
