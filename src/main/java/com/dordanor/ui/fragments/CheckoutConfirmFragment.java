/*
 * Shows the confirmation screen for a pending checkout order: billing card, shipping address,
 * totals and one row per cart item. The host activity must implement both CheckoutInterface and
 * ShoppingCartInterface, because onCreate casts it to each. onCreate registers a listener and asks
 * the checkout helper for details, and each update event rewrites the views from its PendingOrder.
 * An OK result for either request code asks for details again, so the listener redraws the screen.
 * onDestroy removes the listener.
 */
package com.dordanor.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordanor.R;
import com.dordanor.beans.Cart;
import com.dordanor.beans.CartItem;
import com.dordanor.beans.PendingOrder;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;
import com.dordanor.ui.activities.helpers.bean.UpdatePendingOrderEvent;
import com.dordanor.ui.activities.helpers.interfaces.UpdatePendingOrderListener;
import com.dordanor.ui.activities.interfaces.CheckoutInterface;
import com.dordanor.ui.activities.interfaces.ShoppingCartInterface;

import java.text.DecimalFormat;

import uk.co.senab.bitmapcache.CacheableImageView;

public class CheckoutConfirmFragment extends BaseFragment {

    private CheckoutInterface mCheckoutInterface;
    private ShoppingCartInterface mShoppingCartInterface;
    private DrawableManager mDrawableManager;
    private Long mPendingOrderId = -1L;
    private TextView mSubTotal;
    private TextView mShipping;
    private TextView mGrandTotal;
    private LinearLayout mCartList;
    private TextView mBillingCardName;
    private TextView mBillingCardInfo;
    private TextView mBillingName;
    private TextView mShippingName;
    private TextView mShippingAddress1;
    private TextView mShippingAddress2;
    private TextView mShippingCityStateZip;
    private Button mEditShipping;
    private Button mEditBilling;
    private UpdatePendingOrderListener mUpdatePendingOrderListener;


    /**
     * Request codes checked in onActivityResult; an OK result for either one reloads the checkout
     * details.
     */
    private final int REQUEST_NEW_ADDRESS = 1;
    private final int REQUEST_NEW_BILLING = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getIntent().getExtras();

        mDrawableManager = new DrawableManager(getActivity());

