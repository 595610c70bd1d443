/*
 * Drives an add-to-cart modal and keeps a local copy of the shopping cart in step with the server.
 * Network work runs in AsyncTasks (load, add, remove, clear), which write into a local cart table
 * through DordaNorDB. Afterwards the tasks restart one cursor loader over that table, and its
 * callback rebuilds a Cart from the rows, stores it and sends an UpdateCartEvent to every
 * registered listener. One of those listeners drives the cart-size pill. Only setup(container,
 * pill) binds the modal views, so show, isVisible, setupSale and the button handlers depend on it
 * having run with a non-null container.
 */
package com.dordanor.ui.activities.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.beans.Cart;
import com.dordanor.beans.CartItem;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.SaleOption;
import com.dordanor.core.util.BaseUtil;
import com.dordanor.core.util.Event;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.core.util.serializers.StockError;
import com.dordanor.core.util.sql.DordaNorDB;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;
import com.dordanor.data.api.CartApiHandler;
import com.dordanor.data.provider.model.DbCart;
import com.dordanor.ui.DordaNorUtil;
import com.dordanor.ui.activities.CartActivity;
import com.dordanor.ui.activities.ProductStoryPagerActivity;
import com.dordanor.ui.activities.helpers.bean.UpdateCartEvent;
import com.dordanor.ui.activities.helpers.interfaces.UpdateCartListener;
import com.dordanor.ui.activities.interfaces.UserInvalidLoginListener;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.senab.bitmapcache.CacheableImageView;

public class ShoppingCartHelper {

    /**
     * Log tag used only by destroyCartLoader.
     */
    private final String TAG = ShoppingCartHelper.class.getName();

    /**
     * Static, so it is shared by every helper instance; it is stamped when a server load succeeds
     * and when the local cart is cleared.
     */
    private static Date lastCartPull = null;

    // Shopping Cart stuff
    protected LoaderManager mLoaderManager;
    /**
     * The same id is passed to initLoader, restartLoader and destroyLoader, so all of them act on
     * a single loader within this LoaderManager.
     */
    private final int GET_CART_LOADER = 1;
    /**
     * Starts as an empty Cart and is replaced as a whole each time the loader delivers rows; it is
     * never edited in place.
     */
    protected Cart mShoppingCart;
    protected Context mContext;

    /**
     * Copy-on-write, so cartUpdated iterates a snapshot, and a listener added while events are
     * being sent cannot cause a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<UpdateCartListener> mUpdateCartListeners;

    protected RelativeLayout mContainer;
    protected Spinner mQuantitySpinner;
    protected CacheableImageView mProductImage;
    protected TextView mProductOptionId;
    protected Spinner mProductText;
    protected TextView mProductPrice;
    protected Button mCancel;

    protected LinearLayout mCartContinueShopping;


    protected Button mAddToCart;
    protected TextView mCartSize;


    protected DrawableManager mDrawableManager;

    protected ArrayList<View> thingsToBringToFront;

    protected RelativeLayout mInnerContainer;
    /**
     * Created by setupSale; the option spinner's selection listener reads the chosen SaleOption
     * from it by position.
     */
    protected SaleOptionAdapter mSaleOptionAdapter;

    /**
     * Called only when a cart load comes back with HTTP 401; while it is null, a 401 is ignored.
     */
    protected UserInvalidLoginListener mUserInvalidLoginListener;

    protected LinearLayout mAddToCartSuggested;
    protected LinearLayout mAddToCartModalItemContainer;
    protected LinearLayout mAddToCartLoading;
    /**
     * Slots 2 and 3 (containers, clickables, images, texts) stay null when the layout lacks them,
     * and every later use of them checks for null first.
     */
    protected RelativeLayout mSuggestedProductContainer1;
    protected RelativeLayout mSuggestedProductContainer2;
    protected RelativeLayout mSuggestedProductContainer3;
    protected ImageView mSuggestedProductClickable1;
    protected ImageView mSuggestedProductClickable2;
    protected ImageView mSuggestedProductClickable3;
    protected Button mAddToCartCheckout;
    protected Button mAddToCartContinueShopping;
    protected LinearLayout mCartCancelContainer;
    protected CacheableImageView mSuggestedProductImage1;
    protected CacheableImageView mSuggestedProductImage2;
    protected CacheableImageView mSuggestedProductImage3;
    protected TextView mSuggestedProductText1;
    protected TextView mSuggestedProductText2;
    protected TextView mSuggestedProductText3;

