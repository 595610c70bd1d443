/*
 * Checkout screen for entering a new shipping address, shown with fade animations instead of the
 * default window transitions when it opens and when it pauses.
 */
package com.dordanor.ui.activities.checkout;

import android.os.Bundle;

import com.dordanor.R;
import com.dordanor.ui.activities.BaseCheckoutFragmentActivity;

/**
 * Asks for a new shipping address
 */
public class CheckoutNewAddressActivity extends BaseCheckoutFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Called right after the base onCreate so the fade replaces the default animation for this
		// screen's entry.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setContentView(R.layout.activity_checkout_new_address);
	}

	@Override
	protected String getPageSubTitle() {
		return getString(R.string.activity_new_shipping_address);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Uses the same fade pair for the transition that runs when this screen is paused or left.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected String getBaseEventName() {
		return "new_address_info";
	}
}
