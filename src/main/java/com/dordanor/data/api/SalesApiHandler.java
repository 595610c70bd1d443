/*
 * Fetches sales and parses every reply with DordaNorJsonParser.parseSale. No method throws: a
 * failed request, a parse error or missing input all give null, and errors are logged only when
 * Constants.THROW_CAUGHT_EXCEPTIONS is set. The id and identifier lookups build the same
 * sale/<value> path, so the two differ only in what is put into it.
 */
package com.dordanor.data.api;

import android.content.Context;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.Sale;
import com.dordanor.core.util.API;
import com.dordanor.core.util.ApiCall;
import com.dordanor.core.util.ApiCallType;
import com.dordanor.core.util.DordaNorJsonParser;

import java.io.InputStream;

public class SalesApiHandler {
	
	public static DordaNorResponse<Sale> getMostRecentSale(Context context) {
		DordaNorResponse<Sale> result = null;
		
		try {
			// Uses the two-argument ApiCall, unlike the lookups below, which pass GET and false
			// explicitly.
			ApiCall call = new ApiCall("sales/most_recent", context);
			
			InputStream is = API.call(call);
			result = DordaNorJsonParser.parseSale(is);
			
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
		}
		return result;
	}
	
	public static DordaNorResponse<Sale> getSaleById(Long saleId, Context context) {
		DordaNorResponse<Sale> result = null;
		
		// A null id skips the request and returns null without logging anything.
		if (saleId != null) {
			try {
				String url = String.format("sale/%s", saleId.toString());
				ApiCall call = new ApiCall(url, ApiCallType.GET, false, context);
				InputStream is = API.call(call);
				
				result = DordaNorJsonParser.parseSale(is);
				
			} catch (Exception ex) {
				if (Constants.THROW_CAUGHT_EXCEPTIONS)
					Log.e("DORDANOR ERROR", ex.getMessage(), ex);
			}
		}
		
		return result;
	}
	
	public static DordaNorResponse<Sale> getSaleByIdentifier(String identifier, Context context) {
		DordaNorResponse<Sale> result = null;
		
		// Null and empty identifiers are rejected before any request; for example, "" would
		// otherwise build the path "sale/".
		if (identifier != null && !identifier.equals("")) {
			try {
				String url = String.format("sale/%s", identifier);
				ApiCall call = new ApiCall(url, ApiCallType.GET, false, context);
				InputStream is = API.call(call);
				
				result = DordaNorJsonParser.parseSale(is);
				
			} catch (Exception ex) {
				if (Constants.THROW_CAUGHT_EXCEPTIONS)
					Log.e("DORDANOR ERROR", ex.getMessage(), ex);
			}
		}
		
		return result;
	}
}
