/*
 * Loads the list of valid countries off the main thread and fills a Spinner with them.
 * doInBackground calls AddressApiHandler. onPostExecute then runs on the UI thread, wraps the
 * result in a CountryAdapter, sets that adapter on the spinner and passes it to an optional
 * listener.
 */
package com.dordanor.ui.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Spinner;

import com.dordanor.beans.Country;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.data.api.AddressApiHandler;
import com.dordanor.ui.adapters.CountryAdapter;
import com.dordanor.ui.adapters.interfaces.OnSetCountryAdapterListener;

import java.util.ArrayList;

public class GetValidCountriesTask extends AsyncTask<Void, Void, DordaNorResponse<ArrayList<Country>>> {
		
	private Context mContext;
	private Spinner mSpinner;
	private OnSetCountryAdapterListener mCountryAdapterListener;
	
	/**
	 * This constructor leaves the listener null, so no callback follows once the adapter is set.
	 */
	public GetValidCountriesTask(Spinner spinner, Context context) {
		mSpinner = spinner; 
		mContext = context;
	}

	public GetValidCountriesTask(Spinner spinner, Context context, OnSetCountryAdapterListener listener) {
		mSpinner = spinner;
		mContext = context;
		mCountryAdapterListener = listener;
	}

	@Override
	protected DordaNorResponse<ArrayList<Country>> doInBackground(Void... params) {
		return AddressApiHandler.getValidCountries(mContext);
	}
	
	@Override
	protected void onPostExecute(DordaNorResponse<ArrayList<Country>> result) {
		
		CountryAdapter mAdapter = new CountryAdapter(result.getResult(), mContext);
		mSpinner.setAdapter(mAdapter);
		// The listener is notified only after the adapter is already attached to the spinner.
		if (mCountryAdapterListener != null) {
			mCountryAdapterListener.onSet(mAdapter);
		}
	}
}
