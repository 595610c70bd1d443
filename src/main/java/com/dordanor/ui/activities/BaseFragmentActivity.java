/*
 * Base for browsing screens that have a floating action bar and an add-to-cart modal. onCreate
 * builds both helpers and an invalid-login handler. onResume installs the add-to-cart click
 * handler, which sends signed-out users to signup and handles wait-list buttons by their view tag.
 * Otherwise it starts a loader that reads the current sale's options from the content provider,
 * fills the cart helper, shows it and then destroys itself. Subclasses name the page through
 * getBaseEventName and can pick the sale through setCurrentLocalSaleId or the setupLocalSaleId
 * hook, which the loader calls just before it queries.
 */
package com.dordanor.ui.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.beans.Inventory;
import com.dordanor.beans.SaleOption;
import com.dordanor.beans.SalePhoto;
import com.dordanor.core.ui.views.FlippingImageViewLoadingDialog;
import com.dordanor.core.util.Event;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.data.provider.model.DbSaleOption;
import com.dordanor.ui.activities.helpers.FloatingActionBarHelper;
import com.dordanor.ui.activities.helpers.ShoppingCartHelper;
import com.dordanor.ui.activities.interfaces.UserInvalidLoginListener;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseFragmentActivity extends FragmentActivity {
    protected FloatingActionBarHelper mFloatingActionBarHelper;
    protected ShoppingCartHelper mShoppingCartHelper;
    protected FlippingImageViewLoadingDialog mLoadingDialog;
    /**
     * Local database id of the current sale. When it is null or not positive, no add-to-cart query
     * is built.
     */
    protected Long currentLocalSaleId;
    private final String TAG = BaseFragmentActivity.class.getName();
    /**
     * Used by initLoader, getLoader and destroyLoader below. It must differ from any other loader
     * id on this activity's loader manager, because initLoader returns an existing loader that has
     * the same id.
     */
    protected final int ADD_TO_CART_SALE_LOADER = 999;

    LoaderManager.LoaderCallbacks<Cursor> addToCartSaleLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // Lets a subclass fill currentLocalSaleId right before it is read.
            setupLocalSaleId();
            if(currentLocalSaleId != null && currentLocalSaleId > 0) {
                // Column order matters because onLoadFinished reads by position. For example,
                // index 4 is price, 7 and 8 are the two Inventory counts, and 9 is sticker price.
                // Index 1 is fetched but not read.
                String[] projection = {"sale_option.server_id", "sale_option._id",
                        "sale_option.name", "sale_option.photo_url",
                        "sale_option.price", "sale_option.option_name", 
                        "sale_option.option_type", "sale_option.inventory_remaining",
                        "sale_option.amount_in_carts", "sale_option.sticker_price"
                };
                        

                return new CursorLoader(BaseFragmentActivity.this, DbSaleOption.CONTENT_URI, projection, 
                        "sale_option.sale_id = ?", new String[] {currentLocalSaleId.toString()}, null);
            } else {
                return null;
            }
        }
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            ArrayList<SaleOption> options = new ArrayList<SaleOption>();
            // Each row becomes one SaleOption. An empty cursor still opens the modal, with an
            // empty list.
            while(cursor.moveToNext()) {
                options.add(new SaleOption(cursor.getLong(0), 
                            cursor.getString(2),
                            new SalePhoto(cursor.getString(3)),
                            BigDecimal.valueOf(cursor.getDouble(4)),
                            new Inventory(cursor.getInt(7), cursor.getInt(8)),
                            cursor.getString(5),
                            cursor.getString(6),
                            BigDecimal.valueOf(cursor.getDouble(9))));
            }
            mShoppingCartHelper.setupSale(options);
            mShoppingCartHelper.show();
            // Destroyed after one delivery so that the next tap's initLoader creates a new loader
            // and queries again, instead of reusing this finished one.
            getSupportLoaderManager().destroyLoader(ADD_TO_CART_SALE_LOADER);
        }
        public void onLoaderReset(Loader<Cursor> saleLoader) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Event.init(this);  
        mFloatingActionBarHelper = new FloatingActionBarHelper(this);
        mShoppingCartHelper = new ShoppingCartHelper(this, getSupportLoaderManager());
        // When an invalid login is reported for a user who was logged in, the preferences are
        // wiped, a message is shown and signup is launched. Nothing happens if the user is already
        // logged out.
        mShoppingCartHelper.setInvalidLoginListener(new UserInvalidLoginListener () {
            public void notifyInvalid() {
                if(PreferencesManager.isLoggedIn(BaseFragmentActivity.this)) {
                    PreferencesManager.clearPreferences(BaseFragmentActivity.this);
                    // Keep the first-use screen from showing again after the preferences were cleared
                    PreferencesManager.setPreferenceBoolean("has_seen_first_use", true, BaseFragmentActivity.this);
                    Toast.makeText(BaseFragmentActivity.this, getString(R.string.logged_out_sorry), Toast.LENGTH_LONG).show();
                    mFloatingActionBarHelper.launchSignup();
                }
            }
        });
        saveInitialLoadEvent();
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume. The pressed view's tag chooses the action: "wait_list_button"
        // adds the current sale to the wait list, "remove_wait_list_button" removes it, and any
        // other view, including an untagged one, starts the add-to-cart loader.
        mFloatingActionBarHelper.setAddToCartListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                if(!PreferencesManager.isLoggedIn(BaseFragmentActivity.this)) {
                    mFloatingActionBarHelper.launchSignup();
                } else if(v.getTag() != null && v.getTag().toString().equals("wait_list_button")) { 
                        mFloatingActionBarHelper.addToWaitList(currentLocalSaleId);
                } else if (v.getTag() != null && v.getTag().toString().equals("remove_wait_list_button")){
                        mFloatingActionBarHelper.removeFromWaitlist(currentLocalSaleId);
                } else {
                    // While a loader with this id is still active, initLoader reuses it, so
                    // repeated taps before it finishes start no second query.
                    getSupportLoaderManager().initLoader(ADD_TO_CART_SALE_LOADER, null, addToCartSaleLoader); 
                    getSupportLoaderManager().getLoader(ADD_TO_CART_SALE_LOADER);
                }
            }
        });
        mFloatingActionBarHelper.bringNavToTop();
        mShoppingCartHelper.destroyCartLoader();
        mShoppingCartHelper.getCart();

	AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }
    @Override
    protected void onPause() {
	super.onPause();
	mFloatingActionBarHelper.hideExtraMenuOptions();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        EasyTracker.getInstance(this).activityStart(this);
        // Unlike saveInitialLoadEvent, which runs once per creation with a JSON payload, this
        // saves load_page with the bare page name on every start, including each return from
        // another screen.
        Event.save("load_page", getBaseEventName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    public void onBackPressed() {
        // Back first closes a visible add-to-cart modal. Only a later press leaves the activity.
        if(mShoppingCartHelper != null && mShoppingCartHelper.isVisible()) {
            mShoppingCartHelper.hide();
        } else  {
            super.onBackPressed();
        }
    }

    protected abstract String getBaseEventName();
    
    protected void saveInitialLoadEvent() {
        JSONObject job = getLoadData();
        Event.save(getLoadEvent(), job);
    }

    private String getLoadEvent() {
        return "load_page";
    }

    protected void newLoadingDialog() {
        mLoadingDialog = new FlippingImageViewLoadingDialog(this, 
            R.layout.dialog_loading, getString(R.string.loading));
    }

    /**
     * Returns {"page_name": <event name>}. If put throws, the error is logged only under
     * THROW_CAUGHT_EXCEPTIONS, and the object comes back without the key.
     */
    public JSONObject getLoadData() {
        JSONObject job = new JSONObject();
        try {
            job.put("page_name", getBaseEventName());
        } catch(Exception ex) {
            if(Constants.THROW_CAUGHT_EXCEPTIONS)
                Log.e(TAG, "getLoadData", ex);
        }
        return job;
    }
    protected void setCurrentLocalSaleId(Long localSaleId) {
        currentLocalSaleId = localSaleId;
    }
    /**
     * Called by the add-to-cart loader before it reads currentLocalSaleId. It is empty by default.
     */
    protected void setupLocalSaleId() {
    }
}
