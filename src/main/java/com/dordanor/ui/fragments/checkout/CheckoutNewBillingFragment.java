/*
 * Collects a billing address and card details for checkout, validates them, and hands them to a
 * background task that asks StripeTokenHandler to create a card token and save it. The form is
 * prefilled from the shipping address kept in CheckoutHelper: text fields in onCreateView, and the
 * country in onResume once the country list has loaded. Save builds a StripeTokenRequest and an
 * Address from the same fields and passes both, with the save-for-later switch, to SaveCardTask as
 * an untyped argument list. The order of those three arguments must match the casts in
 * doInBackground. Success finishes the activity with RESULT_OK, and cancel finishes it with
 * RESULT_CANCELED.
 */
package com.dordanor.ui.fragments.checkout;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.beans.Address;
import com.dordanor.beans.Country;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.PendingOrder;
import com.dordanor.beans.stripe.StripeTokenRequest;
import com.dordanor.stripe.StripeTokenHandler;
import com.dordanor.ui.activities.helpers.CheckoutHelper;
import com.dordanor.ui.adapters.AdapterObjectSpinnerAdapter;
import com.dordanor.ui.adapters.CountryAdapter;
import com.dordanor.ui.adapters.interfaces.AdapterObject;
import com.dordanor.ui.adapters.interfaces.OnSetCountryAdapterListener;
import com.dordanor.ui.asynctasks.GetValidCountriesTask;
import com.dordanor.ui.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.validator.routines.CreditCardValidator;

import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * The view fields are bound in onCreateView, which runs before onResume and before any click, so
 * later code reads them without null checks.
 */
public class CheckoutNewBillingFragment extends BaseFragment {
    private EditText mAddress;
    private EditText mAddress2;
    private EditText mCity;
    private EditText mState;
    private EditText mZipCode;
    private Spinner mCountry;
    private EditText mNameOnCard;
    private EditText mCardNumber;
    private EditText mCvc;
    private Spinner mExpirationMonth;
    private Spinner mExpirationYear;
    private Switch mSaveCCForLater;
    private Button mSaveCreditCard;
    private Button mCancelCreditCard;
    private CacheableImageView mClearBillingInfo;
    /**
     * The TextView's text is never used here; its tag carries the id of the prefilled address as a
     * Long. A positive tag makes the saved Address reuse that id. Clearing sets it to 0, so the
     * next save builds an Address without an id.
     */
    private TextView mAddressId;

    public static CheckoutNewBillingFragment newInstance() {
        return new CheckoutNewBillingFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The country list loads again on every resume. The callback runs once the adapter is set,
        // and only then can the spinner select the shipping address's country, found by the
        // position the adapter reports for that country id.
        new GetValidCountriesTask(mCountry, getActivity(), new OnSetCountryAdapterListener() {
            @Override
            public void onSet(CountryAdapter cAdapter) {
                if(CheckoutHelper.getSelectedShippingAddress() != null){
                    mCountry.setSelection(cAdapter.getPositionForId(CheckoutHelper.getSelectedShippingAddress().getCountry().getId()));
                }
            }
        }).execute();

        // The keyboard is hidden through the window token of mNameOnCard, since any view in the
        // window will do. The soft input mode then keeps it hidden when a field gains focus later.
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mNameOnCard.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_checkout_new_billing, null);

        mAddress = (EditText)v.findViewById(R.id.address);
        mAddress2 = (EditText)v.findViewById(R.id.address_2);
        mCity = (EditText)v.findViewById(R.id.city);
        mState = (EditText)v.findViewById(R.id.state_region);
        mZipCode = (EditText)v.findViewById(R.id.zip_code);
        mCountry = (Spinner)v.findViewById(R.id.country);
        mNameOnCard = (EditText)v.findViewById(R.id.name_on_card);
        mCardNumber = (EditText)v.findViewById(R.id.card_number);
        mCvc = (EditText)v.findViewById(R.id.cvc);
        mExpirationMonth = (Spinner)v.findViewById(R.id.expiration_month);
        mExpirationYear = (Spinner)v.findViewById(R.id.expiration_year);
        mSaveCCForLater = (Switch)v.findViewById(R.id.remember_billing_info_switch);
        mSaveCreditCard = (Button)v.findViewById(R.id.button_save_credit_card);
        mCancelCreditCard = (Button)v.findViewById(R.id.button_cancel_credit_card);
        mClearBillingInfo = (CacheableImageView) v.findViewById(R.id.clear_billing_address_info);
        mAddressId = (TextView) v.findViewById(R.id.address_id);

