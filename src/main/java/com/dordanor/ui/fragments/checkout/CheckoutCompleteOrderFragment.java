/*
 * Runs the last checkout screen. It shows the shipping address, the card, a shipping-method
 * spinner, promo code entry and the order totals, then places the order either directly or through
 * a wallet flow. onCreate registers a listener with the host activity's CheckoutInterface, and
 * each pending-order update from it either opens a screen to add a missing address or card, or
 * fills the screen; onResume asks that interface for fresh details and loads the checkout config
 * in parallel. On the wallet path, the checkout button runs this chain: load the full wallet, save
 * its US shipping address, create a card token through StripeTokenHandler, then run
 * CompleteCheckoutTask; the direct path runs CompleteCheckoutTask at once. The selected shipping
 * option and promo code are shared fields that setupTotalsDisplay writes onto the pending order
 * before any amount is shown.
 */
package com.dordanor.ui.fragments.checkout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.ProxyCard;
import com.google.android.gms.wallet.WalletClient;
import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.beans.Address;
import com.dordanor.beans.CardInfo;
import com.dordanor.beans.Cart;
import com.dordanor.beans.CartItem;
import com.dordanor.beans.CheckoutConfig;
import com.dordanor.beans.Country;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.Order;
import com.dordanor.beans.PendingOrder;
import com.dordanor.beans.PromoCode;
import com.dordanor.beans.ShippingOption;
import com.dordanor.beans.stripe.StripeTokenRequest;
import com.dordanor.core.util.BaseUtil;
import com.dordanor.core.util.WalletUtil;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.data.api.AddressApiHandler;
import com.dordanor.data.api.CheckoutApiHandler;
import com.dordanor.data.api.PromoCodeApiHandler;
import com.dordanor.data.api.ShippingApiHandler;
import com.dordanor.enums.ProcessOrderStatus;
import com.dordanor.stripe.StripeTokenHandler;
import com.dordanor.ui.DordaNorUtil;
import com.dordanor.ui.activities.checkout.CheckoutSelectAddressActivity;
import com.dordanor.ui.activities.checkout.CheckoutSelectBillingActivity;
import com.dordanor.ui.activities.checkout.CheckoutThanksActivity;
import com.dordanor.ui.activities.helpers.bean.UpdatePendingOrderEvent;
import com.dordanor.ui.activities.helpers.interfaces.UpdatePendingOrderListener;
import com.dordanor.ui.activities.interfaces.CheckoutInterface;
import com.dordanor.ui.adapters.AdapterObjectSpinnerAdapter;
import com.dordanor.ui.fragments.CartFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;

import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * Full wallet results come back to this fragment itself through onFullWalletLoaded, because
 * loadFullWallet passes this as the listener.
 */