    /**
     * Only stores the context and loader manager and creates empty state; no views are bound and
     * no loading starts until one of the setup overloads runs.
     */
    public ShoppingCartHelper(Context ctx, LoaderManager lm){
        mContext = ctx;
        mLoaderManager = lm;

        mDrawableManager = new DrawableManager(mContext);
        thingsToBringToFront = new ArrayList<View>();

        mShoppingCart = new Cart();

        mUpdateCartListeners = new CopyOnWriteArrayList<UpdateCartListener>();
    }

    /**
     * Starts cart loading without binding any modal views, for callers that need only cart data
     * and listeners.
     */
    public void setup(){
        this.setup(null, null);
    }

    public void setInvalidLoginListener(UserInvalidLoginListener uInvalidListener){
        this.mUserInvalidLoginListener = uInvalidListener;
    }

    /**
     * Quantities 0 through 9, where each index equals its value. The add button relies on this
     * because it passes the spinner's item id (the position) as the quantity, and 0 there means
     * remove.
     */
    public ArrayList<Integer> getQuantityList(){
        ArrayList<Integer> qtys = new ArrayList<Integer>();
        qtys.add(0);
        qtys.add(1);
        qtys.add(2);
        qtys.add(3);
        qtys.add(4);
        qtys.add(5);
        qtys.add(6);
        qtys.add(7);
        qtys.add(8);
        qtys.add(9);

        return qtys;
    }

    /**
     * When a container is given, views are bound before bindButtons and addLocalListeners because
     * both use those fields. Then, with or without a container, a server refresh starts and the
     * loader is initialised. The pill listener is registered before initLoader so that a result
     * delivered at once by an already existing loader still reaches the pill.
     */
    public void setup(RelativeLayout container, TextView cartSizePill){
        if (container != null){
            mContainer = container;
            mContainer.bringToFront();
            mQuantitySpinner = (Spinner)mContainer.findViewById(R.id.add_to_cart_modal_quantity);

            mProductImage = (CacheableImageView)mContainer.findViewById(R.id.add_to_cart_modal_item_image);
            mProductText = (Spinner)mContainer.findViewById(R.id.add_to_cart_modal_item_option);
            mProductPrice = (TextView)mContainer.findViewById(R.id.add_to_cart_modal_item_price);
            mCancel = (Button)mContainer.findViewById(R.id.add_to_cart_modal_cancel_btn);
            mAddToCart = (Button)mContainer.findViewById(R.id.add_to_cart_modal_add_to_cart_btn);
            mProductOptionId = (TextView)mContainer.findViewById(R.id.add_to_cart_modal_item_option_id);
            mInnerContainer = (RelativeLayout)mContainer.findViewById(R.id.add_to_cart_modal_inside_container);
            mAddToCartSuggested = (LinearLayout)mContainer.findViewById(R.id.add_to_cart_suggested);
            mAddToCartModalItemContainer = (LinearLayout)mContainer.findViewById(R.id.add_to_cart_modal_item_container);
            mAddToCartLoading = (LinearLayout)mContainer.findViewById(R.id.add_to_cart_loading);
            mAddToCartCheckout = (Button)mContainer.findViewById(R.id.add_to_cart_checkout);
            mAddToCartContinueShopping = (Button)mContainer.findViewById(R.id.add_to_cart_continue_shopping);
            mCartContinueShopping = (LinearLayout)mContainer.findViewById(R.id.single_continue_shopping);
            mCartCancelContainer = (LinearLayout)mContainer.findViewById(R.id.cancel_add_container);
            mSuggestedProductImage1 = (CacheableImageView)mContainer.findViewById(R.id.suggested_product_image_1);
            mSuggestedProductText1 = (TextView)mContainer.findViewById(R.id.suggested_product_text_1);
            mSuggestedProductContainer1 = (RelativeLayout)mContainer.findViewById(R.id.suggested_product_container_1);
            mSuggestedProductClickable1 = (ImageView)mContainer.findViewById(R.id.clickable_suggested_1);
            // Whether the second image view exists decides whether slot 2 is bound at all; slot 3
            // is decided the same way below.
            if(mContainer.findViewById(R.id.suggested_product_image_2) != null){
                mSuggestedProductImage2 = (CacheableImageView)mContainer.findViewById(R.id.suggested_product_image_2);
                mSuggestedProductText2 = (TextView)mContainer.findViewById(R.id.suggested_product_text_2);
                mSuggestedProductContainer2 = (RelativeLayout)mContainer.findViewById(R.id.suggested_product_container_2);
                mSuggestedProductClickable2 = (ImageView)mContainer.findViewById(R.id.clickable_suggested_2);
            }
            if(mContainer.findViewById(R.id.suggested_product_image_3) != null){
                mSuggestedProductImage3 = (CacheableImageView)mContainer.findViewById(R.id.suggested_product_image_3);
                mSuggestedProductText3 = (TextView)mContainer.findViewById(R.id.suggested_product_text_3);
                mSuggestedProductContainer3 = (RelativeLayout)mContainer.findViewById(R.id.suggested_product_container_3);
                mSuggestedProductClickable3 = (ImageView)mContainer.findViewById(R.id.clickable_suggested_3);
            }

            mCartSize = cartSizePill;
            // Hidden first, then shown for logged-in users; the local listener hides it again
            // whenever the cart's total quantity is zero.
            mCartSize.setVisibility(View.GONE);

            ArrayList<Integer> quantities = getQuantityList();
            mQuantitySpinner.setAdapter(new QuantityAdapter(quantities));
            // Position 1 is quantity 1, the default; false means the change is not animated.
            mQuantitySpinner.setSelection(1, false);

            bindButtons();
            addLocalListeners();

            if (!PreferencesManager.isLoggedIn(mContext)){
                mCartSize.setVisibility(View.GONE);
            } else {
                mCartSize.setVisibility(View.VISIBLE);
            }
        }

        // Runs alongside initLoader: the loader delivers whatever the table already holds, and the
        // task later replaces the rows with server data and restarts the loader.
        new LoadShoppingCartTask(mContext).execute();
        mLoaderManager.initLoader(GET_CART_LOADER, null, shoppingCartLoader);
    }

