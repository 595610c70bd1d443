/*
 * Shows the settings layout under an action bar with a title, logo and Up button, and finishes
 * with RESULT_OK when any menu item is selected.
 */
package com.dordanor.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.dordanor.R;

public class ManageSettingsActivity extends SimpleBaseFragmentActivity{
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_manage_settings);
		
		ActionBar ab = getActionBar();
		ab.setTitle(getString(R.string.manage_your_settings));
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setLogo(getResources().getDrawable(R.drawable.icon_logo_default_action_bar));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Every menu item, the Up button included, ends the activity with RESULT_OK before the
		// base handling runs.
		setResult(RESULT_OK);
		finish();
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected String getBaseEventName() {		
		return "profile";
	}
}
