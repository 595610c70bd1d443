package com.dordanor.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;

import com.dordanor.R;
import com.dordanor.core.util.PreferencesManager;

/**
 * First-use walkthrough (WalkthroughFragment in activity_walkthrough) offering sign up, log in or
 * skip. The fragment finishes this screen itself.
 */
public class WalkthroughActivity extends BaseLoginSignupActivity {
	private final String TAG = WalkthroughActivity.class.getName();

	protected boolean mSignupForResult = false;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_walkthrough);
		mSignupForResult = getIntent().getBooleanExtra("signup_for_result", false);

		// The walkthrough pages fill the screen
		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.hide();
		}
	}

	/**
	 * A caller waiting for a result gets RESULT_OK when the user is logged in by the time the
	 * walkthrough closes, and RESULT_CANCELED after a skip.
	 */
	@Override
	public void finish() {
		if (mSignupForResult && PreferencesManager.isLoggedIn(this)) {
			setResult(RESULT_OK);
		}
		super.finish();
	}

	@Override
	protected String getBaseEventName() {
		return "walkthrough";
	}
}
