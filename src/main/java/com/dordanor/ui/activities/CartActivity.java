/*
 * Cart screen built on the checkout base. It shows the cart layout, calls the cart helper's
 * no-argument setup once that layout is set, uses the shopping-cart string as the subtitle, and
 * reports its page as "cart".
 */
package com.dordanor.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.dordanor.R;

public class CartActivity extends BaseCheckoutFragmentActivity {

	private final String TAG = CartActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		setContentView(R.layout.activity_cart);

		mShoppingCartHelper.setup();

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Closes on any action-bar item without setting a result itself before finishing.
		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getPageSubTitle() {
		return getString(R.string.shopping_cart);
	}

	@Override
	protected String getBaseEventName() {
		return "cart";
	}

}
