/*
 * Checkout screen that shows the order confirmation layout; the base checkout activity gets its
 * subtitle and base event name from the overrides below.
 */
package com.dordanor.ui.activities.checkout;

import android.os.Bundle;

import com.dordanor.R;
import com.dordanor.ui.activities.BaseCheckoutFragmentActivity;

/**
 * Asks user to confirm order
 */
public class CheckoutCompleteOrderActivity extends BaseCheckoutFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		setContentView(R.layout.activity_checkout_complete_order);
	}
	
	@Override
	protected String getPageSubTitle() {
		return getString(R.string.activity_confirm_order);
	}

	@Override
	protected String getBaseEventName() {
		// Each checkout screen returns a different base event name here.
		return "checkout_complete_order";
	}
}
