/*
 * Signs a user in or up with a Google account or with Facebook, swaps the provider's credential
 * for a backend access token, and opens the main activity on success. The Google path goes from a
 * button click to the account picker, then to GetGoogleAccessTokenTask. If Google asks for
 * consent, the consent screen's result reruns that task with the saved account name. The Facebook
 * path goes from the login button to the session callback, then to a Graph request for the user,
 * then to SignupWithFacebookTask. Both paths end in handleDordaNorAccessTokenRequest, and
 * mAccountName carries the picked account between the Google steps.
 */
package com.dordanor.ui.fragments;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dordanor.Constants;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.beans.DordaNorAccessToken;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.core.util.BaseUtil;
import com.dordanor.core.util.Event;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.data.api.LoginApiHandler;
import com.dordanor.data.api.google.GooglePlusApiClient;
import com.dordanor.ui.DordaNorUtil;

import java.io.IOException;
import java.util.Arrays;

/**
 * Shared base for the login and signup screens: wires Google account sign-in and the Facebook
 * login button, and sends both backend responses through handleDordaNorAccessTokenRequest.
 */
public class BaseLoginSignupFragment extends BaseFragment {

	private final String TAG = BaseLoginSignupFragment.class.getName();

	protected ImageButton mGooglePlusSignInButton;
	protected LoginButton mFacebookLoginButton;
	protected UiLifecycleHelper mUiHelper;
	/**
	 * Request codes checked in onActivityResult; any other code, or a result other than RESULT_OK,
	 * goes to the Facebook helper instead.
	 */
	public static final int INTENT_CHOOSE_ACCOUNT = 1;
	public static final int INTENT_REQUEST_AUTHORIZATION = 2;
	/**
	 * Source codes passed to handleDordaNorAccessTokenRequest; only SOURCE_GOOGLE changes its
	 * behaviour, by saving the picked account name.
	 */
	public static final int SOURCE_NORMAL = 1;
	public static final int SOURCE_GOOGLE = 2;
	public static final int SOURCE_FACEBOOK = 3;
	/**
	 * Google account chosen in the account picker; starts empty and is reused as the task argument
	 * when the consent screen returns.
	 */
	protected String mAccountName = "";
	protected String actionString;

	/**
	 * Relays every Facebook session state change to onSessionStateChange; handed to
	 * UiLifecycleHelper in onCreate.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Closes and clears any Facebook session that is already open, so the login button starts
		// logged out and a fresh open triggers the sign-up request.
		Session currSession = Session.getActiveSession();
		if (currSession != null && currSession.isOpened()) {
			currSession.closeAndClearTokenInformation();
		}

		// The helper tracks the Facebook session only if it receives the lifecycle calls forwarded
		// below and the activity results passed on from onActivityResult.
		mUiHelper = new UiLifecycleHelper(getActivity(), callback);
		mUiHelper.onCreate(savedInstanceState);
		actionString = getString(R.string.signing_up_with);
		// The account chosen in the picker outlives a rotation, for the consent step's retry.
		if (savedInstanceState != null)
			mAccountName = savedInstanceState.getString("google_account_name", "");
	}



	/**
	 * Each button is optional in the layout; a missing one stays null and is left unwired.
	 */
	protected void setupButtons(View v){

		if (v.findViewById(R.id.google_plus_sign_in_button) != null)
			mGooglePlusSignInButton = (ImageButton) v.findViewById(R.id.google_plus_sign_in_button);

		if (v.findViewById(R.id.fb_auth_button) != null) {
			mFacebookLoginButton = (LoginButton) v.findViewById(R.id.fb_auth_button);
			// Binding the login button to this fragment makes the Facebook login result come back
			// to this fragment's onActivityResult.
			mFacebookLoginButton.setFragment(this);
			mFacebookLoginButton.setReadPermissions(Arrays.asList("email","user_likes"));
		}


		if(mGooglePlusSignInButton != null){
			mGooglePlusSignInButton.setOnClickListener(mOnSignupGooglePlusListener);
		}
	}


