/*
 * Shows the first-use walkthrough layout full screen by hiding the action bar. Sign-up and log-in
 * handling comes from BaseLoginSignupActivity, and this class gives it "walkthrough" as the base
 * for its event names.
 */
package com.dordanor.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;

import com.dordanor.R;

/**
 * First-use walkthrough (WalkthroughFragment in activity_walkthrough) offering sign up, log in or
 * skip. The fragment finishes this screen itself.
 */
public class WalkthroughActivity extends BaseLoginSignupActivity {
	private final String TAG = WalkthroughActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_walkthrough);

		// The walkthrough pages fill the screen
		ActionBar ab = getActionBar();
		// getActionBar returns null when the theme has no action bar, so there is nothing to hide.
		if (ab != null) {
			ab.hide();
		}
	}

	@Override
	protected String getBaseEventName() {
		return "walkthrough";
	}
}
