/*
 * Shows the thank-you screen for the order returned by CheckoutApiHandler.getCompletedOrder().
 * onCreateView binds the views and wires the Done button. onResume sizes the banner, fills the
 * summary, totals, addresses and promo, and collects the order's option ids, placeholders and
 * quantities into fields. Then it starts a CursorLoader, which reads those fields to query
 * sale_option; onLoadFinished inflates one row per returned option. mOrder and mLogTransaction
 * make sure a new order's placement and its items are logged with Event once, and the loader is
 * destroyed after each pass so every resume runs a new query.
 */
package com.dordanor.ui.fragments.checkout;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordanor.Constants;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.beans.CartItem;
import com.dordanor.beans.Order;
import com.dordanor.beans.OrderItem;
import com.dordanor.core.UIUtil;
import com.dordanor.core.util.Event;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.DrawableUtil;
import com.dordanor.data.api.CheckoutApiHandler;
import com.dordanor.data.provider.model.DbSaleOption;
import com.dordanor.ui.DordaNorUtil;
import com.dordanor.ui.fragments.BaseFragment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.bitmapcache.CacheableImageView;

public class CheckoutThanksFragment extends BaseFragment {

    protected DrawableManager mDrawableManager;
    protected TextView mOrderSummaryText;
    protected LinearLayout mOrderItemList;
    protected LinearLayout mOrderCredits;
    protected TextView mOrderCreditsText;
    protected LinearLayout mOrderTax;
    protected TextView mOrderTaxText;
    protected LinearLayout mOrderShipping;
    protected TextView mOrderShippingText;
    protected LinearLayout mOrderTotal;
    protected TextView mOrderTotalText;
    protected LinearLayout mOrderPromo;
    protected TextView mOrderPromoText;
    protected TextView mOrderPromoDesc;
    protected TextView mOrderShippingSummary;
    protected TextView mOrderBillingSummary;
    /**
     * The order shown on the last resume, compared by reference in onResume to tell a new order
     * from a re-shown one, and read by the loader callback when logging items.
     */
    protected Order mOrder;
    protected CacheableImageView mOrderThanksLogo;
    protected LinearLayout mLeftSideContainer;
    protected Button mOrderDoneButton;
    /**
     * One "?" per order item, joined into the IN clause of the loader's selection so its size
     * matches cartOptionIds.
     */
    protected ArrayList<String> cartQs;
    /**
     * Option ids as strings, passed as the selection arguments in the same order as the cartQs
     * placeholders.
     */
    protected ArrayList<String> cartOptionIds;
    /**
     * Maps option id to ordered quantity; the cursor holds no quantity, so onLoadFinished looks it
     * up here by the row's server_id.
     */
    protected HashMap<Long, Integer> quantities;
    /** Whether the items of mOrder are still to be logged; the loader logs them once. */
    protected boolean mLogTransaction;

