/*
 * Final checkout screen: on creation it empties the cart through the helper inherited from the
 * base class. Both the action bar item and the back key open the main screen and finish this one
 * instead of going back a checkout step.
 */
package com.dordanor.ui.activities.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.ui.activities.BaseCheckoutFragmentActivity;

/**
 * Thank user for purchase
 */
public class CheckoutThanksActivity extends BaseCheckoutFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.activity_checkout_thanks);
		// Runs on every creation of this activity, so the cart is emptied whenever the thanks
		// screen is built.
		mShoppingCartHelper.clearCart();
	}

	@Override
	protected String getPageTitle() {
		return getString(R.string.activity_order_complete);
	}

	@Override
	protected String getPageSubTitle() {
		return getString(R.string.activity_back_to_go_home);
	}

	@Override
	protected String getBaseEventName() {
		return "checkout_complete_thanks";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = new Intent().setClass(this, MainActivity.class);
		// CLEAR_TOP finishes activities stacked above an existing MainActivity in the task, so the
		// checkout screens are removed.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();

		// Any selected item leads home; the base handler's result is still returned.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Same navigation as the options item, without calling the default back behavior.
		Intent i = new Intent().setClass(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
}
