package com.dordanor.ui.activities;

import android.os.Bundle;

import com.dordanor.core.util.PreferencesManager;

/**
 * Base of the walkthrough and the sign up / log in screen. With the extra "signup_for_result" a
 * caller waiting for a result gets RESULT_OK when the user is logged in by the time the screen
 * closes, and RESULT_CANCELED otherwise (a skip, or the login fragment finishing without one).
 */
public abstract class BaseLoginSignupActivity extends SimpleBaseFragmentActivity {
	private final String TAG = BaseLoginSignupActivity.class.getName();
	
	protected boolean mSignupForResult = false;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		mSignupForResult = getIntent().getBooleanExtra("signup_for_result", false);
	}

	@Override
	public void finish() {
		if (mSignupForResult && PreferencesManager.isLoggedIn(this)) {
			setResult(RESULT_OK);
		}
		super.finish();
	}
}