    private Context getContext(){
        return mContext;
    }

    private void bindButtons(){
        // A tap on the dimmed area around the panel closes the modal. The inner panel's own empty
        // click listener consumes taps inside it, so they do not fall through to this one.
        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShoppingCartHelper.this.hide();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShoppingCartHelper.this.hide();
            }
        });

        mAddToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Climbs two parents from the button to reach the modal's quantity spinner and
                // option-id view. The Long tag was set by updateAddToCartDisplay, and the selected
                // item id equals the quantity because QuantityAdapter uses the position as the id.
                Spinner qty = (Spinner)((View)v.getParent().getParent()).findViewById(R.id.add_to_cart_modal_quantity);
                TextView optId = (TextView)((View)v.getParent().getParent()).findViewById(R.id.add_to_cart_modal_item_option_id);
                ShoppingCartHelper.this.addToCart((Long)optId.getTag(), (int)qty.getSelectedItemId());
            }
        });

        mQuantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                // Starts at the selected item view's parent and climbs at most three more levels
                // looking for price_and_quantity_container. Any failure is swallowed, such as a
                // missing view or a price tag that setupSale has not set yet, and the price text
                // then stays unchanged.
                try{
                    View parent = (View)view.getParent();
                    if (parent.getId() != R.id.price_and_quantity_container){
                        parent = (View)parent.getParent();
                    }
                    if (parent.getId() != R.id.price_and_quantity_container){
                        parent = (View)parent.getParent();
                    }
                    if (parent.getId() != R.id.price_and_quantity_container){
                        parent = (View)parent.getParent();
                    }

                    TextView price = (TextView)parent.findViewById(R.id.add_to_cart_modal_item_price);
                    // The "$0" pattern prints whole dollars with half-even rounding: a base price
                    // of 12.50 at position 3 gives 37.5, shown as "$38", and position 0 shows
                    // "$0".
                    DecimalFormat df = new DecimalFormat("$0");
                    // get the base price
                    Double pbase = ((BigDecimal)price.getTag()).doubleValue();
                    price.setText(df.format(pbase * position));
                } catch (Exception ec) {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        mInnerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                return;
            }
        });

        mAddToCartContinueShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShoppingCartHelper.this.hide();
            }
        });

        // Opens the full cart screen and closes the modal behind it.
        mAddToCartCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open up the cart activity
                Intent i = new Intent().setClass(ShoppingCartHelper.this.mContext, CartActivity.class);
                ShoppingCartHelper.this.mContext.startActivity(i);
                ShoppingCartHelper.this.hide();
            }
        });

        // The container's tag holds the suggested product's permalink, written by
        // AddToShoppingCartTask, and it is sent as "sale.identifier". CLEAR_TOP closes any
        // activities above an existing instance of the story screen in the task.
        mSuggestedProductContainer1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open up the product story
                Intent i = new Intent().setClass(ShoppingCartHelper.this.mContext, ProductStoryPagerActivity.class);
                i.putExtra("sale.identifier", (String)view.getTag());
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ShoppingCartHelper.this.mContext.startActivity(i);
                ShoppingCartHelper.this.hide();
            }
        });

        if (mSuggestedProductContainer2 != null){
            mSuggestedProductContainer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // open up the product story
                    Intent i = new Intent().setClass(ShoppingCartHelper.this.mContext, ProductStoryPagerActivity.class);
                    i.putExtra("sale.identifier", (String)view.getTag());
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ShoppingCartHelper.this.mContext.startActivity(i);
                    ShoppingCartHelper.this.hide();
                }
            });
        }

        if (mSuggestedProductContainer3 != null){
            mSuggestedProductContainer3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // open up the product story
                    Intent i = new Intent().setClass(ShoppingCartHelper.this.mContext, ProductStoryPagerActivity.class);
                    i.putExtra("sale.identifier", (String)view.getTag());
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ShoppingCartHelper.this.mContext.startActivity(i);
                    ShoppingCartHelper.this.hide();
                }
            });
        }


    }

    /**
     * Registers the pill listener: it shows the total quantity when the cart and its item list are
     * non-null and the total is non-zero, and hides the pill otherwise. Listeners are never
     * removed.
     */
    private void addLocalListeners(){
        addUpdateCartListener(new UpdateCartListener() {
            @Override
            public void onUpdate(UpdateCartEvent event) {
                if (event.getCart() != null && event.getCart().getItems() != null && event.getCart().getTotalQuantity() != 0){
                    mCartSize.setText(event.getCart().getTotalQuantity() + "");
                    mCartSize.setVisibility(View.VISIBLE);
                } else {
                    mCartSize.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The network check comes first, so offline taps neither log an event nor start a task. A
     * quantity of 0 routes to removing the whole option. Any other quantity is widened to long
     * because the add task takes Long varargs: option id first, quantity second.
     */
    public void addToCart(Long saleOptionId, Integer qty){
        // do connection check
        if (!BaseUtil.isNetworkAvailable(mContext)) {
            DordaNorUtil.showNoConnectionToast(mContext);
            return;
        } else if (qty.equals(0)){
            Event.save("remove_from_cart");
            new RemoveFromShoppingCartTask(mContext).execute(saleOptionId);
            return;
        }

        Event.save("add_to_cart");
        new AddToShoppingCartTask(mContext).execute(saleOptionId, (long)qty);
    }

    /**
     * No duplicate check; a listener added twice is called twice per event.
     */
    public void addUpdateCartListener(UpdateCartListener listener){
        mUpdateCartListeners.add(listener);
    }


    /**
     * Reached from onLoadFinished, so listeners run on the main thread and may touch views.
     */
    private void cartUpdated(UpdateCartEvent event){
        for (UpdateCartListener listener : mUpdateCartListeners){
            listener.onUpdate(event);
        }
    }

    /**
     * Does the same two steps as setup, in the opposite order: the loader first delivers the
     * current table, then the server refresh restarts it.
     */
    public void getCart(){
        mLoaderManager.initLoader(GET_CART_LOADER, null, shoppingCartLoader);
        new LoadShoppingCartTask(mContext).execute();
    }

    /**
     * Any exception from destroyLoader is swallowed, and it is logged only when
     * Constants.THROW_CAUGHT_EXCEPTIONS is set.
     */
    public void destroyCartLoader(){
        try{
            mLoaderManager.destroyLoader(GET_CART_LOADER);
        } catch (Exception ex){
            if (Constants.THROW_CAUGHT_EXCEPTIONS){
                Log.e(TAG, "uhoh", ex);
            }
        }
    }

    /**
     * The projection order fixes the column indices read in onLoadFinished: 0 name, 1 photo URL, 2
     * price, 3 quantity, 4 option id, 5 expired flag, 6 started flag, 7 option name.
     */
    private LoaderManager.LoaderCallbacks<Cursor> shoppingCartLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(mContext, DbCart.CONTENT_URI,
                    new String[]{"sale_option.name", "sale_option.photo_url",
                            "sale_option.price", "cart.quantity",
                            "cart.sale_option_id", "cart.sale_expired",
                            "cart.sale_started", "sale_option.option_name"},
                    null, null, null );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            SharedPreferences sp = mContext.getSharedPreferences("dordanor_cart_data", Context.MODE_PRIVATE);
            // The reservation length defaults to 15 when unset. The expiration start is stored in
            // seconds and multiplied by 1000, so a stored 90 becomes 90000 ms. When the key is
            // missing, the current time is cut to whole seconds and then converted back.
            Cart c = new Cart(sp.getInt("reserved_time", 15), new Date(sp.getLong("expiration_start_sec", new Date().getTime() / 1000) * 1000));

            // initLoader hands an existing loader's cursor over again, already read to its end.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()){
                // The flag columns count as true only when they equal 1. The price is read as a
                // double and wrapped with BigDecimal.valueOf.
                c.addCartItem(new CartItem(cursor.getLong(4), cursor.getInt(3), cursor.getInt(5) == 1, cursor.getInt(6) == 1, cursor.getString(0), cursor.getString(1), BigDecimal.valueOf(cursor.getDouble(2)), cursor.getString(7)));
            }

            // The new cart is stored before listeners are told, so any listener that reads the
            // field sees the same cart as the event.
            mShoppingCart = c;
            cartUpdated(new UpdateCartEvent(c));
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Fetches the server cart off the main thread and mirrors it into the local table. An
     * exception anywhere makes the result null, and onPostExecute then does nothing.
     */
    private class LoadShoppingCartTask extends AsyncTask<String, Integer, DordaNorResponse<Cart>> {
        private Context mContext;

        public LoadShoppingCartTask(Context ctx){
            mContext = ctx;
        }
        protected DordaNorResponse<Cart> doInBackground(String... params) {
            DordaNorResponse<Cart> cart = null;
            try {
                cart = CartApiHandler.getCart(mContext);
                DordaNorDB gsdb = new DordaNorDB(mContext);
                // A null or failed response empties the local table. The loader is restarted only
                // for a successful response, in onPostExecute.
                if (cart == null || !cart.isSuccess()){ // clear out the cart in the table if there's bad stuff
                    gsdb.clearCart();
                } else { // update the db
                    gsdb.populateCart(cart.getResult());
                }
            } catch (Exception ex){
                cart = null;
            }

            return cart;
        }

        protected void onPostExecute(DordaNorResponse<Cart> result) {

            // restartLoader drops the old loader's data and re-queries, so onLoadFinished sees the
            // rows just written.
            if (result != null && result.isSuccess()){
                // update the loader
                mLoaderManager.restartLoader(GET_CART_LOADER, null, shoppingCartLoader);
                mLoaderManager.getLoader(GET_CART_LOADER);
                lastCartPull = new Date();
            } else if (result != null && result.getHttpStatus().equals(401) && mUserInvalidLoginListener != null){
                mUserInvalidLoginListener.notifyInvalid();
            }
        }
    }

    /**
     * Sends one option id and quantity to the server. On success it writes the returned cart to
     * the table and swaps the modal panel for suggested products.
     */
    private class AddToShoppingCartTask extends AsyncTask<Long, Integer, DordaNorResponse<Cart>> {
        private Context mContext;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            if (mAddToCartModalItemContainer != null)
                mAddToCartModalItemContainer.setVisibility(View.GONE);
            if (mAddToCartLoading != null)
                mAddToCartLoading.setVisibility(View.VISIBLE);
        }

        public AddToShoppingCartTask(Context ctx){
            mContext = ctx;
        }
        protected DordaNorResponse<Cart> doInBackground(Long... params) {
            return CartApiHandler.addToCart(params[0], params[1].intValue(), mContext);
        }

        @Override
        protected void onPostExecute(DordaNorResponse<Cart> result) {
            // Error path for a null response, a null cart or a stock error. The message is chosen
            // by the first stock flag that matches, in the order expired, inactive sale, option id
            // above zero, then changed quantities. If none matches, no toast is shown.
            if (result == null || (result.getResult() == null) || (result.getResult() != null && result.getResult().getStockError() != null)){
                // error handling for if we're edging stock and handling the
                // errors that could arise
                String errorMessage = null;
                if ((result == null) || (result.getResult() == null)){ // getResult can be null on error
                    errorMessage = getContext().getString(R.string.something_went_wrong);
                } else { // we've got a stock error and need to handle it
                    StockError se = result.getResult().getStockError();
                    if (se.getExpired()) {
                        errorMessage = getContext().getString(R.string.expired);
                    } else if (se.getInactiveSale()){
                        errorMessage = getContext().getString(R.string.sale_inactive);
                    } else if (se.getProductOptionId() != null && se.getProductOptionId() > 0){
                        errorMessage = getContext().getString(R.string.no_more_left);
                    } else if (se.getChangedQuantities() != null && se.getChangedQuantities().size() > 0){
                        errorMessage = getContext().getString(R.string.quantity_couldnt_be_set);
                    }
                }

                if (errorMessage != null){
                    Toast t = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
                    t.show();
                }
            }

            // let's add it to the table and update
            if (mCartSize != null)
                mCartSize.setVisibility(View.GONE);

            // Any non-null cart is written and the loader restarted, including one that carries a
            // stock error. The pill hidden just above reappears when the pill listener sees a
            // non-zero total.
            if (result != null && result.getResult() != null){
                DordaNorDB gsdb = new DordaNorDB(mContext);
                gsdb.populateCart(result.getResult());

                // update the loader
                mLoaderManager.restartLoader(GET_CART_LOADER, null, shoppingCartLoader);
                mLoaderManager.getLoader(GET_CART_LOADER);
                // show the suggested
                if (mCartCancelContainer != null)
                    mCartCancelContainer.setVisibility(View.GONE);
                if (mCartContinueShopping != null)
                    mCartContinueShopping.setVisibility(View.VISIBLE);

                // Slot 1 is always filled. Slots 2 and 3 are filled only when their views were
                // bound and the list has an entry for them; a bound slot without one is hidden.
                if (result.getResult().getSuggested() != null && result.getResult().getSuggested().size() > 0 && mAddToCartSuggested != null){
                    // Suggestions replace the loading view. Slot 1 gets the first entry's image,
                    // name and permalink, and the permalink tag is what the slot's click handler
                    // opens.
                    mAddToCartSuggested.setVisibility(View.VISIBLE);
                    mAddToCartLoading.setVisibility(View.GONE);

                    mSuggestedProductImage1.setTag(result.getResult().getSuggested().get(0).getImage().getPath());
                    mSuggestedProductText1.setText(result.getResult().getSuggested().get(0).getName());
                    mDrawableManager.queue(new UIDrawableToLoad(result.getResult().getSuggested().get(0).getImage().getPath(), mSuggestedProductImage1), mContext);
                    mSuggestedProductContainer1.setTag(result.getResult().getSuggested().get(0).getPermalink());

                    if (mSuggestedProductContainer2 != null)
                        mSuggestedProductContainer2.setVisibility(result.getResult().getSuggested().size() > 1 ? View.VISIBLE : View.INVISIBLE);
                    if (mSuggestedProductImage2 != null && result.getResult().getSuggested().size() > 1){
                        mSuggestedProductImage2.setTag(result.getResult().getSuggested().get(1).getImage().getPath());
                        mSuggestedProductText2.setText(result.getResult().getSuggested().get(1).getName());
                        mDrawableManager.queue(new UIDrawableToLoad(result.getResult().getSuggested().get(1).getImage().getPath(), mSuggestedProductImage2), mContext);
                        mSuggestedProductContainer2.setTag(result.getResult().getSuggested().get(1).getPermalink());
                    }

                    if (mSuggestedProductContainer3 != null)
                        mSuggestedProductContainer3.setVisibility(result.getResult().getSuggested().size() > 2 ? View.VISIBLE : View.INVISIBLE);
                    if (mSuggestedProductImage3 != null && result.getResult().getSuggested().size() > 2){
                        mSuggestedProductImage3.setTag(result.getResult().getSuggested().get(2).getImage().getPath());
                        mSuggestedProductText3.setText(result.getResult().getSuggested().get(2).getName());
                        mDrawableManager.queue(new UIDrawableToLoad(result.getResult().getSuggested().get(2).getImage().getPath(), mSuggestedProductImage3), mContext);
                        mSuggestedProductContainer3.setTag(result.getResult().getSuggested().get(2).getPermalink());
                    }
                    // Image sizing is delayed by this 50 ms timer so the text views have been laid
                    // out and report real widths.
                    mSetSuggestedHeightCounter.start();

                } else{
                    // A cart with no suggestions, or a modal without a suggestion area, closes the
                    // modal; the same happens below when no cart came back.
                    ShoppingCartHelper.this.hide();
                }
            } else {
                ShoppingCartHelper.this.hide();
            }
        }
    }

    /**
     * Removes an option from the server cart regardless of its quantity, then writes the returned
     * cart and restarts the loader; it changes no modal views.
     */
    private class RemoveFromShoppingCartTask extends AsyncTask<Long, Integer, DordaNorResponse<Cart>> {
        private Context mContext;

        public RemoveFromShoppingCartTask(Context ctx){
            mContext = ctx;
        }
        protected DordaNorResponse<Cart> doInBackground(Long... params) {
            return CartApiHandler.removeFromCart(params[0], mContext);
        }

        @Override
        protected void onPostExecute(DordaNorResponse<Cart> result) {
            // let's add it to the table and update
            if (result != null){
                DordaNorDB gsdb = new DordaNorDB(mContext);
                gsdb.populateCart(result.getResult());

                // update the loader
                mLoaderManager.restartLoader(GET_CART_LOADER, null, shoppingCartLoader);
                mLoaderManager.getLoader(GET_CART_LOADER);
            }
        }
    }

    /**
     * A single 50 ms countdown with no tick work. On finish, each bound slot's image and click
     * overlay get the width of the slot's text view and two thirds of it as height, using integer
     * division: a width of 300 gives 200, and 301 gives 602 / 3 = 200.
     */
    private CountDownTimer mSetSuggestedHeightCounter = new CountDownTimer(50, 50) {
        @Override
        public void onTick(long millisUntilFinished) {
            // do nothing
        }

        @Override
        public void onFinish() {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mSuggestedProductText1.getWidth(), (mSuggestedProductText1.getWidth()*2)/3);
            mSuggestedProductImage1.setLayoutParams(lp);
            mSuggestedProductClickable1.setLayoutParams(lp);
            if (mSuggestedProductImage2 != null){
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(mSuggestedProductText2.getWidth(), (mSuggestedProductText2.getWidth()*2)/3);
                mSuggestedProductImage2.setLayoutParams(lp2);
                mSuggestedProductClickable2.setLayoutParams(lp2);
            }

            if (mSuggestedProductImage3 != null){
                RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(mSuggestedProductText3.getWidth(), (mSuggestedProductText3.getWidth()*2)/3);
                mSuggestedProductImage3.setLayoutParams(lp3);
                mSuggestedProductClickable3.setLayoutParams(lp3);
            }
        }
    };

    /**
     * Serves the fixed quantity list. The observer methods do nothing because the list never
     * changes after construction, and the position doubles as the item id.
     */
    private class QuantityAdapter implements SpinnerAdapter {
        private ArrayList<Integer> quantity;

        public QuantityAdapter(ArrayList<Integer> qty) {
            quantity = qty;
        }

        @Override
        public View getDropDownView(int position, View convertView,ViewGroup parent) {
            return getView(position,convertView,parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getCount() {
            return quantity.size();
        }

        @Override
        public Object getItem(int position) {
            return quantity.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.component_quantity_spinner_item;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the spinner's recycled view when there is one; otherwise it inflates a new
            // one without a parent.
            if(convertView == null){
                convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                        .inflate(R.layout.component_modal_add_to_cart_quantity,null);
            }

            TextView textView = (TextView)convertView.findViewById(R.id.spinner_text);
            textView.setText(quantity.get(position).toString());

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }

    /**
     * Puts the modal back in its first state, since a previous add may have left the loading view
     * or the suggestions showing. It then fades in over 300 ms and logs an event on every call.
     */
    public void show(){
        // to show it let's first reset to what it was like to show
        mContainer.setVisibility(View.VISIBLE);
        mAddToCartModalItemContainer.setVisibility(View.VISIBLE);
        mAddToCartLoading.setVisibility(View.GONE);
        mAddToCartSuggested.setVisibility(View.GONE);
        mCartCancelContainer.setVisibility(View.VISIBLE);
        mCartContinueShopping.setVisibility(View.GONE);

        // fade it in
        mContainer.bringToFront();
        ObjectAnimator anim = ObjectAnimator.ofFloat(mContainer, "alpha", 0f, 1f);
        anim.setDuration(300);
        anim.start();
        Event.save("add_to_cart_modal");
    }

    /**
     * Still true during the fade-out from hide, because visibility changes only when that
     * animation ends.
     */
    public boolean isVisible(){
        return mContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when setup bound no container. Visibility turns GONE only in onAnimationEnd, so
     * the fade finishes before the views stop taking touches.
     */
    public void hide(){
        if (mContainer != null){
            ObjectAnimator anim = ObjectAnimator.ofFloat(mContainer, "alpha", 1f, 0f);
            anim.setDuration(300);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    mContainer.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                }
                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            anim.start();
        }
    }

    /**
     * When offline, shows the no-connection toast and leaves the local table untouched.
     */
    public void clearCart(){
        if (!BaseUtil.isNetworkAvailable(mContext)) {
            DordaNorUtil.showNoConnectionToast(mContext);
            return;
        }
        new ClearCartTask(mContext).execute();
    }

    private class ClearCartTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;

        public ClearCartTask(Context ctx){
            mContext = ctx;
        }
        /**
         * Wipes the local cart table off the main thread.
         */
        protected Void doInBackground(Void... params) {
            DordaNorDB gsdb = new DordaNorDB(mContext);
            // blow everything in the table away
            gsdb.clearCart();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // update the loader
            try{
                // Restarting the loader sends listeners an empty cart. mCartSize is null when
                // setup ran without a container, and the catch absorbs that case after the loader
                // has already been restarted.
                mLoaderManager.restartLoader(GET_CART_LOADER, null, shoppingCartLoader);
                mLoaderManager.getLoader(GET_CART_LOADER);
                mCartSize.setVisibility(View.GONE);
            } catch (Exception ex){
            }
            lastCartPull = new Date();
        }
    }

    /**
     * Requires a non-empty list, because the first option is shown straight away. Choosing another
     * option resets the quantity to 1 before redrawing, so the displayed price matches the new
     * option's base price.
     */
    public void setupSale(ArrayList<SaleOption> saleOptions){
        mSaleOptionAdapter = new SaleOptionAdapter(saleOptions);
        mProductText.setAdapter(mSaleOptionAdapter);
        SaleOption so = saleOptions.get(0);
        updateAddToCartDisplay(so);

        mProductText.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, android.view.View view, int position, long id) {
                mQuantitySpinner.setSelection(1, false);
                updateAddToCartDisplay((SaleOption) mSaleOptionAdapter.getItem(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Stores the three tags other handlers read: the photo path, the BigDecimal base price that
     * the quantity listener multiplies, and the option id that the add button sends. The
     * placeholder is set before queueing so the previous option's image does not linger, and a
     * price of 12.50 shows as "$12" under half-even rounding.
     */
    private void updateAddToCartDisplay(SaleOption so){
        mProductImage.setTag(so.getPhotoUrl().getPath());
        // and set the price
        mProductPrice.setTag(so.getPrice());
        DecimalFormat df = new DecimalFormat("$0");
        mProductPrice.setText(df.format(so.getPrice()));
        // also throw in the place holder
        mProductImage.setImageResource(R.drawable.bg_white);
        mProductOptionId.setTag(so.getId());
        mDrawableManager.queue(new UIDrawableToLoad(so.getPhotoUrl().getPath(), mProductImage, R.drawable.bg_white), mContext);
    }

    /**
     * Serves the fixed list of sale options to the option spinner, with the position as the item
     * id.
     */
    private class SaleOptionAdapter implements SpinnerAdapter {
        private ArrayList<SaleOption> options;

        private SaleOptionAdapter(ArrayList<SaleOption> options) {
            this.options = options;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.component_sale_option_spinner_item,null);
            }

            TextView textView = (TextView)convertView.findViewById(R.id.spinner_text);
            textView.setText(options.get(position).getName());
            // When an option name is present, the product name moves to the second title view, the
            // option name appears beneath it, and the plain title view is hidden.
            if (options.get(position).getOptionName() != null && !TextUtils.isEmpty(options.get(position).getOptionName())){
                TextView subText = (TextView)convertView.findViewById(R.id.spinner_sub_text);
                subText.setText(options.get(position).getOptionName());
                subText.setVisibility(View.VISIBLE);

                // show the other one too now
                TextView topText2 = (TextView)convertView.findViewById(R.id.spinner_text2);
                topText2.setText(options.get(position).getName());
                topText2.setVisibility(View.VISIBLE); // make this one visible
                textView.setVisibility(View.GONE); // but hide the plain one
            } else { // a reused view may still show another option's name
                convertView.findViewById(R.id.spinner_sub_text).setVisibility(View.GONE);
                convertView.findViewById(R.id.spinner_text2).setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int i) {
            return options.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            return getView(i,view,viewGroup);
        }

        @Override
        public int getItemViewType(int i) {
            return R.layout.component_sale_option_spinner_item;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }
    }
}
