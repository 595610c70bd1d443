/*
 * Hosts HolidayBoxFragment under the floating action bar and the shopping cart helper, and keeps
 * the fragment's scroll state across recreation. onRetainCustomNonConfigurationInstance hands the
 * scroll state over, onCreate reads it back into retainedInstance, onPause refreshes it, and
 * getConfigurationInstance returns it.
 */
package com.dordanor.ui.activities;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordanor.R;
import com.dordanor.ui.activities.helpers.FloatingActionBarHelper;
import com.dordanor.ui.activities.interfaces.GetRetainCustomNonConfigurationInstanceInterface;
import com.dordanor.ui.fragments.HolidayBoxFragment;

public class HolidayBoxActivity extends BaseFragmentActivity implements GetRetainCustomNonConfigurationInstanceInterface{
	private final String TAG = HolidayBoxActivity.class.getName();
	
	protected Object retainedInstance;
	
	/**
	 * The Holiday fragment to base this class on
	 */
	protected HolidayBoxFragment mHolidayBoxFragment;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setContentView(R.layout.activity_holiday_box);
		
		// The fragment is taken from the inflated layout; the null checks in onPause and in the
		// retain method allow for it being absent.
		mHolidayBoxFragment = (HolidayBoxFragment)getSupportFragmentManager().findFragmentById(R.id.fr_holiday_box);
		
		mFloatingActionBarHelper.setup((RelativeLayout)findViewById(R.id.action_bar_container), null);
		mShoppingCartHelper.setup((RelativeLayout)findViewById(R.id.add_to_cart_modal), (TextView)findViewById(R.id.cart_count_pill));
		mFloatingActionBarHelper.hideAddToCart();
		mFloatingActionBarHelper.setIsMainActivity();
		
		// This is null on a fresh start and holds the previously retained scroll state after a
		// configuration change.
		retainedInstance = this.getLastCustomNonConfigurationInstance();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mFloatingActionBarHelper.setCartTextVisibility();
		mFloatingActionBarHelper.setFeatureSelectSpinner(FloatingActionBarHelper.ALL_SALES_SECTION, false);
		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Falls back to the Integer 0 when there is no fragment, so callers always receive a
		// non-null object.
		return mHolidayBoxFragment != null ? mHolidayBoxFragment.getScrollState() : 0;
	}
	
	@Override
	public Object getConfigurationInstance() {
		return retainedInstance;
	}
	
	@Override
	protected String getBaseEventName() {		
		return "all_products";
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Overriding the transition here makes the fade apply when leaving this screen as well as
		// when entering it.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		if(mHolidayBoxFragment != null) {
			retainedInstance = mHolidayBoxFragment.getScrollState();
		}
	}


	@Override
	protected void setupLocalSaleId() {
	}
}