        // Only the text fields and the address id are prefilled here. The country spinner has no
        // adapter until the task started in onResume finishes.
        if(CheckoutHelper.getSelectedShippingAddress() != null) {
            Address sa = CheckoutHelper.getSelectedShippingAddress();
            mAddress.setText(sa.getAddress());
            mAddress2.setText(sa.getAddress2());
            mCity.setText(sa.getCity());
            mState.setText(sa.getState());
            mZipCode.setText(sa.getPostalCode());
            mAddressId.setTag(sa.getId());
        }

        mSaveCreditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInputs only checks the fields. When it fails, showInvalidInputs puts an
                // error message on each field that caused the failure.
                if(!validateInputs()){
                    showInvalidInputs();
                } else {
                    // Spaces are removed from the card number, so "4242 4242 4242 4242" is sent as
                    // "4242424242424242". Month and year come from each MonthOrYear's adapter id,
                    // which is the plain number shown, such as 3 for March.
                    StripeTokenRequest stripeRequest = new StripeTokenRequest(
                            TextUtils.join("", mCardNumber.getText().toString().split(" ")),
                            ((AdapterObject)mExpirationMonth.getSelectedItem()).getAdapterId().intValue(),
                            ((AdapterObject)mExpirationYear.getSelectedItem()).getAdapterId().intValue(),
                            mCvc.getText().toString(),
                            mNameOnCard.getText().toString(),
                            mAddress.getText().toString(),
                            mAddress2.getText().toString(),
                            mCity.getText().toString(),
                            mZipCode.getText().toString(),
                            mState.getText().toString(),
                            (Country)mCountry.getSelectedItem()
                    );

                    // The name on the card becomes the address's name. The second and fifth
                    // constructor arguments are passed as null because this form has no fields for
                    // them.
                    Address address = new Address(
                            mNameOnCard.getText().toString(),
                            null,
                            mAddress.getText().toString(),
                            mAddress2.getText().toString(),
                            null,
                            mCity.getText().toString(),
                            mState.getText().toString(),
                            mZipCode.getText().toString(),
                            (Country)mCountry.getSelectedItem()
                    );

                    // The tag is null when no shipping address was prefilled, and 0 after the
                    // clear button is used. Only a positive id is copied onto the new Address.
                    if(mAddressId.getTag() != null && (Long)mAddressId.getTag() > 0){
                        address.setId((Long) mAddressId.getTag());
                    }

                    // stripeRequest, Address, Whether to save for later
                    new SaveCardTask().execute(stripeRequest, address, mSaveCCForLater.isChecked());
                }
            }
        });

        mCancelCreditCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is set before finish() so the caller receives it. The fade transition
                // is applied to the closing activity.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        mClearBillingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the address fields are emptied; card fields and the country selection stay.
                // The id tag becomes 0, so the address is no longer tied to the prefilled one.
                mAddress.setText("");
                mAddress2.setText("");
                mCity.setText("");
                mState.setText("");
                mZipCode.setText("");
                mAddressId.setTag(new Long(0));
            }
        });

        // Both spinners get new adapters each time the view is created, so their lists reflect the
        // current date.
        mExpirationMonth.setAdapter(new AdapterObjectSpinnerAdapter(getMonths(), getActivity()));
        mExpirationYear.setAdapter(new AdapterObjectSpinnerAdapter(getYears(), getActivity()));

        Date d = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Calendar.MONTH is zero-based, which matches the index in the getMonths list. In March it
        // returns 2, which selects the entry showing "3". The year spinner stays at position 0,
        // the current year.
        int month = c.get(Calendar.MONTH);
        mExpirationMonth.setSelection(month);

        return v;
    }

    /**
     * Reached only after a successful save. It returns control to the launching activity with
     * RESULT_OK.
     */
    private void nextActivity(DordaNorResponse<PendingOrder> gst){
        mLoadingDialog.hide();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Six text fields must be non-empty; city and the second address line are not required. The
     * card number, with its spaces removed, must then pass the commons-validator check for Amex,
     * Visa, Mastercard or Discover. The CVC only needs to be present.
     */
    private boolean validateInputs(){
        boolean valid = false;

        if(!TextUtils.isEmpty(mNameOnCard.getText()) &&
                !TextUtils.isEmpty(mCardNumber.getText()) &&
                !TextUtils.isEmpty(mCvc.getText()) &&
                !TextUtils.isEmpty(mAddress.getText()) &&
                !TextUtils.isEmpty(mState.getText()) &&
                !TextUtils.isEmpty(mZipCode.getText())
                ){
            CreditCardValidator ccv = new CreditCardValidator(CreditCardValidator.AMEX | CreditCardValidator.VISA
                    | CreditCardValidator.MASTERCARD | CreditCardValidator.DISCOVER);
            valid = ccv.isValid(TextUtils.join("", mCardNumber.getText().toString().split(" ")));
        }

        return valid;
    }

    /**
     * This mirrors validateInputs field by field, so both methods must be changed together. The
     * final validator check also flags a card number that is filled in but not valid. An empty
     * number gets the same message set twice.
     */
    private void showInvalidInputs(){
        if(TextUtils.isEmpty(mNameOnCard.getText())){
            mNameOnCard.setError(getString(R.string.please_enter_name));
        }

        if(TextUtils.isEmpty(mCardNumber.getText())){
            mCardNumber.setError(getString(R.string.please_enter_cc));
        }

        if(TextUtils.isEmpty(mCvc.getText())){
            mCvc.setError(getString(R.string.please_enter_cvc));
        }

        if(TextUtils.isEmpty(mAddress.getText())){
            mAddress.setError(getString(R.string.please_enter_address));
        }

        if(TextUtils.isEmpty(mState.getText())){
            mState.setError(getString(R.string.please_enter_state_region));
        }

        if(TextUtils.isEmpty(mZipCode.getText())){
            mZipCode.setError(getString(R.string.please_enter_zip_code));
        }

        CreditCardValidator ccv = new CreditCardValidator(CreditCardValidator.AMEX | CreditCardValidator.VISA
                | CreditCardValidator.MASTERCARD | CreditCardValidator.DISCOVER);
        if(!ccv.isValid(TextUtils.join("", mCardNumber.getText().toString().split(" ")))){
            mCardNumber.setError(getString(R.string.please_enter_cc));
        }
    }

    /**
     * Returns 20 consecutive years starting with the current one, so the current year Y yields Y
     * through Y+19. Only the first entry is flagged as selected.
     */
    private ArrayList<MonthOrYear> getYears(){
        Date d = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        int year = c.get(Calendar.YEAR);

        ArrayList<MonthOrYear> years = new ArrayList<MonthOrYear>();
        for(int i = 0; i < 20; i++){
            years.add(new MonthOrYear(year + i, i == 0));
        }

        return years;
    }

    /**
     * Returns months 1 to 12. The entry at the zero-based index of the current month is flagged,
     * so in March the item showing 3 is flagged.
     */
    private ArrayList<MonthOrYear> getMonths(){
        Date d = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        int month = c.get(Calendar.MONTH);

        ArrayList<MonthOrYear> months = new ArrayList<MonthOrYear>();
        for(int i = 0; i < 12; i++){
            months.add(new MonthOrYear(i + 1, i == month));
        }

        return months;
    }

    /**
     * A spinner item whose adapter id and display text are both the same number. The isSelected
     * flag is stored, but the spinners here are positioned with setSelection instead.
     */
    class MonthOrYear implements AdapterObject {
        private Integer monthOrYear;
        private Boolean isSelected;

        MonthOrYear(Integer monthOrYear, Boolean isSelected){
            this.monthOrYear = monthOrYear;
            this.isSelected = isSelected;
        }

        @Override
        public Long getAdapterId() {
            return monthOrYear.longValue();
        }

        @Override
        public String getAdapterDisplayValue() {
            return monthOrYear.toString();
        }

        Boolean getSelected(){
            return isSelected;
        }
    }

    // stripeRequest, Address, Whether to save for later
    class SaveCardTask extends AsyncTask<Object, Void, DordaNorResponse<PendingOrder>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shown on the UI thread before the token request starts, and
            // onPostExecute hides it again.
            mLoadingDialog.setLoadingText(getString(R.string.loading_saving_card));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse<PendingOrder> doInBackground(Object... params) {
            // Runs off the UI thread. The casts follow the order given to execute: token request,
            // address, save flag. Any other order throws ClassCastException.
            return StripeTokenHandler.create((StripeTokenRequest)params[0], (Address)params[1], (Boolean)params[2], getActivity());
        }

        @Override
        protected void onPostExecute(DordaNorResponse<PendingOrder> result) {
            mLoadingDialog.hide();

            // A null result counts as a failure. The form stays open in that case so the user can
            // correct it and retry.
            if(result != null && result.isSuccess()){
                nextActivity(result);
            } else {
                // For Stripe errors, the response's exception message is shown to the user. Every
                // other failure, including a null result, shows the generic message.
                if (result != null && result.getInAppException() != null && result.getInAppStatus().equals(Constants.Codes.STRIPE_ERROR)) {
                    Toast.makeText(getActivity(), result.getInAppException().getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
