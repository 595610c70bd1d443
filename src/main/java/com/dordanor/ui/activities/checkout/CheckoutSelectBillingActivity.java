/*
 * Checkout screen that shows the layout for choosing a payment option; the base class gets its
 * subtitle and event name from these overrides.
 */
package com.dordanor.ui.activities.checkout;

import android.os.Bundle;

import com.dordanor.R;
import com.dordanor.ui.activities.BaseCheckoutFragmentActivity;

/**
 * Asks for billing information
 */
public class CheckoutSelectBillingActivity extends BaseCheckoutFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.activity_checkout_select_billing);
	}

	@Override
	protected String getPageSubTitle() {
		return getString(R.string.activity_select_payment_option);
	}
	@Override
	protected String getBaseEventName() {
		// Each checkout screen returns a different base event name here.
		return "checkout_select_billing";
	}
}
