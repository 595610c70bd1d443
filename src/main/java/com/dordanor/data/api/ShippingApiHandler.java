/*
 * Fetches domestic or international shipping option lists, and both parse the reply with
 * DordaNorJsonParser.parseShippingOptions. Either method returns null when any step throws, and
 * logs the error only when Constants.THROW_CAUGHT_EXCEPTIONS is set.
 */
package com.dordanor.data.api;

import android.content.Context;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.ShippingOption;
import com.dordanor.core.util.API;
import com.dordanor.core.util.ApiCall;
import com.dordanor.core.util.DordaNorJsonParser;

import java.io.InputStream;
import java.util.ArrayList;

public class ShippingApiHandler {
	
	public static DordaNorResponse<ArrayList<ShippingOption>> getDomesticOptions(Context context) {
		DordaNorResponse<ArrayList<ShippingOption>> result = null;
		
		try {
			ApiCall call = new ApiCall("shipping_options/domestic", context);
			
			InputStream is = API.call(call);
			result = DordaNorJsonParser.parseShippingOptions(is);
			
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
		}
		
		return result;
	}
	
	public static DordaNorResponse<ArrayList<ShippingOption>> getIntlOptions(Long countryId, Context context) {
		DordaNorResponse<ArrayList<ShippingOption>> result = null;
		
		try {
			// countryId enters the query string through toString(); for example, 5 gives
			// shipping_options/intl?country_id=5. A null id throws inside the try, so the method
			// returns null.
			ApiCall call = new ApiCall(String.format("shipping_options/intl?country_id=%s", countryId.toString()), context);
			
			InputStream is = API.call(call);
			result = DordaNorJsonParser.parseShippingOptions(is);
			
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
		}
		
		return result;
	}
	
}
