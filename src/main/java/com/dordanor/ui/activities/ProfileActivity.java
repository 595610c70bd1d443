/*
 * Shows the profile editing layout under an action bar with a title, logo and Up button, and
 * finishes with RESULT_OK when any menu item is selected.
 */
package com.dordanor.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.dordanor.R;

public class ProfileActivity extends SimpleBaseFragmentActivity{
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_profile);
		
		ActionBar ab = getActionBar();
		ab.setTitle(getString(R.string.edit_your_profile));
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setLogo(getResources().getDrawable(R.drawable.icon_logo_default_action_bar));
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Every menu item, Up included, closes the screen with RESULT_OK.
		setResult(RESULT_OK);
		finish();
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getBaseEventName() {		
		return "profile";
	}
}