    private final String TAG = CheckoutThanksFragment.class.getName();
    protected final int PRODUCT_OPTION_DETAILS = 1;
    /**
     * Reads cartQs, cartOptionIds and quantities, so those must be filled before initLoader is
     * called.
     */
    private LoaderManager.LoaderCallbacks<Cursor> productDetailsLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
            // Selects five columns whose positions must match the index constants in
            // onLoadFinished; e.g. two items give "sale_option.server_id IN (?,?)" with their two
            // option ids as arguments.
            return new CursorLoader(getActivity(),
                    DbSaleOption.CONTENT_URI,
                    new String[] { 
                            "sale_option.name", 
                            "sale_option.photo_url",
                            "sale_option.price",
                            "sale_option.server_id",
                            "sale_option.option_name", }, 
                    String.format("sale_option.server_id IN (%s)", TextUtils.join(",", cartQs)),
                    cartOptionIds.toArray(new String[cartOptionIds.size()]),  
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {

            try {
                // Just quickly name the columns
                final int NAME = 0;
                final int PHOTO_URL = 1;
                final int PRICE = 2;
                final int SERVER_ID = 3;
                final int OPTION_NAME = 4;

                // Clears rows from an earlier pass, so a re-query replaces the list instead of
                // appending to it.
                mOrderItemList.removeAllViews();

                LayoutInflater inflater = getLayoutInflater(null);

                // One row per sale_option match, so an item whose option id has no row in the
                // table gets no line in the list.
                while (data.moveToNext()) {
                    // Quantity comes from the map built in onResume, keyed by the same server id
                    // the row carries.
                    CartItem ci = new CartItem(
                            data.getLong(SERVER_ID),
                            quantities.get(data.getLong(SERVER_ID)),
                            false, true,
                            data.getString(NAME),
                            data.getString(PHOTO_URL),
                            BigDecimal.valueOf(data.getDouble(PRICE)),
                            data.getString(OPTION_NAME));

                    View v = DordaNorUtil.expandCheckoutConfirmItem(
                            ci,
                            mDrawableManager,
                            inflater,
                            getActivity());

                    mOrderItemList.addView(v);
                    
                    // Record the item as part of the order's transaction
                    if (mLogTransaction) {
                        Event.saveItemInTransaction(mOrder, ci);
                    }

                }
                // Cleared only after the whole cursor is walked, so a later pass for the same
                // order logs nothing.
                mLogTransaction = false;

                // Destroyed after one pass so the next onResume's initLoader runs a fresh query. A
                // reused loader would hand back its old cursor.
                getLoaderManager().destroyLoader(PRODUCT_OPTION_DETAILS);
            } catch (Exception ex) {
                // Failures in building the list are swallowed; they are written to the log only
                // when this flag is set.
                if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(TAG, "checkout product details", ex);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_checkout_thanks, null);

        mOrderSummaryText = (TextView) v.findViewById(R.id.checkout_thanks_order_summary_text);
        mOrderItemList = (LinearLayout) v.findViewById(R.id.checkout_thanks_order_item_list);

        mOrderCredits = (LinearLayout) v.findViewById(R.id.checkout_thanks_order_credits);
        mOrderCreditsText = (TextView) v.findViewById(R.id.checkout_thanks_order_credits_text);

        mOrderTax = (LinearLayout) v.findViewById(R.id.checkout_thanks_order_tax);
        mOrderTaxText = (TextView) v.findViewById(R.id.checkout_thanks_order_tax_text);

        mOrderShipping = (LinearLayout) v.findViewById(R.id.checkout_thanks_order_shipping);
        mOrderShippingText = (TextView) v.findViewById(R.id.checkout_thanks_order_shipping_text);

        mOrderTotal = (LinearLayout) v.findViewById(R.id.checkout_thanks_order_total);
        mOrderTotalText = (TextView) v.findViewById(R.id.checkout_thanks_order_total_text);

        mOrderPromo = (LinearLayout) v.findViewById(R.id.checkout_thanks_order_promo);
        mOrderPromoDesc = (TextView) v.findViewById(R.id.checkout_thanks_order_promo_desc);
        mOrderPromoText = (TextView) v.findViewById(R.id.checkout_thanks_order_promo_text);

        mOrderShippingSummary = (TextView) v.findViewById(R.id.checkout_thanks_order_shipping_summary);
        mOrderBillingSummary = (TextView) v.findViewById(R.id.checkout_thanks_order_billing_summary);

        mOrderThanksLogo = (CacheableImageView) v.findViewById(R.id.checkout_thanks_order_thanks_logo);

        mLeftSideContainer = (LinearLayout) v.findViewById(R.id.left_side_container);

        mOrderDoneButton = (Button) v.findViewById(R.id.checkout_thanks_order_done_button);

        // Returns to MainActivity; CLEAR_TOP drops activities above an existing MainActivity, and
        // this activity is finished as well.
        mOrderDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent().setClass(getActivity(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                getActivity().finish();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sizes the banner to the available width while keeping the image's aspect ratio.
        Point p = UIUtil.getScreenSize(getActivity());
        BitmapFactory.Options bo = DrawableUtil.getBitmapDetails(
                R.drawable.banner_thanks, getActivity());

        // Relies on the dimension's string form ending in a five-character suffix such as ".0dip",
        // e.g. "8.0dip" gives 8. Any other form throws NumberFormatException. The dp number is
        // converted to pixels, as the screen size is in pixels.
        String stringDimensions = getResources().getString(R.dimen.half_standard_padding);
        int horizontalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(stringDimensions.substring(0,
                stringDimensions.length() - 5)), getResources().getDisplayMetrics());
        int dimenWidth;

        // Landscape uses half the screen minus six spacings, portrait the full width minus two;
        // e.g. portrait at 1080 px with 12 px spacing gives 1056.
        if (p.x > p.y) {
            dimenWidth = (p.x / 2) - (horizontalSpacing * 6);
        } else {
            dimenWidth = p.x - (horizontalSpacing * 2);
        }

        // Height over width from the bitmap's decoded bounds; e.g. a 600x200 banner gives 0.333,
        // so a 1056 px width yields a height of 352.
        float ratio = (float) bo.outHeight / (float) bo.outWidth;

        mOrderThanksLogo.getLayoutParams().height = (int) Math.floor((dimenWidth * ratio));
        mOrderThanksLogo.getLayoutParams().width = (int) Math.floor(dimenWidth);

        // Rebuilt on each resume so placeholders and arguments describe only the current order.
        cartQs = new ArrayList<String>();
        cartOptionIds = new ArrayList<String>();
        quantities = new HashMap<Long, Integer>();

        mDrawableManager = new DrawableManager(getActivity());

        Order o = CheckoutApiHandler.getCompletedOrder();

        // An order is logged once: a resume that shows the same order again does not log it again.
        boolean newOrder = o != mOrder;
        // OR keeps a pending log flag set when the same order returns before an earlier pass
        // logged its items.
        mLogTransaction |= newOrder;
        mOrder = o; // Kept for the loader callback

        // With no completed order, none of the views below are filled and no query runs.
        if (o != null) {
            // Log the order placement
            if (newOrder) {
                Event.saveTransaction(mOrder);
            }

            // The summary text is in 3 parts so we can color the order id
            String opSum1 = getString(R.string.order_processed_summary_part_1_1);
            String opSum2 = String.format(getString(R.string.order_processed_summary_part_1_2),
                    o.getDisplayOrderId());
            String opSum3 = getString(R.string.order_processed_summary_part_2);

            ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(
                    R.color.DordaNor_Orange));

            SpannableStringBuilder sb = new SpannableStringBuilder();

            // The blank lines separate the order id sentence from the closing part of the summary.
            sb.append(opSum1).append(opSum2).append("\n\n").append(opSum3);

            sb.setSpan(fcs, opSum1.length() + 2, opSum1.length() + opSum2.length() - 1,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            mOrderSummaryText.setText(sb);

            // If two items share an option id, the map keeps the later item's quantity.
            for (OrderItem oi : o.getItems()) {
                // We need to grab the details of each item in the order by
                // search the database using the options ID's

                // And build our item list, the cartQs are the "?" placeholders
                // for the query arguments
                cartOptionIds.add(oi.getProductOptionId().toString());
                cartQs.add("?");
                quantities.put(oi.getProductOptionId(), oi.getQuantity());
            }

            // Now run our query to actually fill in our item details
            getLoaderManager().initLoader(PRODUCT_OPTION_DETAILS, null,
                    productDetailsLoader);
            getLoaderManager().getLoader(PRODUCT_OPTION_DETAILS);

            // The credit space is never shown
            mOrderCredits.setVisibility(View.GONE);

            // Whole dollars, unless the total has cents or tax was charged
            DecimalFormat df = new DecimalFormat(Math.round(o.getAmountCharged().doubleValue() * 100) % 100 != 0 ? "$0.00" : "$0");

            // Add tax
            if (o.getTaxCharged() != null && o.getTaxCharged().doubleValue() > 0) {
                // Once any tax is charged, shipping, total and promo also use two decimals; e.g. a
                // 12.00 total first picks "$0" (1200 % 100 is 0), but with 0.80 tax it shows
                // $12.00.
                df = new DecimalFormat("$0.00");
                mOrderTax.setVisibility(View.VISIBLE);

                mOrderTaxText.setText(df.format(o.getTaxCharged().doubleValue()));
            } else {
                // hide the view, we're not showing a tax space
                mOrderTax.setVisibility(View.GONE);
            }

            // Add the shipping cost
            if (o.getShippingCharged() == null || o.getShippingCharged().doubleValue() <= 0) {
                // If the shipping is free, we'll show FREE instead of the value
                mOrderShippingText.setText(getString(R.string.free));

            } else {
                // Shares the format chosen above, so shipping matches the total's decimals.
                mOrderShippingText.setText(df.format(o.getShippingCharged()));
            }

            // And finally our grand total
            mOrderTotalText.setText(df.format(o.getAmountCharged()));

            // Print Address summary
            mOrderShippingSummary.setText(o.getShippingDetails());
            mOrderBillingSummary.setText(o.getBillingDetails());

            // Display the promo code if it was used
            if (o.getPromoAmountApplied() != null && o.getPromoAmountApplied().doubleValue() > 0.1) {
                // Reached only when the promo amount exceeds 0.1; an amount such as 0.05 skips
                // this block.
                mOrderPromo.setVisibility(View.VISIBLE);

                // Without a promo code the discount is labelled with the gift string.
                if (o.getPromoCode() != null) {
                    mOrderPromoDesc.setText(o.getPromoCode().getCode());
                } else {
                    mOrderPromoDesc.setText(getString(R.string.promo_gift));
                }

                // Shown in parentheses as a deduction, e.g. ($5) or ($5.00) depending on the
                // format chosen above.
                mOrderPromoText.setText(String.format("(%s)",
                        df.format(o.getPromoAmountApplied().doubleValue())));

            }

        }
    }
}
