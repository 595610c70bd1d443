/*
 * Builds an address form whose country spinner decides which shipping options appear, and posts
 * the form to the server as an Address. onResume starts loading the valid countries and the
 * domestic shipping options. Picking a domestic country then shows the cached domestic list, and
 * picking any other country fetches its international list. All three server calls run as
 * AsyncTasks that share the inherited loading dialog, showing it before the call and hiding it
 * when the result arrives. The save task gets every field as a string, with the selected country
 * id last, and rebuilds the Address on the background thread.
 */
package com.dordanor.ui.fragments.checkout;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dordanor.R;
import com.dordanor.beans.Address;
import com.dordanor.beans.Country;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.PendingOrder;
import com.dordanor.beans.ShippingOption;
import com.dordanor.data.api.AddressApiHandler;
import com.dordanor.data.api.ShippingApiHandler;
import com.dordanor.ui.adapters.AdapterObjectSpinnerAdapter;
import com.dordanor.ui.adapters.CountryAdapter;
import com.dordanor.ui.adapters.interfaces.OnSetCountryAdapterListener;
import com.dordanor.ui.asynctasks.GetValidCountriesTask;
import com.dordanor.ui.fragments.BaseFragment;

import java.util.ArrayList;

/**
 * Collects a new shipping address. Save sends it to the server and, once the server has saved
 * it, finishes the activity with RESULT_OK. Cancel finishes with RESULT_CANCELED.
 */
public class CheckoutNewAddressFragment extends BaseFragment {

    private RelativeLayout mButtonSection;
    private Button mSaveAddress;
    private Button mCancelAddress;
    private Spinner mCountry;
    private CountryAdapter mCountryAdapter;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mCompany;
    private EditText mAddress;
    private EditText mAddress2;
    private EditText mCity;
    private EditText mState;
    private EditText mZipCode;
    private Spinner mShippingMethods;
    /**
     * Replaced on each international fetch: the returned list on success, an empty list when the
     * response, its result or the list itself is empty.
     */
    private ArrayList<ShippingOption> mIntlShippingOptions;
    /**
     * Stays null until the domestic fetch returns a non-empty list; while it is null or empty,
     * picking a country leaves the shipping spinner untouched.
     */
    private ArrayList<ShippingOption> mDomesticShippingOptions;

