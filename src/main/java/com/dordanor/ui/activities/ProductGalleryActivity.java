/*
 * Shows the product gallery layout with the action bar hidden, and finishes with RESULT_OK on any
 * menu item.
 */
package com.dordanor.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;

import com.dordanor.R;

public class ProductGalleryActivity extends SimpleBaseFragmentActivity{
	
	private Boolean isActionBarHidden = false;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_product_gallery);
		
		ActionBar ab = getActionBar();
		// The bar is hidden at once; Up and the logo are still configured for when it is shown.
		ab.hide();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setLogo(getResources().getDrawable(R.drawable.icon_logo_default_action_bar));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		setResult(RESULT_OK);
		finish();
		
		return super.onOptionsItemSelected(item);
	}
	/**
	 * A one-shot 2-second timer whose onFinish hides the action bar.
	 */
	CountDownTimer mCountDownToRemoveActionBar = new CountDownTimer(2000, 2000) {		
		@Override
		public void onTick(long millisUntilFinished) {			
		}		
		@Override
		public void onFinish() {
			ActionBar ab = getActionBar();
			ab.hide();
		}
	};

	@Override
	protected String getBaseEventName() {
		// Returning null gives no page name. Android's JSONObject.put removes the key when the
		// value is null, so the load_page event is saved without page_name.
		return null;
	}
}
