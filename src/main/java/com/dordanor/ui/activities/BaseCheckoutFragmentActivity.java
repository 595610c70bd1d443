/*
 * Base for checkout screens. It creates a shopping-cart helper and a checkout helper that share
 * the support loader manager, and exposes them to fragments through ShoppingCartInterface and
 * CheckoutInterface. The action bar is set from getPageTitle and getPageSubTitle, which subclasses
 * may override. Each creation saves a load_page event whose data names the page given by the
 * abstract getBaseEventName, while onStart and onStop open and close analytics sessions. Results
 * for the wallet and authorization request codes go to the checkout fragment in the layout.
 */
package com.dordanor.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.core.util.Event;
import com.dordanor.ui.activities.helpers.CheckoutHelper;
import com.dordanor.ui.activities.helpers.ShoppingCartHelper;
import com.dordanor.ui.activities.helpers.interfaces.UpdateCartListener;
import com.dordanor.ui.activities.helpers.interfaces.UpdatePendingOrderListener;
import com.dordanor.ui.activities.interfaces.CheckoutInterface;
import com.dordanor.ui.activities.interfaces.ShoppingCartInterface;
import com.dordanor.ui.fragments.CartFragment;
import com.dordanor.ui.fragments.checkout.BaseWalletCheckoutFragment;

import org.json.JSONObject;

public abstract class BaseCheckoutFragmentActivity extends FragmentActivity implements ShoppingCartInterface, CheckoutInterface {
	protected ShoppingCartHelper mShoppingCartHelper;
	protected CheckoutHelper mCheckoutHelper;
	private final String TAG = BaseCheckoutFragmentActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		Event.init(this);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); 
		mShoppingCartHelper = new ShoppingCartHelper(this, getSupportLoaderManager());
                mCheckoutHelper = new CheckoutHelper(this, getSupportLoaderManager());

		ActionBar ab = getActionBar();
		// These overrides run while a subclass's onCreate is still inside super.onCreate. They
		// must not depend on anything the subclass sets up afterwards, such as its content view.
		ab.setTitle(getPageTitle());
		ab.setSubtitle(getPageSubTitle());
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setLogo(getResources().getDrawable(R.drawable.white_logo_actionbar));

		// Saved once per onCreate, so a recreated activity, for example after rotation, saves
		// another load_page event.
		saveInitialLoadEvent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}

	@Override
    	protected void onStart() {
        	super.onStart();
        	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        	EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}

        protected void saveInitialLoadEvent() {
                JSONObject job = getLoadData();
                Event.save(getLoadEvent(), job);
        }

        private String getLoadEvent() {
                return "load_page";
        }
        /**
         * Builds {"page_name": <event name>}. If put throws, the error is logged only when
         * THROW_CAUGHT_EXCEPTIONS is set, and the object is still returned without that key.
         */
        private JSONObject getLoadData() {
                JSONObject job = new JSONObject();
                try {
                        job.put("page_name", getBaseEventName());
                } catch(Exception ex) {
                        if(Constants.THROW_CAUGHT_EXCEPTIONS)
                                Log.e(TAG, "getLoadData", ex);
                }
                return job;
        }    

	@Override
	public ShoppingCartHelper getCartHelper() {
	    return mShoppingCartHelper;
	}

	@Override 
	public void addUpdateCartListener(UpdateCartListener ucl) {
		mShoppingCartHelper.addUpdateCartListener(ucl);
	}

	@Override
	public CheckoutHelper getCheckoutHelper() {
		return mCheckoutHelper;
	}

	@Override
	public void addUpdatePendingOrderListener(UpdatePendingOrderListener upol) {
		mCheckoutHelper.addUpdatePendingOrderListener(upol);
	}
 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Reports RESULT_CANCELED to the starting activity for any action-bar item, including the
	    // up arrow.
	    setResult(Activity.RESULT_CANCELED);
            finish();
		return super.onOptionsItemSelected(item);
	}


	protected String getPageTitle() {
		return getString(R.string.activity_checkout);
	}
	protected String getPageSubTitle() {
		return null;
	}

	/**
	 * Gives the page_name value placed in the load event saved by onCreate.
	 */
	protected abstract String getBaseEventName();

	@Override
	public void clearCartListeners() {
		mCheckoutHelper.clearCartListeners();	
	}

	@Override
	public void destroyCartLoader() {
		mShoppingCartHelper.destroyCartLoader();
	}

    // Results for these request codes go only to the nested checkout fragment
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case BaseWalletCheckoutFragment.REQUEST_CODE_RESOLVE_ERR:
            case CartFragment.INTENT_GET_WALLET_AUTH:
            case BaseWalletCheckoutFragment.REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET:
                // The fragment is looked up by id because it may be missing from the layout. When
                // it is missing, the result is dropped and not passed to super.
                if(getSupportFragmentManager().findFragmentById(R.id.fr_checkout_piece_fragment) != null) {
                    getSupportFragmentManager().findFragmentById(R.id.fr_checkout_piece_fragment).onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                // Other request codes take FragmentActivity's normal dispatch.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
