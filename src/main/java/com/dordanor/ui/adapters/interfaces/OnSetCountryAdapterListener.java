/*
 * Receives the CountryAdapter that GetValidCountriesTask has just set on its spinner.
 */
package com.dordanor.ui.adapters.interfaces;

import com.dordanor.ui.adapters.CountryAdapter;

public interface OnSetCountryAdapterListener {
	public void onSet(CountryAdapter adapter);
}
