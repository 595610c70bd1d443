/*
 * Lets the user choose how to pay at checkout: a tile that opens the new-billing form, a Google
 * Wallet tile when wallet support is enabled, and one tile per saved card, rebuilt from a
 * background fetch on every resume. Picking a saved card runs a background call that sets billing
 * by the card's id. The wallet tile loads or changes a masked wallet through the inherited wallet
 * client and a listener. Both paths finish the activity, either opening the complete-order screen
 * or returning RESULT_OK to a caller waiting for a result.
 */
package com.dordanor.ui.fragments.checkout;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.WalletClient;
import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.beans.CardInfo;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.PendingOrder;
import com.dordanor.core.UIUtil;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.core.util.WalletUtil;
import com.dordanor.data.api.BillingApiHandler;
import com.dordanor.stripe.StripeTokenHandler;
import com.dordanor.ui.activities.checkout.CheckoutCompleteOrderActivity;
import com.dordanor.ui.activities.checkout.CheckoutNewBillingActivity;
import com.dordanor.ui.fragments.CartFragment;

import java.util.ArrayList;

import uk.co.senab.bitmapcache.CacheableImageView;

/* FRAGMENT CheckoutSelectBillingFragment
 * Shows list of billings and allows user to select one (or create one).
 */
public class CheckoutSelectBillingFragment extends BaseWalletCheckoutFragment {
    private String TAG = CheckoutSelectBillingFragment.class.getName();
    private LinearLayout mCheckoutSelectBillingContainer;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; code 2 ends this
     * activity whatever the form returns, while code 1 falls to the default branch.
     */
    private final int INTENT_CREATE_NEW_BILLING = 1;
    private final int INTENT_CREATE_NEW_BILLING_FIRST = 2;
    private final int INTENT_CHOOSE_ACCOUNT = 11;
    /**
     * Read from the launching intent; decides whether a finished selection hands a result back to
     * the caller or moves on to the complete-order screen.
     */
    private Boolean mStartedForResult = false;
    /**
     * Amount put into the masked wallet request; stays "0.00" unless the intent carries a
     * cart_price extra.
     */
    String totalPrice = "0.00";
    /**
     * When set, getMaskedWallet changes this wallet by its transaction ids instead of loading a
     * new one.
     */
    private MaskedWallet mMaskedWallet;
    /**
     * Kept so a cancelled wallet screen can be answered with a fresh load of the same request.
     */
    private MaskedWalletRequest mwRequest;

    public static CheckoutSelectBillingFragment newInstance() {
        return new CheckoutSelectBillingFragment();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent i = getActivity().getIntent();
        if(i != null && i.getExtras() != null && i.getExtras().getBoolean("started_for_result")) {
            mStartedForResult = true;
        }
        // On the initial checkout step the new-billing form opens at once, and its result finishes
        // this activity in onActivityResult.
        if(i != null && i.getExtras() != null && i.getExtras().getBoolean("initial_create_checkout_step")) {
            Intent newBillingIntent = new Intent().setClass(getActivity(), CheckoutNewBillingActivity.class);
            startActivityForResult(newBillingIntent, INTENT_CREATE_NEW_BILLING_FIRST);
            // Fades the form in and gives this screen no exit animation.
            getActivity().overridePendingTransition(android.R.anim.fade_in, 0);
        }
        if(getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getString("cart_price") != null) {
            totalPrice = getActivity().getIntent().getExtras().getString("cart_price");
        }

        // get the masked wallet for if the user already paid with google wallet
        Intent intent = getActivity().getIntent();
        if(intent != null) {
            mMaskedWallet = intent.getParcelableExtra("extra_masked_wallet");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_checkout_select_billing, null);
        // Rows of tiles are added to this container by GetSavedCardsTask.
        mCheckoutSelectBillingContainer = (LinearLayout)v.findViewById(R.id.checkout_select_billing_container);
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reloads the saved cards on every resume, so the list is rebuilt whenever the user comes
        // back from a launched screen without this activity finishing.
        new GetSavedCardsTask().execute();
    }
    