    public static CheckoutNewAddressFragment newInstance() {
        return new CheckoutNewAddressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the XML root's layout params are not resolved against the
        // container.
        View v = inflater.inflate(R.layout.fragment_checkout_new_address, null);

        mFirstName = (EditText) v.findViewById(R.id.first_name);
        mLastName = (EditText) v.findViewById(R.id.last_name);
        mCompany = (EditText) v.findViewById(R.id.company);
        mAddress = (EditText) v.findViewById(R.id.address);
        mAddress2 = (EditText) v.findViewById(R.id.address_2);
        mCity = (EditText) v.findViewById(R.id.city);
        mState = (EditText) v.findViewById(R.id.state_region);
        mZipCode = (EditText) v.findViewById(R.id.zip_code);
        mCountry = (Spinner) v.findViewById(R.id.country);
        mButtonSection = (RelativeLayout) v.findViewById(R.id.button_section);
        mSaveAddress = (Button) v.findViewById(R.id.button_save_address);
        mCancelAddress = (Button) v.findViewById(R.id.button_cancel_address);

        mSaveAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid input only marks the empty required fields; nothing is sent.
                if (!validateInputs()) {
                    showInvalidInputs();
                } else {
                    new SaveAddressTask().execute(mFirstName.getText().toString(),
                            mLastName.getText().toString(),
                            mAddress.getText().toString(),
                            mAddress2.getText().toString(),
                            mCompany.getText().toString(),
                            mCity.getText().toString(),
                            mState.getText().toString(),
                            mZipCode.getText().toString(),
                            ((Country) mCountry.getSelectedItem()).getId().toString());
                }
            }
        });

        mCancelAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                // Replaces the default exit animation with a fade.
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        mShippingMethods = (Spinner) v.findViewById(R.id.shipping_methods);
        mCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes into the adapter handed back by GetValidCountriesTask through
                // its onSet callback.
                Country c = (Country) mCountryAdapter.getItem(i);

                // Country changes are ignored until domestic options have loaded; for example, a
                // foreign pick before then triggers no international fetch.
                if ((mDomesticShippingOptions != null) && (mDomesticShippingOptions.size() > 0)) {
                    if (c.getIsDomestic()) {
                        mShippingMethods.setAdapter(new AdapterObjectSpinnerAdapter(mDomesticShippingOptions, getActivity()));
                    } else {
                        // The selected country's id becomes params[0] of the international task.
                        new GetIntlShippingOptionsTask().execute(c.getId());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return v;
    }

    /**
     * Only first name, last name, address, state and zip are required; company, second address
     * line and city may be empty. Whitespace-only text passes, since TextUtils.isEmpty checks
     * length only.
     */
    private boolean validateInputs() {
        return !(TextUtils.isEmpty(mFirstName.getText())
                || TextUtils.isEmpty(mLastName.getText())
                || TextUtils.isEmpty(mAddress.getText())
                || TextUtils.isEmpty(mState.getText())
                || TextUtils.isEmpty(mZipCode.getText()));
    }

    /**
     * Checks the same five fields as validateInputs, so every missing field gets its error in one
     * pass.
     */
    private void showInvalidInputs() {
        if (TextUtils.isEmpty(mFirstName.getText())) {
            mFirstName.setError(getString(R.string.please_enter_first_name));
        }
        if (TextUtils.isEmpty(mLastName.getText())) {
            mLastName.setError(getString(R.string.please_enter_last_name));
        }
        if (TextUtils.isEmpty(mAddress.getText())) {
            mAddress.setError(getString(R.string.please_enter_address));
        }
        if (TextUtils.isEmpty(mState.getText())) {
            mState.setError(getString(R.string.please_enter_state_region));
        }
        if (TextUtils.isEmpty(mZipCode.getText())) {
            mZipCode.setError(getString(R.string.please_enter_zip_code));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the fragment fetches the countries and domestic
        // options again.
        new GetValidCountriesTask(mCountry, getActivity(), new OnSetCountryAdapterListener() {
            @Override
            public void onSet(CountryAdapter cAdapter) {
                mCountryAdapter = cAdapter;
            }
        }).execute();

        new GetDomesticShippingOptionsTask().execute();

        // Hides any open keyboard now and keeps it hidden when the window regains focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mFirstName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Reached only after a successful save; hides the loading dialog before finishing with
     * RESULT_OK.
     */
    private void nextActivity(DordaNorResponse<PendingOrder> gst) {
        mLoadingDialog.hide();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    class GetIntlShippingOptionsTask extends AsyncTask<Long, Void, DordaNorResponse<ArrayList<ShippingOption>>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mLoadingDialog.setLoadingText(getString(R.string.loading_shipping_options));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse<ArrayList<ShippingOption>> doInBackground(Long... params) {
            // Runs off the main thread; params[0] is the id of the selected country.
            return ShippingApiHandler.getIntlOptions(params[0], getActivity());
        }

        @Override
        protected void onPostExecute(DordaNorResponse<ArrayList<ShippingOption>> shippingOptionDordaNorResponse) {
            mLoadingDialog.hide();

            // Any failed or empty response still installs an empty adapter, so the previous
            // country's options never linger.
            if ((shippingOptionDordaNorResponse != null)
                    && (shippingOptionDordaNorResponse.getResult() != null)
                    && (shippingOptionDordaNorResponse.getResult().size() > 0)) {
                mIntlShippingOptions = shippingOptionDordaNorResponse.getResult();

                mShippingMethods.setAdapter(new AdapterObjectSpinnerAdapter(mIntlShippingOptions, getActivity()));
            } else {
                mIntlShippingOptions = new ArrayList<ShippingOption>();
                mShippingMethods.setAdapter(new AdapterObjectSpinnerAdapter(mIntlShippingOptions, getActivity()));
            }
        }
    }

    class GetDomesticShippingOptionsTask extends AsyncTask<Void, Void, DordaNorResponse<ArrayList<ShippingOption>>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mLoadingDialog.setLoadingText(getString(R.string.loading_shipping_options));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse<ArrayList<ShippingOption>> doInBackground(Void... voids) {
            return ShippingApiHandler.getDomesticOptions(getActivity());
        }

        @Override
        protected void onPostExecute(DordaNorResponse<ArrayList<ShippingOption>> shippingOptionDordaNorResponse) {
            // The fragment may have been detached while the request ran; if so, neither the dialog
            // nor the views are touched.
            if (!isAdded()) {
                return;
            }
            mLoadingDialog.hide();

            if ((shippingOptionDordaNorResponse != null)
                    && (shippingOptionDordaNorResponse.getResult() != null)
                    && (shippingOptionDordaNorResponse.getResult().size() > 0)) {
                // Cached so later domestic selections reuse it without another request; a failed
                // fetch leaves the earlier list and spinner as they were.
                mDomesticShippingOptions = shippingOptionDordaNorResponse.getResult();

                mShippingMethods.setAdapter(new AdapterObjectSpinnerAdapter(mDomesticShippingOptions, getActivity()));
            }
        }
    }

    class SaveAddressTask extends AsyncTask<String, Void, DordaNorResponse<PendingOrder>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mLoadingDialog.setLoadingText(getString(R.string.loading_saving_address));
            mLoadingDialog.show();
        }

        @Override
        protected DordaNorResponse<PendingOrder> doInBackground(String... params) {
            // Rebuilds the Address from the nine strings; the country is recreated from its id
            // alone.
            Address address = new Address(params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], new Country(Long.valueOf(params[8])));
            return AddressApiHandler.saveAddress(address, getActivity());
        }

        @Override
        protected void onPostExecute(DordaNorResponse<PendingOrder> result) {
            // A failed or refused save keeps the form open.
            if(result != null && result.isSuccess()) {
                // On success the dialog is hidden inside nextActivity rather than here.
                nextActivity(result);
            } else {
                mLoadingDialog.hide();
                Toast.makeText(getActivity(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            }
        }
    }
}
