/*
 * Fetches an OAuth2 access token through GoogleAuthUtil for one account with the profile and email
 * scopes, after checking that Google Play services can serve the request. When that check fails,
 * it posts an error dialog to the UI thread through the caller's fragment and then throws. The
 * caller therefore handles that failure on the same GoogleAuthException path as other auth errors.
 */
package com.dordanor.data.api.google;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dordanor.ui.fragments.google.GooglePlusErrorDialogFragment;

import java.io.IOException;

/**
 * Gets the Google OAuth2 access token that the server's googleplus signup takes, for the account
 * the user picked. Blocks on the network, so it must run off the main thread.
 */
public class GooglePlusApiClient {

	/**
	 * A space-separated list of scopes after the oauth2: prefix; changing it changes what the user
	 * is asked to consent to.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email";

	private static final int REQUEST_CODE_PLAY_SERVICES_ERROR = 3;

	/**
	 * Without Google Play services the fragment shows the error dialog and no token is got. A
	 * UserRecoverableAuthException carries the intent that asks the user for consent.
	 */
	public static String getPlusAccessToken(Activity ctx, final Fragment fragment, String accountName)
			throws UserRecoverableAuthException, GoogleAuthException, IOException {
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
		if (status != ConnectionResult.SUCCESS) {
			// The check runs on the calling worker thread, but a dialog must be shown on the UI
			// thread, so it is posted. The throw below happens at once, usually before the dialog
			// appears.
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GooglePlusErrorDialogFragment.create(status, REQUEST_CODE_PLAY_SERVICES_ERROR)
							.show(fragment.getFragmentManager(), "google_plus_error");
				}
			});
			throw new GoogleAuthException("Google Play services unavailable: " + status);
		}
		// Blocks until the token arrives or an exception is thrown; when consent is still needed,
		// the caller must start the exception's intent and call again.
		return GoogleAuthUtil.getToken(ctx, accountName, SCOPE);
	}
}