public class CheckoutCompleteOrderFragment extends BaseWalletCheckoutFragment
        implements WalletClient.OnFullWalletLoadedListener {

    private final String TAG = CheckoutCompleteOrderFragment.class.getName();

    /**
     * Takes no arguments; all starting state comes from the host activity's intent and from the
     * CheckoutInterface updates registered in onCreate.
     */
    public static CheckoutCompleteOrderFragment newInstance() {
        return new CheckoutCompleteOrderFragment();
    }

    /**
     * Options shown in the spinner. Each shipping options task replaces the list, and
     * setupShippingOptionsCheckPricing rewrites each option's free flag in place.
     */
    protected ArrayList<ShippingOption>         mShippingOptions;
    /**
     * Wraps mShippingOptions and is rebuilt whenever options arrive or are repriced; the spinner
     * listener uses it to map a position to an option, and a null adapter makes that listener
     * ignore selections.
     */
    protected AdapterObjectSpinnerAdapter       mShippingSpinnerAdapter;
    protected CacheableImageView                mEditShipping;
    protected CacheableImageView                mEditBilling;
    protected Spinner                           mShippingMethods;
    protected Button                            mCheckoutButton;
    protected Button                            mShowOrderDetailsButton;
    /**
     * Set by the spinner listener. Its id is sent with the checkout, and setupTotalsDisplay reads
     * its free flag and costs; while it is null, shipping shows as free.
     */
    protected ShippingOption                    mCurrentSelectedOption;
    /**
     * Replaced by every pending-order update. Most methods and tasks here dereference it, so they
     * expect at least one update to have arrived first.
     */
    protected PendingOrder                      mCurrentPendingOrder;
    /**
     * Order total with two decimals and no currency sign, e.g. 21.3 becomes "21.30".
     * setupTotalsDisplay sets it; it is sent as cart_price to the address and billing screens and
     * used to build the masked wallet request. It is null until totals are first shown.
     */
    protected String                            totalPrice;
    /**
     * Passed to each expanded cart item row when the order details are shown.
     */
    protected DrawableManager                   mDrawableManager;
    protected LinearLayout                      mOrderItemDetailsHolder;
    protected LinearLayout                      mOrderCreditsContainer;
    protected TextView                          mOrderShippingPrice;
    protected LinearLayout                      mOrderTaxContainer;
    protected TextView                          mOrderTaxPrice;
    protected TextView                          mTotalPrice;
    protected TextView                          mCreditsAmount;
    /**
     * The host activity cast in onCreate; it delivers pending-order updates and can refetch
     * checkout details.
     */
    protected CheckoutInterface                 mCheckoutHelper;
    /**
     * Visible only when the card fields were filled from a masked wallet.
     */
    protected ImageView                         mGoogleWalletSelected;
    /**
     * Faded in when details are ready and faded out on pause.
     */
    protected View                              mMainViewParent;
    /**
     * A non-null value selects the wallet path: edit shipping changes this wallet instead of
     * opening the address screen, and the checkout button loads a full wallet. It comes from the
     * intent extra when the wallet flag is on, from wallet results, or from the billing screen's
     * result.
     */
    private MaskedWallet mMaskedWallet;
    /**
     * Built by getMaskedWallet from totalPrice, and reused to load the wallet again when a
     * resolution is cancelled.
     */
    private MaskedWalletRequest mwRequest;
    /**
     * Holds a default instance until GetCheckoutConfigTask returns, so onCreateView's promo box
     * check reads the default.
     */
    protected CheckoutConfig                    mCheckoutConfig;
    protected LinearLayout                      mPromoCodeDetailsContainer;
    protected TextView                          mPromoCodeDescription;
    protected TextView                          mPromoCodeAmount;
    protected Button                            mPromoCodeApplyBtn;
    /**
     * Either a code returned by GetPromoCodeTask or a blanket percent-off code built from the
     * checkout config. setupTotalsDisplay copies it onto the pending order, and
     * CompleteCheckoutTask sends it with the order.
     */
    private PromoCode mPromoCode;
    protected EditText                          mPromoCodeEntry;
    protected LinearLayout                      mPromoCodeTopLevelContainer;

    /**
     *
     * Address fields
     */
    protected EditText                          mName;
    protected EditText                          mCompany;
    protected EditText                          mAddressLine1;
    protected EditText                          mAddressLine2;
    protected EditText                          mCity;
    protected EditText                          mState;
    protected EditText                          mZipCode;
    protected EditText                          mCountry;

    /**
     *
     * Card fields
     *
     */
    protected EditText                          mNameOnCard;
    protected EditText                          mCardNumber;
    protected EditText                          mExpiration;

    /**
     * Request codes read in onActivityResult. The NONE_EXIST codes mark screens that were opened
     * because the pending order lacked an address or a card; cancelling either of them finishes
     * the activity.
     */
    private final int INTENT_GET_NEW_ADDRESS = 1;
    private final int INTENT_GET_NEW_BILLING = 2;
    private final int INTENT_GET_NEW_ADDRESS_NONE_EXIST = 3;
    private final int INTENT_GET_NEW_BILLING_NONE_EXIST = 4;
    /**
     * A result under this code is received in onActivityResult but triggers no action there.
     */
    private final int INTENT_CODE_RESOLVE_LOAD_FULL_WALLET = 5;

    /**
     * Set when a full wallet loads successfully; CompleteCheckoutTask reports its transaction id
     * after a successful order.
     */
    private FullWallet mFullWallet;

    /**
     * When true, the first update that has no billing info triggers one refetch of checkout
     * details instead of opening the billing screen.
     */
    private boolean mAttemptGetCheckoutInfoTwice = false;
    /**
     * Counts those refetches; onResume resets it to 0, so each resume allows one again.
     */
    private int mCheckoutAttempts = 0;
    /**
     * Sent with the checkout call. SaveWalletCardTask sets it to true after a successful token,
     * and the direct checkout path sets it to false.
     */
    protected boolean isWalletRequest = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawableManager = new DrawableManager(getActivity());
        // The host activity must implement CheckoutInterface, or this cast throws a
        // ClassCastException.
        mCheckoutHelper = ((CheckoutInterface)getActivity());
        // This dialog stays up until the first pending-order update reaches its final dismiss;
        // update paths that return early leave it showing.
        newLoadingDialog();
        mLoadingDialog.setLoadingText(getString(R.string.loading_complete_checkout_details));
        mLoadingDialog.show();
        // The masked wallet is read only when the wallet flag is on; otherwise it stays null and
        // the screen uses the non-wallet path.
        Intent intent = getActivity().getIntent();
        mCheckoutConfig = new CheckoutConfig();
        if(intent != null) {
            if(Constants.Google.WALLET_ENABLED) {
                mMaskedWallet = intent.getParcelableExtra("extra_masked_wallet");
            }
        }

        // Each update replaces the pending order and picks the next step: show the wallet details,
        // send the user to add a missing address or card, or show the regular display.
        mCheckoutHelper.addUpdatePendingOrderListener(new UpdatePendingOrderListener() {
            @Override
            public void onUpdate(UpdatePendingOrderEvent upoe) {
                mCurrentPendingOrder = upoe.getPendingOrder();
                // The wallet path needs a masked wallet with a Google transaction id and the flag
                // on. useMaskedWalletAddress then decides whether the wallet's shipping address is
                // saved before its card is shown.
                if(mMaskedWallet != null && mMaskedWallet.getGoogleTransactionId() != null && Constants.Google.WALLET_ENABLED) {
                    newLoadingDialog();
                    mLoadingDialog.show();
                    displayMaskedWalletDetails(useMaskedWalletAddress);
                } else {
                    // The regular path never shows wallet card data, so the icon is hidden.
                    mGoogleWalletSelected.setVisibility(View.GONE);
                    // With no shipping address there is nothing to show. The address screen opens
                    // as an initial step, its result returns under
                    // INTENT_GET_NEW_ADDRESS_NONE_EXIST, and the refreshed order arrives as a
                    // later update.
                    if(mCurrentPendingOrder.getShippingAddress() == null) {
                        //navigate to add address
                        Intent intent = new Intent().setClass(getActivity(), CheckoutSelectAddressActivity.class);
                        intent.putExtra("started_for_result", true);
                        intent.putExtra("initial_create_checkout_step", true);
                        intent.putExtra("cart_price", totalPrice);
                        startActivityForResult(intent, INTENT_GET_NEW_ADDRESS_NONE_EXIST);
                        return;
                    }

                    // With an address but no card, the billing screen opens the same way. The
                    // masked wallet goes with it so that screen can return one.
                    if(mCurrentPendingOrder.getBillingInfo() == null) {
                        //navigate to add billing
                        Intent intent = new Intent().setClass(getActivity(), CheckoutSelectBillingActivity.class);
                        intent.putExtra("started_for_result", true);
                        intent.putExtra("initial_create_checkout_step", true);
                        intent.putExtra("cart_price", totalPrice);
                        intent.putExtra("extra_masked_wallet", mMaskedWallet);
                        // At most one refetch per resume: the counter moves to 1 here, so a second
                        // update that still lacks billing opens the billing screen instead.
                        if(mAttemptGetCheckoutInfoTwice && mCheckoutAttempts == 0) {
                            mCheckoutAttempts++;
                            mCheckoutHelper.getCheckoutHelper().getCheckoutDetails();
                            return;
                        }

                        startActivityForResult(intent, INTENT_GET_NEW_BILLING_NONE_EXIST);
                        return;
                    }

                    // Both the address and the card exist: setupDisplay fills the fields and
                    // starts the shipping options fetch, then the screen fades in.
                    setupDisplay();
                    animateInParentView();
                }

                mLoadingDialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no layout params from the container are applied to the
        // root view.
        View v = inflater.inflate(R.layout.fragment_checkout_complete_order, null);

        /*
            Bind view elements
         */
        mCheckoutButton = ((Button)v.findViewById(R.id.complete_checkout));

        /*
            Address edit text
         */
        mName = ((EditText)v.findViewById(R.id.name));
        mCompany = ((EditText)v.findViewById(R.id.company));
        mAddressLine1 = ((EditText)v.findViewById(R.id.address));
        mAddressLine2 = ((EditText)v.findViewById(R.id.address_2));
        mCity = ((EditText)v.findViewById(R.id.city));
        mState = ((EditText)v.findViewById(R.id.state_region));
        mZipCode = ((EditText)v.findViewById(R.id.zip_code));
        mCountry = ((EditText)v.findViewById(R.id.country));

        /*
            Card edit text
         */
        mNameOnCard = ((EditText)v.findViewById(R.id.name_on_card));
        mNameOnCard.setSelected(false);
        mCardNumber = ((EditText)v.findViewById(R.id.card_number));
        mExpiration = ((EditText)v.findViewById(R.id.expiration));
        mExpiration.setSelected(true);

        /*
            Order details
             */
        mShippingMethods = ((Spinner)v.findViewById(R.id.shipping_methods));
        mEditBilling = ((CacheableImageView)v.findViewById(R.id.checkout_confirm_edit_billing));
        mEditShipping = ((CacheableImageView)v.findViewById(R.id.checkout_confirm_edit_shipping));
        mOrderItemDetailsHolder = ((LinearLayout)v.findViewById(R.id.order_item_details_holder));
        mShowOrderDetailsButton = ((Button)v.findViewById(R.id.show_order_details_btn));
        mOrderCreditsContainer = ((LinearLayout)v.findViewById(R.id.complete_order_credits_container));
        mOrderTaxContainer = ((LinearLayout)v.findViewById(R.id.complete_order_tax_container));
        mOrderShippingPrice = ((TextView)v.findViewById(R.id.complete_order_shipping_price));
        mOrderTaxPrice = ((TextView)v.findViewById(R.id.complete_order_tax_price));
        mCreditsAmount = ((TextView)v.findViewById(R.id.complete_order_credits_amount));
        mTotalPrice = ((TextView)v.findViewById(R.id.complete_order_total_price));
        mGoogleWalletSelected = ((ImageView)v.findViewById(R.id.google_wallet_selected_icon));
        mMainViewParent = v.findViewById(R.id.main_view_parent);

        /*
            Promo codes
         */
        mPromoCodeApplyBtn = ((Button)v.findViewById(R.id.promo_code_apply_btn));
        mPromoCodeEntry = ((EditText)v.findViewById(R.id.promo_code_entry));
        mPromoCodeDetailsContainer = ((LinearLayout)v.findViewById(R.id.complete_order_promo_code_container));
        mPromoCodeDescription = ((TextView)v.findViewById(R.id.promo_code_description));
        mPromoCodeAmount = ((TextView)v.findViewById(R.id.complete_order_promo_amt));
        mPromoCodeTopLevelContainer = ((LinearLayout)v.findViewById(R.id.promo_code_container));
        // This check runs only when the view is created; GetCheckoutConfigTask replaces
        // mCheckoutConfig later without running it again.
        if(mCheckoutConfig.getEnablePromoCodes()) {
            mPromoCodeTopLevelContainer.setVisibility(View.VISIBLE);
        } else {
            mPromoCodeTopLevelContainer.setVisibility(View.GONE);
        }
        // Must run after every view above is bound, because the listeners are set on those fields.
        bindListeners();
        return v;
    }

    private void bindListeners() {
        // Adds one expanded row per cart item and then hides the button, so rows are added at most
        // once per view. It does nothing until a pending order has arrived.
        mShowOrderDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCurrentPendingOrder != null) {
                    LayoutInflater lif = getLayoutInflater(null);
                    for(CartItem ci : mCurrentPendingOrder.getCheckoutCart().getItems()) {
                        View v = DordaNorUtil.expandCheckoutConfirmItem(ci, mDrawableManager, lif, getActivity());
                        mOrderItemDetailsHolder.addView(v);
                    }

                    mOrderItemDetailsHolder.setVisibility(View.VISIBLE);
                    mShowOrderDetailsButton.setVisibility(View.GONE);
                }
            }
        });

        // Each selection, including the one the spinner makes after an adapter is set, becomes the
        // current option, and the totals are computed again. When offline, the selection is
        // ignored and the previous option stays current.
        mShippingMethods.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(!BaseUtil.isNetworkAvailable(getActivity())) {
                    DordaNorUtil.showNoConnectionToast(getActivity());
                    return;
                }

                if(mShippingSpinnerAdapter != null) {
                    mCurrentSelectedOption = ((ShippingOption)mShippingSpinnerAdapter.getItem(i));
                    setupTotalsDisplay();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The result comes back as INTENT_GET_NEW_BILLING and may carry a changed masked wallet in
        // the extra_masked_wallet extra.
        mEditBilling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!BaseUtil.isNetworkAvailable(getActivity())) {
                    DordaNorUtil.showNoConnectionToast(getActivity());
                    return;
                }

                Intent i = new Intent().setClass(getActivity(), CheckoutSelectBillingActivity.class);
                i.putExtra("started_for_result", true);
                i.putExtra("cart_price", totalPrice);
                i.putExtra("extra_masked_wallet", mMaskedWallet);
                // Start the activity waiting for result
                startActivityForResult(i, INTENT_GET_NEW_BILLING);
            }
        });

        mEditShipping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!BaseUtil.isNetworkAvailable(getActivity())) {
                    DordaNorUtil.showNoConnectionToast(getActivity());
                    return;
                }

                // Without a wallet, the address screen opens. With a wallet, the address belongs
                // to the wallet, so the existing masked wallet is changed through the wallet
                // client.
                if(mMaskedWallet == null) {
                    Intent i = new Intent().setClass(getActivity(), CheckoutSelectAddressActivity.class);
                    i.putExtra("started_for_result", true);
                    i.putExtra("cart_price", totalPrice);
                    // Start the activity waiting for result
                    startActivityForResult(i, INTENT_GET_NEW_ADDRESS);
                } else {
                    getMaskedWallet();
                }
            }
        });

        // Each path first checks the connection and shows the processing dialog.
        mCheckoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!BaseUtil.isNetworkAvailable(getActivity())) {
                    DordaNorUtil.showNoConnectionToast(getActivity());
                    return;
                }

                newLoadingDialog();
                mLoadingDialog.setLoadingText(getString(R.string.processing_order_now));
                mLoadingDialog.show();
                // The wallet path reaches CompleteCheckoutTask only after the full wallet, address
                // save and card token steps succeed. The direct path marks the request as
                // non-wallet and checks out the pending order's cart at once.
                if(mMaskedWallet != null) {
                    loadFullWallet();
                } else {
                    isWalletRequest = false;
                    new CompleteCheckoutTask().execute(mCurrentPendingOrder.getCheckoutCart());
                }
            }
        });

        mPromoCodeApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty or null text only shows a prompt; any other text is looked up by
                // GetPromoCodeTask.
                if(mPromoCodeEntry.getText() == null || mPromoCodeEntry.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.please_enter_a_promo_or_gift_card), Toast.LENGTH_LONG).show();
                } else {
                    new GetPromoCodeTask().execute(mPromoCodeEntry.getText().toString());
                }
            }
        });
    }
    /**
     * Shared by getMaskedWallet and onActivityResult. It dismisses the loading dialog before
     * checking the outcome.
     */
    private WalletClient.OnMaskedWalletLoadedListener mOnMaskedWalletLoadedListener = new WalletClient.OnMaskedWalletLoadedListener() {
        @Override
        public void onMaskedWalletLoaded(ConnectionResult connectionResult, MaskedWallet maskedWallet) {
            mLoadingDialog.dismiss();
            // A newly chosen wallet has its shipping address saved again, so the flag is reset to
            // true before handling it. On failure, the result is kept in the base class field and
            // resolved there if a request asked for it.
            if(connectionResult.isSuccess()) {
                useMaskedWalletAddress = true;
                handleNewWallet(maskedWallet);
            } else {
                mConnectionResult = connectionResult;
                if(mHandleMaskedWalletWhenReady) {
                    resolveUnsuccessfulConnectionResult();
                }
            }
        }
    };

    /**
     * Rebuilds the request from the current totalPrice on every call. With an existing wallet, it
     * asks the client to change it using both transaction ids; otherwise it loads a new one. Both
     * paths report to mOnMaskedWalletLoadedListener.
     */
    private void getMaskedWallet() {
        mwRequest = WalletUtil.createMaskedWalletRequest(totalPrice, getActivity());
        if(mMaskedWallet != null) {
            mHandleMaskedWalletWhenReady = true;
            mWalletClient.changeMaskedWallet(mMaskedWallet.getGoogleTransactionId(), mMaskedWallet.getMerchantTransactionId(), mOnMaskedWalletLoadedListener);
        } else {
            mHandleMaskedWalletWhenReady = true;
            mWalletClient.loadMaskedWallet(mwRequest, mOnMaskedWalletLoadedListener);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard now and sets the window so the keyboard stays hidden when the
        // screen gains focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Each resume resets the refetch allowance and requests checkout details; the answer
        // arrives in the pending-order listener from onCreate.
        mCheckoutAttempts = 0;
        mCheckoutHelper.getCheckoutHelper().getCheckoutDetails();
        newLoadingDialog();
        mLoadingDialog.show();
        new GetCheckoutConfigTask().execute();
    }

    /**
     * True means the next masked wallet display saves the wallet's shipping address first. It is
     * set false after the user picks an address on the address screen.
     */
    private boolean useMaskedWalletAddress = true;
    /**
     * Saving goes through SaveMaskedWalletAddressTask, which shows the card only after the server
     * returns the updated order. Without saving, the card is shown at once.
     */
    private void displayMaskedWalletDetails(boolean saveAddress) {
        if(saveAddress) {
            new SaveMaskedWalletAddressTask().execute(mMaskedWallet);
        } else {
            handleGoogleWalletCardDisplay();
        }
    }

    /**
     * Describes the final order to the wallet client: the total, one line per cart item, then a
     * shipping line and a tax line, all in USD. The result arrives in onFullWalletLoaded.
     */
    private void loadFullWallet() {
        // Always two decimals, e.g. 12.5 gives "12.50" and 3 gives "3.00".
        final DecimalFormat df = new DecimalFormat("0.00");
        FullWalletRequest.Builder walletRequestBuilder = FullWalletRequest.newBuilder().setGoogleTransactionId(mMaskedWallet
                .getGoogleTransactionId());
        com.google.android.gms.wallet.Cart.Builder cartBuilder = com.google.android.gms.wallet.Cart.newBuilder().setCurrencyCode("USD")
                .setTotalPrice(df.format(mCurrentPendingOrder.getTotalPrice()));
        for(CartItem ci : mCurrentPendingOrder.getCheckoutCart().getItems()) {
            LineItem li = LineItem.newBuilder().setCurrencyCode("USD")
                    .setDescription(ci.getName())
                    .setQuantity(ci.getQuantity().toString())
                    .setUnitPrice(df.format(ci.getPrice().doubleValue())).setTotalPrice(ci.getTotalPrice().toString()).build();
            cartBuilder.addLineItem(li);
        }

        // Shipping and tax are added as lines with the SHIPPING and TAX roles, taken from the
        // pending order's shipping and tax prices.
        cartBuilder.addLineItem(LineItem.newBuilder().setCurrencyCode("USD")
                .setDescription(getString(R.string.shipping))
                .setRole(LineItem.Role.SHIPPING)
                .setTotalPrice(df.format(mCurrentPendingOrder.getShippingPrice())).build()).
                addLineItem(LineItem.newBuilder().setCurrencyCode("USD")
                        .setDescription(getString(R.string.tax))
                        .setRole(LineItem.Role.TAX)
                        .setTotalPrice(df.format(mCurrentPendingOrder.getTaxPrice())).build());
        walletRequestBuilder.setCart(cartBuilder.build());

        FullWalletRequest fullWalletRequest = walletRequestBuilder.build();
        mWalletClient.loadFullWallet(fullWalletRequest, this);
    }

    @Override
    public void onFullWalletLoaded(ConnectionResult connectionResult, FullWallet fullWallet) {
        // On success the full wallet is kept for the later transaction status report. A failure
        // with a resolution hands control to the wallet library under
        // INTENT_CODE_RESOLVE_LOAD_FULL_WALLET; any other failure shows the wallet error.
        if (connectionResult.isSuccess()) {
            mFullWallet = fullWallet;
            // Next, the wallet's shipping address is saved, and then its card is tokenized.
            new SaveFullWalletAndCheckoutTask().execute(fullWallet);
        } else if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), INTENT_CODE_RESOLVE_LOAD_FULL_WALLET);
            } catch (IntentSender.SendIntentException e) {
                mLoadingDialog.dismiss();
                handleError(connectionResult.getErrorCode());
            }
        } else {
            mLoadingDialog.dismiss();
            handleError(connectionResult.getErrorCode());
        }
    }

    /**
     * Stores the wallet and shows it; with useMaskedWalletAddress true, its shipping address is
     * saved first.
     */
    private void handleNewWallet(MaskedWallet mNewMaskedWallet) {
        mMaskedWallet = mNewMaskedWallet;
        newLoadingDialog();
        mLoadingDialog.show();
        displayMaskedWalletDetails(useMaskedWalletAddress);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Wallet and resolution codes are handled first; every other code is a result from the
        // address or billing screen.
        switch (requestCode) {
            // The wallet authorization started from the cart and a masked wallet resolution both
            // return the wallet in the same extra.
            case CartFragment.INTENT_GET_WALLET_AUTH:
            case REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        mMaskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                        handleNewWallet(mMaskedWallet);
                        break;
                    case Activity.RESULT_CANCELED:
                        // A cancelled resolution loads the masked wallet again with the last
                        // request built by getMaskedWallet.
                        mWalletClient.loadMaskedWallet(mwRequest, mOnMaskedWalletLoadedListener);
                        break;
                    default:
                        // Falls back to 0 when the result carries no error code.
                        int errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", 0);
                        handleError(errorCode);
                        mLoadingDialog.dismiss();
                        break;
                }
                break;
            case REQUEST_CODE_RESOLVE_ERR:
                // After an error resolution, the client connects again.
                mWalletClient.connect();
                break;
            case INTENT_CODE_RESOLVE_LOAD_FULL_WALLET:
                break;
            default:
                // Results from the address and billing screens show a loading dialog before
                // deciding on the next step.
                newLoadingDialog();
                mLoadingDialog.show();
                if(resultCode == Activity.RESULT_OK) {
                    if(Constants.Google.WALLET_ENABLED) {
                        // A billing result may carry a new masked wallet. When there is no data or
                        // no such extra, mMaskedWallet becomes null and the screen returns to the
                        // non-wallet path.
                        if(requestCode == INTENT_GET_NEW_BILLING) {
                            useMaskedWalletAddress = true;
                            if(data != null) {
                                mMaskedWallet = data.getParcelableExtra("extra_masked_wallet");
                            } else {
                                mMaskedWallet = null;
                            }
                        } else if(requestCode == INTENT_GET_NEW_ADDRESS) {
                            // After a picked address, the wallet card is shown later without
                            // saving the wallet's own address over it.
                            useMaskedWalletAddress = false;
                        }

                        // With a wallet, a billing result saves the wallet address and shows the
                        // card, while an address result only shows the card. Without a wallet
                        // nothing more happens here, and the refreshed pending order drives the
                        // display.
                        if(mMaskedWallet != null && requestCode == INTENT_GET_NEW_BILLING) {
                            displayMaskedWalletDetails(true);
                            return;
                        } else if(mMaskedWallet != null) {
                            displayMaskedWalletDetails(false);
                            return;
                        }
                    }
                } else if((requestCode == INTENT_GET_NEW_ADDRESS_NONE_EXIST || requestCode == INTENT_GET_NEW_BILLING_NONE_EXIST) && resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled screen that was opened because the order had no address or card
                    // leaves nothing to check out, so the activity closes.
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * Fills the address and card fields from the pending order and starts the shipping options
     * fetch for the address's country. Without a shipping address, no field is filled and no fetch
     * starts, but the totals are still computed.
     */
    private void setupDisplay() {
        PendingOrder po = mCurrentPendingOrder;
        if(po != null) {
            Address shipping = po.getShippingAddress();
            if(shipping != null) {
                // Domestic options go through setupShippingOptionsCheckPricing for free-shipping
                // thresholds; international options are shown as returned.
                if(shipping.getCountry().getIsDomestic()) {
                    /*
                        Get domestic shipping options,
                        check for free shipping
                     */
                    new GetDomesticShippingOptionsTask().execute();
                } else {
                    /*
                        Just get the shipping options for
                        the country
                     */
                    new GetIntlShippingOptionsTask().execute(shipping.getCountry().getId());
                }

                mName.setText(shipping.getFullName());
                // A null or empty company hides its field; a non-empty one sets the text.
                if(shipping.getCompanyName() == null || TextUtils.isEmpty(shipping.getCompanyName())) {
                    mCompany.setVisibility(View.GONE);
                } else {
                    mCompany.setText(shipping.getCompanyName());
                }
                mAddressLine1.setText(shipping.getAddress());
                if(shipping.getAddress2() == null || TextUtils.isEmpty(shipping.getAddress2())) {
                    mAddressLine2.setVisibility(View.GONE);
                } else {
                    mAddressLine2.setText(shipping.getAddress2());
                    mAddressLine2.setVisibility(View.VISIBLE);
                }
                mCity.setText(shipping.getCity());
                mState.setText(shipping.getState());
                mZipCode.setText(shipping.getPostalCode());
                mCountry.setText(shipping.getCountry().getName());

                CardInfo ci = po.getBillingInfo();
                if(ci != null) {
                    mNameOnCard.setText(ci.getName());
                    // The card number shows only its last digits with asterisks.
                    mCardNumber.setText(ci.getLast4WithAsterisks());
                    mExpiration.setText(ci.getExpiration());
                }
            }

            setupTotalsDisplay();
        }
    }

    /**
     * Chooses the shipping text and a number format, then writes the total, tax, credits, shipping
     * and promo lines. It also refreshes totalPrice, which later screens and wallet requests read.
     */
    private void setupTotalsDisplay() {
        Double shippingCost = Double.valueOf(0);
        // The promo code and shipping option are put on the pending order before any amount is read,
        // so the totals, the tax and the promo line below include them.
        mCurrentPendingOrder.setPromoCode(mPromoCode);
        mCurrentPendingOrder.setShippingOption(mCurrentSelectedOption);
        if(mCurrentSelectedOption != null)  {
            // Shows free only when the option is marked free and the order price is at least 25.
            // For example, a free option on a 24.99 order falls through to the cost branch.
            if(mCurrentSelectedOption.getIsFree() && mCurrentPendingOrder.getPrice() >= 25) {
                mOrderShippingPrice.setText(getString(R.string.free));
            } else {
                // A positive variable cost takes precedence over the flat cost. For example,
                // variable 0 with flat 5.95 gives 5.95, while variable 7 with flat 5.95 gives 7.
                if (mCurrentSelectedOption.getVariableCost() != null && mCurrentSelectedOption.getVariableCost().doubleValue() > 0) {
                    shippingCost = mCurrentSelectedOption.getVariableCost().doubleValue();
                } else {
                    shippingCost = mCurrentSelectedOption.getFlatCost().doubleValue();
                }
            }
        } else {
            // No selected option yet shows shipping as free.
            mOrderShippingPrice.setText(getString(R.string.free));
        }

        DecimalFormat nf;
        // Amounts show cents when the order has a positive tax or its total has cents. Otherwise the
        // "$0" pattern shows whole dollars, so a total of 21.00 shows as "$21", but 21.30 as "$21.30".
        if((mCurrentPendingOrder.getTaxPrice() != null && mCurrentPendingOrder.getTaxPrice() > 0)
                || Math.round(mCurrentPendingOrder.getTotalPrice() * 100) % 100 != 0) {
            nf = new DecimalFormat("$0.00");
        } else {
            nf = new DecimalFormat("$0");
        }

        // totalPrice always keeps two decimals whatever nf is, e.g. a total of 21 gives "21.00".
        DecimalFormat df2 = new DecimalFormat("0.00");
        totalPrice = df2.format(mCurrentPendingOrder.getTotalPrice());
        mTotalPrice.setText(nf.format(mCurrentPendingOrder.getTotalPrice()));

        if(mCurrentPendingOrder.getTaxPrice() != null) {
            mOrderTaxPrice.setText(nf.format(mCurrentPendingOrder.getTaxPrice()));
            mOrderTaxContainer.setVisibility(View.VISIBLE);
        } else {
            mOrderTaxContainer.setVisibility(View.GONE);
        }

        // A positive credit shows in parentheses, e.g. 5 gives "($5)" with the whole-dollar
        // format.
        if(mCurrentPendingOrder.getCreditToApply() != null && mCurrentPendingOrder.getCreditToApply() > 0) {
            mCreditsAmount.setText(String.format("(%s)", nf.format(mCurrentPendingOrder.getCreditToApply())));
            mOrderCreditsContainer.setVisibility(View.VISIBLE);
        } else {
            mOrderCreditsContainer.setVisibility(View.GONE);
        }

        // Only a positive cost overwrites the shipping text. A zero cost keeps the free text set
        // above, or whatever text the field already showed.
        if(shippingCost > 0) {
            mOrderShippingPrice.setText(nf.format(shippingCost));
        }

        // A positive discount shows the code itself as the description, with the amount in
        // parentheses.
        if(mCurrentPendingOrder.getPromoCodeAmountOff() != null && mCurrentPendingOrder.getPromoCodeAmountOff() > 0) {
            mPromoCodeDetailsContainer.setVisibility(View.VISIBLE);
            mPromoCodeAmount.setText(String.format("(%s)", nf.format(mCurrentPendingOrder.getPromoCodeAmountOff())));
            mPromoCodeDescription.setText(mCurrentPendingOrder.getPromoCode().getCode());
        } else {
            mPromoCodeDetailsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Made visible before the fade so the 150 ms alpha rise from 0 to 1 can be seen.
     */
    private void animateInParentView() {
        mMainViewParent.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(mMainViewParent, "alpha",
                new float[]{0f, 1f}).setDuration(150).start();
    }
    /**
     * Visibility changes to GONE only when the 150 ms fade ends, so the fade stays visible while
     * it runs.
     */
    private void animateOutParentView() {
        ObjectAnimator oa = ObjectAnimator.ofFloat(mMainViewParent, "alpha",
                new float[]{1f, 0f}).setDuration(150);
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mMainViewParent.setVisibility(View.GONE);
            }
        });

        oa.start();
    }
    /**
     * The screen fades out on every pause; a later update that reaches setupDisplay or the wallet
     * display fades it back in.
     */
    @Override
    public void onPause() {
        super.onPause();
        animateOutParentView();
    }

    /**
     * Marks each option free when it has a threshold and the order price less promo reaches it;
     * any other option becomes not free. For example, threshold 50 with a price of 49 after promo
     * gives not free. It then sets a new adapter, which moves the spinner back to its first item.
     */
    private void setupShippingOptionsCheckPricing() {
        for(ShippingOption so : mShippingOptions) {
            if (so.getFreeOrderPriceThreshold() != null &&
                     mCurrentPendingOrder.getPriceLessPromoCodeSimple() >= so.getFreeOrderPriceThreshold().doubleValue()) {
                so.setIsFree(true);
            } else {
                so.setIsFree(false);
            }
        }

        // Add shipping options to spinner
        mShippingSpinnerAdapter = new AdapterObjectSpinnerAdapter(mShippingOptions, getActivity());
        mShippingMethods.setAdapter(mShippingSpinnerAdapter);
    }

    /**
     * Runs the regular display, then overwrites the card fields with wallet data: the billing
     * name, the first payment description, and the email in the expiration field.
     */
    private void handleGoogleWalletCardDisplay() {
        setupDisplay();
        animateInParentView();
        if(mMaskedWallet != null) {
            mNameOnCard.setText(mMaskedWallet.getBillingAddress().getName());
            mCardNumber.setText(mMaskedWallet.getPaymentDescriptions()[0]);
            mExpiration.setText(mMaskedWallet.getEmail());
            mGoogleWalletSelected.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A failed or throwing config call returns null, and the current config stays in place.
     */
    class GetCheckoutConfigTask extends AsyncTask<Void, Void, CheckoutConfig> {

        @Override
        protected CheckoutConfig doInBackground(Void... voids) {
            try {
                DordaNorResponse<CheckoutConfig> config = CheckoutApiHandler.getCheckoutConfig(getActivity());
                if(config.isSuccess()) {
                    return config.getResult();
                }
            } catch (Exception ex) {
                if(Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(TAG, "get checkout config exception", ex);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(CheckoutConfig checkoutConfig) {
            // Skips all work once the fragment is no longer attached to its activity.
            if (!isAdded()) {
                return;
            }
            if (checkoutConfig != null) {
                mCheckoutConfig = checkoutConfig;
                // A positive blanket percent becomes the promo code, built from the config's
                // display text, its percent and the inverted credits flag. The display is then
                // redone so the totals include it.
                if (mCheckoutConfig.getBlanketPercentOff().intValue() > 0) {
                    mPromoCode = new PromoCode(mCheckoutConfig.getBlanketPromoDisplay(),
                            mCheckoutConfig.getBlanketPercentOff(), !mCheckoutConfig.getEnableCredits());
                    setupDisplay();
                }
            }
        }
    }

    /**
     * Turns the full wallet's proxy card and billing address into a token request and an Address,
     * then creates the token through StripeTokenHandler. Success continues to CompleteCheckoutTask
     * as a wallet request; any failure shows a message and finishes the activity.
     */
    class SaveWalletCardTask extends AsyncTask<FullWallet, Void, DordaNorResponse<PendingOrder>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            newLoadingDialog();
            mLoadingDialog.setLoadingText(getString(R.string.wallet_preparing_order));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse<PendingOrder> doInBackground(FullWallet... params) {
            DordaNorResponse<PendingOrder> response = null;
            try {
                FullWallet fullWallet = params[0];
                ProxyCard proxyCard = fullWallet.getProxyCard();
                com.google.android.gms.wallet.Address billingAddress = fullWallet.getBillingAddress();
                // Spaces are removed from the card number, e.g. "1234 5678" becomes "12345678".
                StripeTokenRequest stripeTokenRequest = new StripeTokenRequest(TextUtils.join("", proxyCard.getPan().split(" ")),
                        proxyCard.getExpirationMonth(), proxyCard.getExpirationYear(), proxyCard.getCvn(), billingAddress.getName(),
                        billingAddress.getAddress1(), billingAddress.getAddress2(), billingAddress.getCity(), billingAddress.getPostalCode(),
                        billingAddress.getState(), new Country(1L));
                Address address = new Address(billingAddress.getName(), null, billingAddress.getAddress1(), billingAddress.getAddress2(), billingAddress.getCompanyName(),
                        billingAddress.getCity(), billingAddress.getState(), billingAddress.getPostalCode(), new Country(1L));
                // The last four digits and card type come from the masked wallet's first payment
                // description, when there is one.
                if(mMaskedWallet.getPaymentDescriptions() != null && mMaskedWallet.getPaymentDescriptions().length > 0) {
                    stripeTokenRequest.setLast4AndType(mMaskedWallet.getPaymentDescriptions()[0]);
                }

                // Any exception leaves response null, which onPostExecute treats as a generic
                // failure.
                response = StripeTokenHandler.create(stripeTokenRequest, address, false, getActivity());
            } catch (Exception ex) {
                if(Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(TAG, "wallet errr", ex);
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(DordaNorResponse<PendingOrder> result) {
            if(result != null) {
                if(result.isSuccess()) {
                    isWalletRequest = true;
                    new CompleteCheckoutTask().execute(mCurrentPendingOrder.getCheckoutCart());
                } else {
                    // The token error's own message is shown only when the status is STRIPE_ERROR;
                    // otherwise a generic message is shown.
                    if(result.getInAppException() != null && result.getInAppStatus().equals(Constants.Codes.STRIPE_ERROR)) {
                        Toast.makeText(getActivity(), result.getInAppException().getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    }
                    getActivity().finish();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        }
    }

    /**
     * Looks up the entered code, then reprices the shipping options and totals whether or not the
     * lookup succeeded.
     */
    class GetPromoCodeTask extends AsyncTask<String, Void, DordaNorResponse<PromoCode>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            newLoadingDialog();
            mLoadingDialog.setLoadingText(getString(R.string.promo_code_checking));
            mLoadingDialog.show();
            // Clearing the code here means a failed lookup also removes any earlier code,
            // including a blanket one from the config.
            mPromoCode = null;
        }

        @Override
        protected DordaNorResponse<PromoCode> doInBackground(String... params) {
            DordaNorResponse<PromoCode> response = null;
            try {
                response = PromoCodeApiHandler.getPromoByCode(params[0], getActivity());
            } catch(Exception ex) {
                if(Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(TAG, "ish with getting promo code :-(", ex);
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(DordaNorResponse<PromoCode> promoCodeDordaNorResponse) {
            if(promoCodeDordaNorResponse != null && promoCodeDordaNorResponse.isSuccess()) {
                mPromoCode = promoCodeDordaNorResponse.getResult();
                mCurrentPendingOrder.setPromoCode(mPromoCode);
            } else if(promoCodeDordaNorResponse != null) {
                Toast.makeText(getActivity(), promoCodeDordaNorResponse.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            }

            // Free-shipping flags depend on the price less promo, so they are computed again.
            // Setting the new adapter resets the selection, so the previous position is restored
            // before the totals are redrawn.
            int selectedPos = mShippingMethods.getSelectedItemPosition();
            setupShippingOptionsCheckPricing();
            mShippingMethods.setSelection(selectedPos);
            setupTotalsDisplay();
            mLoadingDialog.hide();
            super.onPostExecute(promoCodeDordaNorResponse);
        }
    }

    /**
     * Saves the wallet's shipping address on the server, copies parts of the returned order onto
     * the current pending order, then shows the wallet card.
     */
    class SaveMaskedWalletAddressTask extends AsyncTask<MaskedWallet, Void, DordaNorResponse<PendingOrder>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            newLoadingDialog();
            mLoadingDialog.setLoadingText(getString(R.string.wallet_preparing_order));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse<PendingOrder> doInBackground(MaskedWallet... maskedWallets) {
            // The country is always built from the same fixed id, whatever the wallet address
            // says.
            com.google.android.gms.wallet.Address shippignAddress = maskedWallets[0].getShippingAddress();
            Address address = new Address(shippignAddress.getName(), "", shippignAddress.getAddress1(), shippignAddress.getAddress2(), shippignAddress.getCompanyName(),
                    shippignAddress.getCity(), shippignAddress.getState(), shippignAddress.getPostalCode(), new Country(1L));
            return AddressApiHandler.saveAddress(address, getActivity());
        }

        @Override
        protected void onPostExecute(DordaNorResponse<PendingOrder> result) {
            // Any exception while applying the result is caught here, and it is logged only when
            // the flag is set.
            try {
                mLoadingDialog.dismiss();
                if(result != null) {
                    if(result.isSuccess()) {
                        // Only these six fields are copied; the rest of the current pending order
                        // stays as it was.
                        mCurrentPendingOrder.setShippingAddress(result.getResult().getShippingAddress());
                        mCurrentPendingOrder.setBillingAddress(result.getResult().getBillingAddress());
                        mCurrentPendingOrder.setBillingInfo(result.getResult().getBillingInfo());
                        mCurrentPendingOrder.setShippingOptions(result.getResult().getShippingOptions());
                        mCurrentPendingOrder.setShippingOption(result.getResult().getShippingOption());
                        mCurrentPendingOrder.setTaxRate(result.getResult().getTaxRate());
                        handleGoogleWalletCardDisplay();
                    } else {
                        // Any failure finishes the activity; the token error's own message is
                        // shown only for STRIPE_ERROR.
                        if(result.getInAppException() != null && result.getInAppStatus().equals(Constants.Codes.STRIPE_ERROR)) {
                            Toast.makeText(getActivity(), result.getInAppException().getMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                        }
                        getActivity().finish();
                    }
                }
            } catch (Exception ex) {
                if(Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(TAG, "save masked wallet addy", ex);
                }
            }

        }
    }

    /**
     * Saves the full wallet's shipping address and passes the wallet on; the next step is
     * SaveWalletCardTask.
     */
    class SaveFullWalletAndCheckoutTask extends AsyncTask<FullWallet, Void, FullWallet> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            newLoadingDialog();
            mLoadingDialog.setLoadingText(getString(R.string.wallet_preparing_order));
            mLoadingDialog.show();
        }

        @Override
        protected FullWallet doInBackground(FullWallet... params) {
            FullWallet wallet = null;
            //Checking just US country here
            Address address;
            com.google.android.gms.wallet.Address addy = params[0].getShippingAddress();
            // Only a US shipping address is saved and passed on. Any other country returns null,
            // and onPostExecute then stops with an error.
            if(addy.getCountryCode().equalsIgnoreCase("US")) {
                address = new Address(addy.getName(), "", addy.getAddress1(), addy.getAddress2(), addy.getCompanyName(),
                        addy.getCity(), addy.getState(), addy.getPostalCode(), new Country(1L));
                AddressApiHandler.saveAddress(address, getActivity());
                wallet = params[0];
            }

            return wallet;
        }

        @Override
        protected void onPostExecute(FullWallet result) {
            // A non-null result continues to card tokenization; null stops here with a generic
            // error.
            if(result != null) {
                new SaveWalletCardTask().execute(result);
            } else {
                mLoadingDialog.dismiss();
                Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the cart together with the selected shipping option id, the wallet flag and the promo
     * code. On a successful order, it also reports the transaction status to the wallet client.
     */
    class CompleteCheckoutTask extends AsyncTask<Cart, Void,  DordaNorResponse<Order>> {
        @Override
        protected void onPreExecute() {
            newLoadingDialog();
            mLoadingDialog.setLoadingText(getString(R.string.processing_order_now));
            mLoadingDialog.show();
        }

        @Override
        protected  DordaNorResponse<Order> doInBackground(Cart... carts) {
             DordaNorResponse<Order> order = null;
            try {
                // Needs a selected shipping option; if it is null, the call throws inside this
                // try, the result stays null, and the generic error is shown.
                order = CheckoutApiHandler.completeCheckout(carts[0], mCurrentSelectedOption.getId(), isWalletRequest, mPromoCode, getActivity());
                if (order != null && order.getResult() != null && order.isSuccess()) {
                    try {
                        // This call has its own try, so a failure here, such as when no full
                        // wallet has been loaded, does not discard an order result that was
                        // already received.
                        mWalletClient.notifyTransactionStatus(
                                WalletUtil.createNotifyTransactionStatusRequest(mFullWallet.getGoogleTransactionId()));
                    } catch (Exception ex) {
                        if(Constants.THROW_CAUGHT_EXCEPTIONS) {
                            Log.e(getTag(), "meh", ex);
                        }
                    }
                }
            } catch (Exception ex) {
                if(Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(getTag(), "meh", ex);
                }
            }

            return order;
        }

        @Override
        protected void onPostExecute(
                DordaNorResponse<Order> orderDordaNorResponse) {
            mLoadingDialog.dismiss();
            if(orderDordaNorResponse != null && orderDordaNorResponse.isSuccess() && orderDordaNorResponse.getResult() != null) {
                Order o = orderDordaNorResponse.getResult();
                // Only COMPLETED finishes this activity and opens the thanks screen; any other
                // status shows the order's error message and keeps the user here.
                if(o.getCompletionStatus().equals(ProcessOrderStatus.COMPLETED)) {
                    Toast t = Toast.makeText(getActivity(), "Order Completed", Toast.LENGTH_LONG);
                    t.show();
                    getActivity().finish();
                    Intent i = new Intent(getActivity(), CheckoutThanksActivity.class);
                    startActivity(i);
                } else {
                    Toast t = Toast.makeText(getActivity(), o.getErrorMessage(), Toast.LENGTH_LONG);
                    t.show();
                }
            } else {
                Toast t = Toast.makeText(getActivity(), "Something went wrong :-(", Toast.LENGTH_LONG);
                t.show();
            }
        }
    }
    /**
     * International options are shown without threshold checks. An empty or failed response gives
     * the spinner an empty list.
     */
    class GetIntlShippingOptionsTask extends AsyncTask<Long, Void, DordaNorResponse<ArrayList<ShippingOption>>> {
        @Override
        protected DordaNorResponse<ArrayList<ShippingOption>> doInBackground(Long... params) {
            return ShippingApiHandler.getIntlOptions(params[0], getActivity());
        }

        @Override
        protected void onPostExecute(
                DordaNorResponse<ArrayList<ShippingOption>> shippingOptionDordaNorResponse) {
            if (!isAdded()) {
                return;
            }
            // A null response, a null result or an empty list all take the empty branch.
            if(shippingOptionDordaNorResponse != null && shippingOptionDordaNorResponse.getResult() != null &&
                    shippingOptionDordaNorResponse.getResult().size() > 0) {
                mShippingOptions = shippingOptionDordaNorResponse.getResult();
                mShippingSpinnerAdapter = new AdapterObjectSpinnerAdapter(mShippingOptions, getActivity());
                mShippingMethods.setAdapter(mShippingSpinnerAdapter);
            } else {
                mShippingOptions = new ArrayList<>();
                mShippingSpinnerAdapter = new AdapterObjectSpinnerAdapter(mShippingOptions, getActivity());
                mShippingMethods.setAdapter(mShippingSpinnerAdapter);
            }
        }
    }
    /**
     * Domestic options go through the free-threshold check before they are shown; an empty or
     * failed response gives an empty spinner.
     */
    class GetDomesticShippingOptionsTask extends AsyncTask<Void, Void, DordaNorResponse<ArrayList<ShippingOption>>> {
        @Override
        protected DordaNorResponse<ArrayList<ShippingOption>> doInBackground(Void... voids) {
            return ShippingApiHandler.getDomesticOptions(getActivity());
        }

        @Override
        protected void onPostExecute(
                DordaNorResponse<ArrayList<ShippingOption>> shippingOptionDordaNorResponse) {
            if (!isAdded()) {
                return;
            }
            if(shippingOptionDordaNorResponse != null && shippingOptionDordaNorResponse.getResult() != null &&
                    shippingOptionDordaNorResponse.getResult().size() > 0) {
                mShippingOptions = shippingOptionDordaNorResponse.getResult();
                // Sets each option's free flag from the current price less promo before the
                // options reach the spinner.
                setupShippingOptionsCheckPricing();
                mShippingSpinnerAdapter = new AdapterObjectSpinnerAdapter(mShippingOptions, getActivity());
                mShippingMethods.setAdapter(mShippingSpinnerAdapter);
            } else {
                mShippingOptions = new ArrayList<>();
                mShippingSpinnerAdapter = new AdapterObjectSpinnerAdapter(mShippingOptions, getActivity());
                mShippingMethods.setAdapter(mShippingSpinnerAdapter);
            }
        }
    }
}
