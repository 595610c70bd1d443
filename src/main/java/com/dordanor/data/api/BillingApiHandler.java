/*
 * Fetches the saved payment cards for checkout by requesting checkout/billing and parsing the
 * stream into a list of CardInfo. Any exception is caught and yields null, and it is logged only
 * when Constants.THROW_CAUGHT_EXCEPTIONS is set, so callers must check for null.
 */
package com.dordanor.data.api;

import android.content.Context;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.beans.CardInfo;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.core.util.API;
import com.dordanor.core.util.ApiCall;
import com.dordanor.core.util.DordaNorJsonParser;

import java.io.InputStream;
import java.util.ArrayList;

public class BillingApiHandler {

	public static DordaNorResponse<ArrayList<CardInfo>> getSavedCards(Context context) {
		DordaNorResponse<ArrayList<CardInfo>> response;
		try {
			ApiCall apiCall = new ApiCall("checkout/billing",
					context);
			InputStream response_is = API.call(apiCall);
			response = DordaNorJsonParser.parseCardInfoList(response_is);
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
			}
			response = null;
		}
		return response;
	}

}