        // Throws ClassCastException if the host activity does not implement these interfaces.
        mShoppingCartInterface = (ShoppingCartInterface) getActivity();
        mCheckoutInterface = (CheckoutInterface) getActivity();
        // This listener writes to views that onCreateView assigns, so an update must not arrive
        // before the view exists; otherwise those fields are still null. onDestroy removes it.
        mUpdatePendingOrderListener = new UpdatePendingOrderListener() {
            @Override
            public void onUpdate(UpdatePendingOrderEvent upoe) {
                PendingOrder po = upoe.getPendingOrder();

                mBillingName.setText(po.getBillingInfo().getName());
                mBillingCardName.setText(po.getBillingInfo().getCardType());
                mBillingCardInfo.setText(po.getBillingInfo().getShortCardDetails());

                mShippingName.setText(po.getShippingAddress().getFullName());
                mShippingAddress1.setText(po.getShippingAddress().getAddress());
                // The second address line is set only when non-empty; otherwise the view keeps
                // whatever text it already holds.
                if(po.getShippingAddress().getAddress2() != null && !po.getShippingAddress().getAddress2().equals("")){
                    mShippingAddress2.setText(po.getShippingAddress().getAddress2());
                }
                mShippingCityStateZip.setText(po.getShippingAddress().getCityStateZip());

                Cart c = po.getCheckoutCart();
                // Shipping is fixed text, and both grand total and subtotal below show the whole
                // cart price.
                mShipping.setText("Free in the U.S.");


                // Whole dollars when the price has no cents, e.g. "$48"; otherwise cents, e.g. "$43.20".
                DecimalFormat df = new DecimalFormat(Math.round(c.getPrice() * 100) % 100 != 0 ? "$0.00" : "$0");

                // Math.round absorbs floating error in the cents test: 19.99 * 100 is
                // 1998.9999999999998, which rounds to 1999 and leaves 99 cents, so the two-decimal
                // pattern is chosen.
                mGrandTotal.setText(df.format(c.getPrice()));
                mSubTotal.setText(df.format(c.getPrice()));
                // Rows are cleared before rebuilding so repeated updates replace the list instead
                // of appending to it.
                mCartList.removeAllViews();
                LayoutInflater lif = getLayoutInflater(null);
                for(CartItem ci : c.getItems()){
                    View v = lif.inflate(R.layout.component_checkout_conf_cart_item, null);
                    // Each row is tagged with its CartItem, and its total view with ci.getPrice()
                    // as a Double.
                    v.setTag(ci);

                    CacheableImageView cartPic = (CacheableImageView) v.findViewById(R.id.cart_item_image);
                    TextView cartItemName = (TextView) v.findViewById(R.id.cart_item_name);
                    TextView cartItemQuantity = (TextView) v.findViewById(R.id.cart_item_quantity);
                    TextView cartItemTotal = (TextView) v.findViewById(R.id.cart_item_total);


                    // Queues the item photo to load into the row's image view through the shared
                    // DrawableManager.
                    mDrawableManager.queue(new UIDrawableToLoad(ci.getPhotoUrl(), cartPic), getActivity());

                    cartItemName.setText(ci.getName());
                    cartItemQuantity.setText(ci.getQuantity().toString());
                    // The row total is the plain string of getTotalPrice(), without the currency
                    // pattern used for the totals.
                    cartItemTotal.setText("" + ci.getTotalPrice());
                    cartItemTotal.setTag(Double.valueOf(ci.getPrice().doubleValue()));



                    mCartList.addView(v);

                }



            }
        };
        // Registered before details are requested so the resulting update reaches this listener.
        mCheckoutInterface.addUpdatePendingOrderListener(mUpdatePendingOrderListener);
        mCheckoutInterface.getCheckoutHelper().getCheckoutDetails();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_checkout_confirm, null);

        mCartList = (LinearLayout) v.findViewById(R.id.cart_list_linear);
        mGrandTotal = (TextView) v.findViewById(R.id.display_grand_total);
        mSubTotal = (TextView) v.findViewById(R.id.display_subtotal);
        mShipping = (TextView) v.findViewById(R.id.display_shipping);

        mBillingCardName = (TextView) v.findViewById(R.id.conf_billing_card_type);
        mBillingCardInfo = (TextView) v.findViewById(R.id.conf_billing_card_num);
        mBillingName = (TextView) v.findViewById(R.id.conf_billing_name);

        mShippingName = (TextView) v.findViewById(R.id.conf_shipping_name);
        mShippingAddress1 = (TextView) v.findViewById(R.id.conf_shipping_addy);
        mShippingAddress2 = (TextView) v.findViewById(R.id.conf_shipping_addy2);
        mShippingCityStateZip = (TextView) v.findViewById(R.id.conf_shipping_city_state_zip);

        mEditShipping = (Button) v.findViewById(R.id.change_shipping);
        mEditBilling = (Button) v.findViewById(R.id.change_billing);


        mEditShipping.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            }
        });


        mEditBilling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        return v;
    }

    /**
     * A RESULT_OK for either request code reloads the checkout details, which redraws the screen
     * through the listener; every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_NEW_ADDRESS){
            if(resultCode == Activity.RESULT_OK){

                mCheckoutInterface.getCheckoutHelper().getCheckoutDetails();

            }

        }else if(requestCode == REQUEST_NEW_BILLING){
            if(resultCode == Activity.RESULT_OK){

                mCheckoutInterface.getCheckoutHelper().getCheckoutDetails();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreate so later updates no longer reach this
        // fragment's views.
        mCheckoutInterface.getCheckoutHelper().removeUpdatePendingOrderListener(mUpdatePendingOrderListener);
    }


}