    // get the result when the form activity ends
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
	        // The first-run form's result is passed straight through to this activity's caller, so
	        // cancelling the form also cancels this step.
	        case INTENT_CREATE_NEW_BILLING_FIRST: // first time creating billing address
	            if (resultCode == Activity.RESULT_CANCELED) {
	                getActivity().setResult(Activity.RESULT_CANCELED);
	            } 
	            else {
	                getActivity().setResult(Activity.RESULT_OK);
	            }
	            getActivity().finish();
	            break;
	        case INTENT_CHOOSE_ACCOUNT:
	        	// this checks what android account the user has logged in and saves its to the preferences
	            if (resultCode == Activity.RESULT_OK) {
	                // The chosen account name is stored under google_wallet_email_address for
	                // later wallet use.
	                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	                PreferencesManager.setPreferenceString("google_wallet_email_address", accountName, getActivity());
	            }
	            break;
            // Both wallet request codes share the same handling; each branch returns so the
            // REQUEST_CODE_RESOLVE_ERR case below is never reached from here.
            case CartFragment.INTENT_GET_WALLET_AUTH:
            case REQUEST_CODE_RESOLVE_LOAD_MASKED_WALLET:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Retrieve the user's MaskedWallet
                        mMaskedWallet = data.getParcelableExtra("com.google.android.gms.wallet.EXTRA_MASKED_WALLET");
                        finishActivityWithWallet(mMaskedWallet);
                        return;
                    case Activity.RESULT_CANCELED:
                        // Retrieve a new MaskedWallet
                        mWalletClient.loadMaskedWallet(mwRequest, mOnMaskedWalletLoadedListener);
                        return;
                    default:
                        // The error code falls back to 0 when the extra is missing; the loading
                        // dialog is closed after handleError runs.
                        int errorCode = data.getIntExtra("com.google.android.gms.wallet.EXTRA_ERROR_CODE", 0);
                        handleError(errorCode);
                        mLoadingDialog.dismiss();
                        return;
                }
            // After the user resolves a connection problem the wallet client connects again.
            case REQUEST_CODE_RESOLVE_ERR:
                mWalletClient.connect();
                break;
	        default:
                // Covers the regular new-billing form (code 1) and any other code: RESULT_OK
                // finishes with RESULT_OK, while a cancel keeps this screen, which onResume then
                // reloads.
                if(resultCode == Activity.RESULT_OK){
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
	            break;
	    }
    }
    
    // next page after a saved card is selected
    private void nextActivity(DordaNorResponse<PendingOrder> response) {
        // Without a caller waiting for a result, goes on to the complete-order screen; otherwise
        // hands RESULT_OK back. Either way this activity finishes.
        if(!mStartedForResult) {
            Intent i = new Intent().setClass(getActivity(), CheckoutCompleteOrderActivity.class);
            startActivity(i);
            getActivity().finish();
        } else {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Same branching as nextActivity, but the wallet travels under extra_masked_wallet, the key
     * onCreate reads, so a later visit to this screen changes that wallet rather than loading a
     * new one.
     */
    private void finishActivityWithWallet(MaskedWallet maskedWallet){
        if(!mStartedForResult) {
            Intent i = new Intent().setClass(getActivity(), CheckoutCompleteOrderActivity.class);
            i.putExtra("extra_masked_wallet", maskedWallet);
            startActivity(i);
            getActivity().finish();
        } else {
            Intent i = new Intent();
            i.putExtra("extra_masked_wallet", maskedWallet);
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        }
    }

    /**
     * Runs when the wallet tile is tapped. If an earlier load stored a failed connection result,
     * that is resolved first; otherwise a wallet is requested and the flag is set so a failure
     * reported to the listener is resolved instead of only being stored.
     */
    private void changeMaskedWallet() {
        newLoadingDialog();
        mLoadingDialog.setLoadingText(getString(R.string.starting_google_wallet));
        mLoadingDialog.show();

        if (mConnectionResult != null) {
            resolveUnsuccessfulConnectionResult();
        } else {
            getMaskedWallet();
            mHandleMaskedWalletWhenReady = true;
        }
    }

    private void getMaskedWallet() {
        // An existing wallet is changed using its transaction ids. Otherwise a new one is
        // requested for totalPrice. The request is kept for a reload after a cancelled wallet screen.
        mwRequest = WalletUtil.createMaskedWalletRequest(totalPrice, getActivity());
        if(mMaskedWallet != null){
            mWalletClient.changeMaskedWallet(mMaskedWallet.getGoogleTransactionId(),
                    mMaskedWallet.getMerchantTransactionId(),
                    mOnMaskedWalletLoadedListener);
        } else {
            mWalletClient.loadMaskedWallet(mwRequest, mOnMaskedWalletLoadedListener);
        }
    }

    /**
     * Dismisses the loading dialog first. On success the activity finishes with the returned
     * wallet; on failure the connection result is kept, so the next tap of the wallet tile goes to
     * resolution, and it is resolved at once only when mHandleMaskedWalletWhenReady is set.
     */
    private WalletClient.OnMaskedWalletLoadedListener mOnMaskedWalletLoadedListener =
            new WalletClient.OnMaskedWalletLoadedListener() {
                @Override
                public void onMaskedWalletLoaded(ConnectionResult connectionResult,
                                                 MaskedWallet maskedWallet) {
                    mLoadingDialog.dismiss();
                    if(connectionResult.isSuccess()){
                        finishActivityWithWallet(maskedWallet);
                    } else {
                        mConnectionResult = connectionResult;
                        if(mHandleMaskedWalletWhenReady)
                            resolveUnsuccessfulConnectionResult();
                    }
                }
            };

    /**
     * Takes one Long, the id of the tapped card, and sets it as the order's billing on a
     * background thread.
     */
    class SelectSavedCardTask extends AsyncTask<Long, Void, DordaNorResponse<PendingOrder>>{
        @Override
        protected void onPreExecute() {
            newLoadingDialog();
            mLoadingDialog.setLoadingText(getString(R.string.loading_select_card));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse<PendingOrder> doInBackground(Long... params) {
            // Only params[0] is read; the click handler passes the id stored in the tile's tag.
            return StripeTokenHandler.setBillingById(params[0], getActivity());
        }

        @Override
        protected void onPostExecute(DordaNorResponse<PendingOrder> result) {
            // The dialog is closed before either branch, so a failure leaves the tiles usable for
            // another pick.
            mLoadingDialog.dismiss();
            // A failed selection keeps the list showing.
            if(result != null && result.isSuccess()) {
                nextActivity(result);
            } else {
                Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches saved cards in the background, then rebuilds the tile grid: rows of LinearLayouts
     * inside the container, with as many tiles per row as fit the window width.
     */
    class GetSavedCardsTask extends AsyncTask<Void, Void, DordaNorResponse<ArrayList<CardInfo>>>{
        @Override
        protected void onPreExecute() {
            newLoadingDialog();
            mLoadingDialog.setLoadingText(getString(R.string.loading_getting_saved_cards));
            mLoadingDialog.show();
        }
        @Override
        protected DordaNorResponse<ArrayList<CardInfo>> doInBackground(Void... params) {
            return BillingApiHandler.getSavedCards(getActivity());
        }
        @Override
        protected void onPostExecute(DordaNorResponse<ArrayList<CardInfo>> result) {
            // The fragment may be detached by the time the fetch ends; its activity and resources
            // are needed below, so nothing is built then.
            if (!isAdded()) {
                return;
            }
            // Old tiles are removed first so each resume does not add a second copy of the grid.
            mCheckoutSelectBillingContainer.removeAllViews();

            LayoutInflater inflater = getLayoutInflater(null);
            int count = 0;
            Point windowSize = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(windowSize);
            Resources r = getResources();
            String pageSelectAddressItemWidthString = getResources().getString(R.dimen.page_select_address_item_width);
            // The last five characters of the dimension's text form are dropped, the rest is
            // parsed as a whole dip count and converted to pixels for this screen density.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(pageSelectAddressItemWidthString.substring(0,
                    pageSelectAddressItemWidthString.length()-5)), r.getDisplayMetrics());
            // For example, a 1080 px window and a 300 px item width give floor(3.6) = 3 tiles per
            // line.
            int numPerLine = (int) Math.floor(windowSize.x / px);
            // item margin and outer padding, parsed from their dimension strings and converted to
            // pixels like the item width
            String marginString = getResources().getString(R.dimen.page_select_address_item_margin);
            String padString = getResources().getString(R.dimen.page_shopping_cart_outer_padding);
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(marginString.substring(0, marginString.length()-5)), r.getDisplayMetrics());
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(padString.substring(0, padString.length()-5)), r.getDisplayMetrics());
            Point screenSize = UIUtil.getScreenSize(getActivity());
            // For example, with a 1080 px screen, 2 per line, margin 8 px and pad 16 px:
            // (1080 - 32 - 32) / 2 = 508 px per item.
            int gridViewWidth =(screenSize.x - (numPerLine * 2 * margin) - (pad * 2));
            gridViewWidth = gridViewWidth / numPerLine;

            // In a single column each tile is made a further 50 px narrower.
            if(numPerLine == 1)
                gridViewWidth = gridViewWidth-50;

            // First row, which receives the new-billing tile.
            LinearLayout horizontalContainer = new LinearLayout(getActivity());
            horizontalContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mCheckoutSelectBillingContainer.addView(horizontalContainer);

            // add an option for new billing address
            View v2 = inflater.inflate(R.layout.component_select_billing_item_new, null);
            v2.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent i = new Intent().setClass(getActivity(), CheckoutNewBillingActivity.class);
                    // Code 1 lands in the default branch of onActivityResult.
                    startActivityForResult(i, INTENT_CREATE_NEW_BILLING);
                }
            });
            horizontalContainer.addView(v2);

            // if only 1 per line re-add horizontal view
            if(numPerLine == 1){
                horizontalContainer = new LinearLayout(getActivity());
                ViewGroup.LayoutParams params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                horizontalContainer.setLayoutParams(params);
                mCheckoutSelectBillingContainer.addView(horizontalContainer);
            }

            // The wallet tile follows the new-billing tile and counts toward the row fill.
            if(Constants.Google.WALLET_ENABLED) {
                View v3 = inflater.inflate(R.layout.component_select_billing_item_wallet, null);
                v3.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        changeMaskedWallet();
                    }
                });
                horizontalContainer.addView(v3);

                // With one or two per line the wallet tile closes its row and later tiles start on
                // a new one; with three or more, cards continue in the same row.
                if (numPerLine <= 2) {
                    horizontalContainer = new LinearLayout(getActivity());
                    ViewGroup.LayoutParams params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    horizontalContainer.setLayoutParams(params);
                    mCheckoutSelectBillingContainer.addView(horizontalContainer);
                }
                // Widths are set only after addView, because a view inflated with a null root gets
                // layout params only when it is added to a parent.
                v3.getLayoutParams().width = gridViewWidth;
                count++;
            }
            v2.getLayoutParams().width = gridViewWidth;

            // count is the number of tiles placed so far, used to decide where a new row begins.
            count++;

            if(result != null && result.getResult() != null) {
                for (CardInfo ci : result.getResult()) {
                    // A new row starts when count is a multiple of numPerLine; e.g. with 3 per
                    // line and the wallet tile, count is 2 before the first card, so that card
                    // ends row one and the second card (count 3) opens row two.
                    if (count % numPerLine == 0) {
                        horizontalContainer = new LinearLayout(getActivity());
                        ViewGroup.LayoutParams params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        horizontalContainer.setLayoutParams(params);
                        mCheckoutSelectBillingContainer.addView(horizontalContainer);
                    }
                    View v = inflater.inflate(R.layout.component_select_billing_item, null);
                    CacheableImageView cardType = (CacheableImageView)v.findViewById(R.id.billing_card_type);
                    TextView billingName = (TextView)v.findViewById(R.id.billing_name);
                    TextView billingCardNum = (TextView)v.findViewById(R.id.billing_card_num);
                    TextView billingCardExp = (TextView)v.findViewById(R.id.billing_card_exp);

                    // Card type is matched by lowercase substring; a type matching none of these
                    // keeps whatever image the item layout defines.
                    if (ci.getCardType().toLowerCase().contains("visa")) {
                        cardType.setImageResource(R.drawable.icon_visa);
                    } else if (ci.getCardType().toLowerCase().contains("master"))
                        cardType.setImageResource(R.drawable.icon_mc);
                    else if(ci.getCardType().toLowerCase().contains("discover"))
                        cardType.setImageResource(R.drawable.icon_discover);
                    else if(ci.getCardType().toLowerCase().contains("ame"))
                        cardType.setImageResource(R.drawable.icon_amex);

                    billingName.setText(ci.getName());
                    billingCardNum.setText(ci.getLast4WithAsterisks());
                    billingCardExp.setText(ci.getExpiration());

                    if (horizontalContainer != null)
                        horizontalContainer.addView(v);
                    // The card id is stored on the tile and read back as a Long when it is tapped.
                    v.setTag(ci.getId());
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new SelectSavedCardTask().execute((Long)v.getTag());
                        }
                    });
                    // Set after addView for the same reason as the other tiles.
                    v.getLayoutParams().width = gridViewWidth;
                    count++;
                }
            }

            // Closed only after the grid is built; with a null or empty result, just the
            // new-billing tile and the wallet tile, if enabled, are shown.
            mLoadingDialog.dismiss();
        }
    }

}
