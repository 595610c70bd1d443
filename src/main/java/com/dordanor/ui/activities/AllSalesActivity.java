/*
 * Hosts the all-sales grid fragment declared in the layout and wires the base activity's floating
 * action bar and cart helpers. It also builds one pull-to-refresh attacher that fragments fetch
 * through get(). The grid's scroll state is kept in retainedInstance: it is restored from the
 * non-configuration instance in onCreate, refreshed on each pause, and exposed through
 * getConfigurationInstance.
 */
package com.dordanor.ui.activities;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordanor.R;
import com.dordanor.ui.activities.helpers.FloatingActionBarHelper;
import com.dordanor.ui.activities.interfaces.GetRetainCustomNonConfigurationInstanceInterface;
import com.dordanor.ui.activities.interfaces.PullToRefreshProvider;
import com.dordanor.ui.fragments.AllSalesFragment;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * All sales screen that keeps the grid fragment's scroll state across configuration changes and
 * pauses, and hands its pull-to-refresh attacher to fragments through get().
 */
public class AllSalesActivity extends BaseFragmentActivity implements GetRetainCustomNonConfigurationInstanceInterface, PullToRefreshProvider {
    protected AllSalesFragment mAllSalesFragment;
    private final String TAG = AllSalesActivity.class.getName();
    private PullToRefreshAttacher mPullToRefreshAttacher;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
	// Fades in over the previous screen instead of the default transition.
	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	setContentView(R.layout.activity_all_sales);

	// Found by id in the inflated layout, so it must come after setContentView; it is null if the
	// layout lacks it.
	mAllSalesFragment = (AllSalesFragment) getSupportFragmentManager().findFragmentById(R.id.fr_all_sales);
	mFloatingActionBarHelper.setup((RelativeLayout) findViewById(R.id.action_bar_container), null);
	mShoppingCartHelper.setup((RelativeLayout) findViewById(R.id.add_to_cart_modal), (TextView) findViewById(R.id.cart_count_pill));
	mFloatingActionBarHelper.hideAddToCart();
	mFloatingActionBarHelper.setIsMainActivity();
	// Null on a fresh start; after a configuration change, the scroll state or 0 returned below.
	retainedInstance = getLastCustomNonConfigurationInstance();

	// headerLayout swaps the library's default header for the app's loading header view.
	PullToRefreshAttacher.Options opts = new PullToRefreshAttacher.Options();
	opts.headerLayout = R.layout.component_loading_header;
	mPullToRefreshAttacher = PullToRefreshAttacher.get(this, opts);
    }

	@Override
	protected void onResume() {
		super.onResume();
		mFloatingActionBarHelper.setCartTextVisibility();
		// Resets the feature spinner to ALL_SALES_SECTION each time the screen comes back to the
		// front.
		mFloatingActionBarHelper.setFeatureSelectSpinner(FloatingActionBarHelper.ALL_SALES_SECTION, false);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
	// Falls back to Integer 0 when the fragment is not in the layout.
	return (mAllSalesFragment!=null ? mAllSalesFragment.getScrollState() : 0);
    }

    /**
     * Holds what onRetainCustomNonConfigurationInstance returned before a configuration change, or
     * null on a fresh start; each pause overwrites it with the live scroll state.
     */
    protected Object retainedInstance;
    public Object getConfigurationInstance() {
        return retainedInstance;
    }

    @Override
    protected String getBaseEventName() {
        return "all_sales";
    }

    /**
     * Does nothing, so an add-to-cart query uses whatever setCurrentLocalSaleId stored, null by
     * default.
     */
    protected void setupLocalSaleId() {
        return;
    }
    @Override
    protected void onPause() {
	super.onPause();
	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	if(mAllSalesFragment != null) {
	    // Keeps getConfigurationInstance current each time the screen pauses.
	    retainedInstance = mAllSalesFragment.getScrollState();
	}
    }

    @Override
    public PullToRefreshAttacher get() {
	// Null until onCreate has run.
	return mPullToRefreshAttacher;
    }

}