	View.OnClickListener mOnSignupGooglePlusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checked before the picker opens, so a tap while offline only shows a toast.
			if (!BaseUtil.isNetworkAvailable(getActivity())) {
				DordaNorUtil.showNoConnectionToast(getActivity());
			} else {
				// Picker limited to accounts of type com.google; the choice comes back under
				// INTENT_CHOOSE_ACCOUNT.
				Intent intent = AccountPicker.newChooseAccountIntent(null, null,
						new String[]{"com.google"}, false, null, null, null, null);
				startActivityForResult(intent, INTENT_CHOOSE_ACCOUNT);
			}
		}
	};

	/**
	 * Turns a backend login response into UI. A non-null result with the success flag opens the
	 * home screen, saving the account name first for Google. A failed response toasts the server
	 * message, or a generic one if that is null, and no response toasts the generic message. A
	 * successful response whose result is null matches no branch and shows nothing. Any exception
	 * is swallowed and logged only when Constants.THROW_CAUGHT_EXCEPTIONS is set.
	 */
	protected void handleDordaNorAccessTokenRequest(DordaNorResponse<DordaNorAccessToken> result, int source) {
		try {
			newLoadingDialog();


			if (result != null && result.getResult() != null && result.isSuccess()) {
				//SUCCESS
				if(source == SOURCE_GOOGLE){
					// The same picked account is written under both preference keys.
					PreferencesManager.setPreferenceString(
							"google_auth_email_address",
							mAccountName,
							getActivity());
					PreferencesManager.setPreferenceString(
							"google_wallet_email_address",
							mAccountName,
							getActivity());

				}

				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {

					startHomeActivity();
				} else {
					startHomeActivity();
				}

			} else if (result != null && !result.isSuccess()) {

				Toast tmpToast = Toast.makeText(getActivity(),
						(result.getMessage() != null ? result.getMessage() : getString(R.string.something_went_wrong)),
						Toast.LENGTH_LONG
				);
				tmpToast.show();


			} else if (result == null) {

				Toast tmpToast = Toast.makeText(getActivity(),
						getString(R.string.something_went_wrong),
						Toast.LENGTH_LONG
				);
				tmpToast.show();

			}
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e(getTag(), "handleDordaNorAccessTokenRequest error", ex);
			}
		}
	}

	/**
	 * Runs on every Facebook session change; only an opened session, with the network up, starts
	 * the sign-up.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (!BaseUtil.isNetworkAvailable(getActivity())) {
			DordaNorUtil.showNoConnectionToast(getActivity());
		} else {
			if (state.isOpened()) {
				mLoadingDialog.setLoadingText(getString(R.string.loggin_you_in));
				mLoadingDialog.show();
				// Fetches the logged-in Facebook user asynchronously and hands it to the backend
				// sign-up task.
				Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {

						new SignupWithFacebookTask().execute(user);
					}
				});


			} else if (state.isClosed()) {
			}

		}


	}


	/**
	 * Lifecycle events are forwarded to UiLifecycleHelper so the Facebook session follows this
	 * fragment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mUiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mUiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mUiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mUiHelper.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putString("google_account_name", mAccountName);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == INTENT_CHOOSE_ACCOUNT && resultCode == Activity.RESULT_OK) {
			mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			newLoadingDialog();
			mLoadingDialog.show();
			new GetGoogleAccessTokenTask().execute(mAccountName);

		} else if (requestCode == INTENT_REQUEST_AUTHORIZATION && resultCode == Activity.RESULT_OK) {
			newLoadingDialog();
			mLoadingDialog.show();
			new GetGoogleAccessTokenTask().execute(mAccountName);

		} else {
			mUiHelper.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Gets a Google access token for the given account off the main thread and exchanges it with
	 * the backend for an app token.
	 */
	class GetGoogleAccessTokenTask extends AsyncTask<String, String, DordaNorResponse<DordaNorAccessToken>> {
		@Override
		protected void onPreExecute() {
			Event.save("signup_google_attempt");
			mLoadingDialog.setLoadingText(getString(R.string.loggin_you_in));
			mLoadingDialog.show();

		}

		@Override
		protected DordaNorResponse<DordaNorAccessToken> doInBackground(String... params) {

			String accessToken = null;
			try {
				accessToken = GooglePlusApiClient.getPlusAccessToken(getActivity(), BaseLoginSignupFragment.this, params[0]);
			} catch (UserRecoverableAuthException e) {

				// Consent is needed: status 1 plus the exception tells onPostExecute to launch
				// Google's consent intent instead of treating this as a failure.
				return new DordaNorResponse<DordaNorAccessToken>(1, e);
			} catch (GoogleAuthException e) {
			} catch (IOException e) {
			} catch (Exception ex) {

			}
			// Any other token failure leaves accessToken null, so the method returns null and the
			// user sees the generic error toast.
			if (accessToken != null && !TextUtils.isEmpty(accessToken)) {
				try {

					return LoginApiHandler.loginSignupWithGooglePlus(accessToken, getActivity());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;

		}

		@Override
		protected void onPostExecute(DordaNorResponse<DordaNorAccessToken> result) {
			// Nothing is started once the fragment has left its activity, e.g. after a rotation.
			if (!isAdded())
				return;
			if (result != null && result.getInAppStatus() != null && result.getInAppStatus().equals(1)
					&& result.getInAppException() != null) {
				// The consent screen's result returns as INTENT_REQUEST_AUTHORIZATION, which
				// reruns this task.
				Intent intent = ((UserRecoverableAuthException) result.getInAppException()).getIntent();
				startActivityForResult(intent, INTENT_REQUEST_AUTHORIZATION);
			} else {

				handleDordaNorAccessTokenRequest(result, SOURCE_GOOGLE);
			}
		}
	}

	/**
	 * Exchanges the Facebook Graph user with the backend off the main thread; an exception yields
	 * null, which is shown as the generic error.
	 */
	class SignupWithFacebookTask extends AsyncTask<GraphUser, String, DordaNorResponse<DordaNorAccessToken>> {
		@Override
		protected void onPreExecute() {
			Event.save("signup_facebook_attempt");
			mLoadingDialog.setLoadingText(getString(R.string.loggin_you_in));
			mLoadingDialog.show();

		}

		@Override
		protected DordaNorResponse<DordaNorAccessToken> doInBackground(GraphUser... graphUsers) {
			try {
				return LoginApiHandler.loginSignupWithFacebook(graphUsers[0], getActivity());
			} catch (Exception ex) {
				if (Constants.THROW_CAUGHT_EXCEPTIONS) {
					Log.e(TAG, "Facebook Error", ex);
				}
				return null;
			}

		}

		@Override
		protected void onPostExecute(DordaNorResponse<DordaNorAccessToken> result) {
			handleDordaNorAccessTokenRequest(result, SOURCE_FACEBOOK);
		}
	}

	/**
	 * Toasts a welcome, then brings MainActivity to the top with CLEAR_TOP, which removes
	 * activities above an existing instance. It finishes the host activity with RESULT_OK so its
	 * caller sees the success.
	 */
	protected void startHomeActivity() {
		try {
			Toast tmpToast = Toast.makeText(getActivity(), getString(R.string.welcome_to_grand_st), Toast.LENGTH_LONG);
			tmpToast.show();

		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e(TAG, "GcmScync", ex);
			}
		}

		// Return to the main activity and close this one
		Intent i = new Intent().setClass(
				getActivity(), MainActivity.class);
		i.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP);

		i.putExtra("restart_activity", true);
		getActivity().setResult(Activity.RESULT_OK);
		startActivity(i);
		getActivity().finish();
	}

}
