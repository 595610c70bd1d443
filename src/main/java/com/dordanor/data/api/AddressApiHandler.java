/*
 * Wraps the checkout address endpoints: listing saved addresses, saving one, choosing a shipping
 * address, and listing valid countries. Each method builds an ApiCall, sends it through API.call,
 * and parses the stream with the matching parser method. Any exception is caught and turned into a
 * null return, whether from the request, the parsing or a null argument. It is logged only when
 * Constants.THROW_CAUGHT_EXCEPTIONS is set. Callers must therefore check for null as well as the
 * response's own status.
 */
package com.dordanor.data.api;

import android.content.Context;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.beans.Address;
import com.dordanor.beans.Country;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.PendingOrder;
import com.dordanor.core.util.API;
import com.dordanor.core.util.ApiCall;
import com.dordanor.core.util.ApiCallType;
import com.dordanor.core.util.DordaNorJsonParser;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddressApiHandler {

	/**
	 * Plain request to checkout/address built with the two-argument ApiCall constructor.
	 */
	public static DordaNorResponse<ArrayList<Address>> getAddresses(Context context) {
		DordaNorResponse<ArrayList<Address>> response;
		try {
			ApiCall apiCall = new ApiCall("checkout/address",
					context);
			InputStream response_is = API.call(apiCall);
			response = DordaNorJsonParser.parseAddressList(response_is);
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
			}
			response = null;
		}
		return response;
	}

	/**
	 * Posts the address fields as form pairs. getCountry() and its id must be non-null, or the
	 * NullPointerException is caught and null is returned.
	 */
	public static DordaNorResponse<PendingOrder> saveAddress(Address address,
			Context context) {
		DordaNorResponse<PendingOrder> response;
		try {
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("first_name", address.getFirstName()));
			nvp.add(new BasicNameValuePair("last_name", address.getLastName()));
			nvp.add(new BasicNameValuePair("address", address.getAddress()));
			nvp.add(new BasicNameValuePair("address_2", address.getAddress2()));
			nvp.add(new BasicNameValuePair("company_name", address
					.getCompanyName()));
			nvp.add(new BasicNameValuePair("city", address.getCity()));
			nvp.add(new BasicNameValuePair("state", address.getState()));
			nvp.add(new BasicNameValuePair("postal_code", address
					.getPostalCode()));
			nvp.add(new BasicNameValuePair("country_id", address.getCountry()
					.getId().toString()));
			// Always sent as "true".
			nvp.add(new BasicNameValuePair("set_for_checkout", "true"));
			// The id is sent only when it is positive. An id of 42 adds "id=42"; a null id or 0
			// omits the pair.
			if (address.getId() != null && address.getId() > 0) {
				nvp.add(new BasicNameValuePair("id", address.getId().toString()));
			}

			ApiCall apiCall = new ApiCall("checkout/address", nvp,
					ApiCallType.POST, true, context);
			InputStream response_is = API.call(apiCall);
			response = DordaNorJsonParser.parsePendingOrder(response_is);
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
			}
			response = null;
		}
		return response;
	}

	/**
	 * Posts address_id to checkout/shipping. A null addressId throws on toString, which is caught,
	 * and null is returned.
	 */
	public static DordaNorResponse<PendingOrder> selectedShippingAddress(
			Long addressId, Context context) {
		DordaNorResponse<PendingOrder> response;
		try {
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("address_id", addressId.toString()));

			ApiCall apiCall = new ApiCall("checkout/shipping", nvp,
					ApiCallType.POST, true, context);
			InputStream response_is = API.call(apiCall);
			response = DordaNorJsonParser.parsePendingOrder(response_is);
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
			}
			response = null;
		}
		return response;
	}

	/**
	 * Plain request to valid_countries, parsed into a list of Country.
	 */
	public static DordaNorResponse<ArrayList<Country>> getValidCountries(Context context) {
		DordaNorResponse<ArrayList<Country>> response;
		try {
			ApiCall apiCall = new ApiCall("valid_countries",
					context);
			InputStream response_is = API.call(apiCall);
			response = DordaNorJsonParser.parseCountryList(response_is);
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
			}
			response = null;
		}
		return response;
	}

}
