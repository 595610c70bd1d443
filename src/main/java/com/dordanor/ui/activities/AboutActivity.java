/*
 * Shows a fixed about screen with a titled action bar, logo and up arrow. Pressing any action-bar
 * item closes it with an OK result. It reports its page as "about" through getBaseEventName.
 */
package com.dordanor.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.dordanor.R;

public class AboutActivity extends SimpleBaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_about);

        ActionBar ab = getActionBar();
        ab.setTitle(getString(R.string.about_grand_st));
        ab.setDisplayHomeAsUpEnabled(true);
	ab.setLogo(getResources().getDrawable(R.drawable.icon_logo_default_action_bar));
	
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // There is no check of which item was pressed, so the up arrow and any other item all end
	    // the screen with RESULT_OK.
	    setResult(Activity.RESULT_OK);
	    finish();
	    return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getBaseEventName() {
        return "about";
    }
}
