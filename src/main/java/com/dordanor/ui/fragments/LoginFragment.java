/*
 * Shows an email-and-password login form with a forgot-password action. Each button checks its
 * fields on the UI thread, then runs the API call in an AsyncTask. Both tasks share the loading
 * dialog and `newLoadingDialog()` from the base class, and each `onPostExecute` checks `isAdded()`
 * before touching views. The layout depends on whether Google Play Services is available. A
 * completed login finishes the hosting activity.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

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

public class LoginFragment extends BaseLoginSignupFragment {

    private final String TAG = LoginFragment.class.getName();

    protected String mAccountName = "";

    private EditText mEmailAddress;
    private EditText mPassword;
    private Button mLoginButton;
    private Button mForgotButton;

    protected ImageButton mGooglePlusSignInButton;

    public static final int REQUEST_CODE_PLUS_CLIENT_FRAGMENT = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        try {
            // Only a `SUCCESS` status picks the Google layout. Any other status, or an exception
            // thrown by the check itself, falls back to the layout without Google sign-in.
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity())
                    == ConnectionResult.SUCCESS) {
                v = inflater.inflate(R.layout.fragment_login, null);
            } else {
                v = inflater.inflate(R.layout.fragment_login_no_google, null);

            }
        } catch (Exception ex) {
            v = inflater.inflate(R.layout.fragment_login_no_google, null);
        }

        setupButtons(v);

        mEmailAddress = (EditText) v.findViewById(R.id.email_address);
        mPassword = (EditText) v.findViewById(R.id.password);

        mLoginButton = (Button) v.findViewById(R.id.login_button);
        mForgotButton = (Button) v.findViewById(R.id.forgot_password_button);

        // This must run after the `findViewById` assignments above, because the listeners are
        // attached straight to `mLoginButton` and `mForgotButton` and would throw on null fields.
        bindClicks();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Attaches both click listeners. The login listener checks its fields in a fixed order: empty
     * email, then empty password, then email format. Only the first failing check sets an error,
     * so with both fields empty only the email field shows one. Neither listener starts a task
     * when the network check fails.
     */
    private void bindClicks() {
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(mEmailAddress.getText().toString())) {
                    mEmailAddress.setError(getString(R.string.please_enter_email_address));
                } else if (TextUtils.isEmpty(mPassword.getText().toString())) {
                    mPassword.setError(getString(R.string.please_enter_password));
                } else if (!DordaNorUtil.isValidEmail(mEmailAddress.getText())) {
                    mEmailAddress.setError(getString(R.string.please_enter_valid_email_address));
                } else {

                    if (!BaseUtil.isNetworkAvailable(getActivity())) {
                        DordaNorUtil.showNoConnectionToast(getActivity());
                    } else {
                        String email = mEmailAddress.getText().toString();
                        String pass = mPassword.getText().toString();
                        // The argument order matters: `LoginAsyncTask` reads the email from
                        // `strings[0]` and the password from `strings[1]`.
                        new LoginAsyncTask().execute(email, pass);
                    }

                }
            }
        });

        // Unlike login, the forgot-password action only requires a non-empty email. It does not
        // run the format check, so any text is sent to the API.
        mForgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(mEmailAddress.getText().toString())) {
                    mEmailAddress.setError(getString(R.string.please_enter_email_address));
                } else {

                    if (!BaseUtil.isNetworkAvailable(getActivity())) {
                        DordaNorUtil.showNoConnectionToast(getActivity());
                    } else {
                        String email = mEmailAddress.getText().toString();
                        new SendForgotPasswordEmailTask().execute(email);
                    }

                }
            }
        });
    }

    /**
     * Sends a password-reset email for the address passed as the first argument. Any exception in
     * the API call becomes a null result, which `onPostExecute` reports as a generic failure.
     */
    class SendForgotPasswordEmailTask extends AsyncTask<String, String , DordaNorResponse> {

        @Override
        protected void onPreExecute() {

            // The event log and dialog setup are wrapped so that a failure here does not stop the
            // task. The error is logged only when `Constants.THROW_CAUGHT_EXCEPTIONS` is set.
            try {
                Event.save("forgot_pw");
                mLoadingDialog.setLoadingText(getString(R.string.sending_forgot_pw_email));
                mLoadingDialog.show();
            }
            catch (Exception ex) {
                if(Constants.THROW_CAUGHT_EXCEPTIONS)
                    Log.e(getTag(), "Forgot pw Exception", ex);
            }
        }

        @Override
        protected DordaNorResponse doInBackground(String... strings) {
            DordaNorResponse response = null;
            try {
                response = UserApiHandler.sendForgotPasswordEmail(strings[0], getActivity());
            }
            catch (Exception ex) {
                if(Constants.THROW_CAUGHT_EXCEPTIONS)
                    Log.e(getTag(), "Forgot pw Exception", ex);
                response = null;
            }

            return response;
        }

        protected void onPostExecute(DordaNorResponse dordaNorResponse) {
            // Nothing is shown once the fragment has left its activity, e.g. after a rotation.
            if (!isAdded())
                return;
            // Called on every outcome that reaches this point, before one of three toasts is
            // chosen.
            newLoadingDialog();
            // There are three outcomes. A successful response shows the fixed "sent" message. An
            // unsuccessful response shows the server's own message. A null response, meaning an
            // exception was thrown, shows the generic error.
            if(dordaNorResponse != null && dordaNorResponse.isSuccess()){
                Toast.makeText(
                        getActivity(),
                        getString(R.string.sent_forgot_pw_email),
                        Toast.LENGTH_LONG
                ).show();
            } else if(dordaNorResponse != null){
                Toast.makeText(
                        getActivity(),
                        dordaNorResponse.getMessage(),
                        Toast.LENGTH_LONG
                ).show();
            } else {
                Toast.makeText(
                        getActivity(),
                        getString(R.string.something_went_wrong),
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }


    /**
     * Logs in with the email and password and returns the API response. It returns null whenever
     * `LoginApiHandler.login` throws, so a rejected login and a network or server failure end in
     * the same error message.
     */
    class LoginAsyncTask extends AsyncTask<String, String , DordaNorResponse<DordaNorAccessToken>> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Unlike the forgot-password task, this setup is not wrapped in a try block, so a
            // failure here propagates.
            Event.save("login_attempt");
            mLoadingDialog.setLoadingText(getString(R.string.loggin_you_in));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse<DordaNorAccessToken> doInBackground(String... strings) {
            DordaNorResponse<DordaNorAccessToken> response = null;
            try {
                response = LoginApiHandler.login(
                    strings[0],
                    strings[1],
                    getActivity()
                );
            }
            catch(InvalidLoginException invalidEx) {
                /*
                 Do not do anything here; the null response makes onPostExecute show the login error.
                */
            }
            catch(Exception ex) {
                // Other failures are logged only when the constants flag is set. Either way the
                // response stays null.
                if(Constants.THROW_CAUGHT_EXCEPTIONS)
                    Log.e(TAG, "Login Uncaught Exception", ex);
            }

            return response;
        }

        @Override
        protected void onPostExecute(DordaNorResponse<DordaNorAccessToken> response) {
            // Nothing is shown once the fragment has left its activity, e.g. after a rotation.
            if (!isAdded())
                return;
            // A null response puts the credentials error on the email field and keeps the user on
            // the form. Any non-null response hides the dialog, shows the success toast and
            // finishes the activity.
            if (response == null) {
                mEmailAddress.setError(getString(R.string.please_make_sure_login_info_correct));
                newLoadingDialog();
            } else {
                mLoadingDialog.hide();

                Toast tmpToast = Toast.makeText(
                        getActivity(),
                        "Good job, you logged in!",
                        Toast.LENGTH_LONG
                );

                tmpToast.show();
                getActivity().finish();

            }
        }

    }

}
