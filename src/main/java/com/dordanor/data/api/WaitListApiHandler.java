/*
 * Reads, adds to and removes from the wait list, which the API serves at the wishlist path. Only
 * getWaitList returns data, parsed with parseWaitList. The add and remove calls ignore the
 * response stream and return nothing, so callers cannot tell whether they worked.
 */
package com.dordanor.data.api;

import android.content.Context;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.WaitList;
import com.dordanor.core.util.API;
import com.dordanor.core.util.ApiCall;
import com.dordanor.core.util.ApiCallType;
import com.dordanor.core.util.DordaNorJsonParser;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WaitListApiHandler {
	
	public static DordaNorResponse<ArrayList<WaitList>> getWaitList(Context ctx) {
		DordaNorResponse<ArrayList<WaitList>> result = null;
		
		try {
			ApiCall call = new ApiCall("wishlist", ctx);
			
			InputStream is = API.call(call);
			result = DordaNorJsonParser.parseWaitList(is);
			
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
		}
		
		return result;
	}
	
	public static void addToWaitList(Long saleId, Context ctx) {
		
		try {
			
			// add a new wait list item
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			// A null saleId throws here and is caught, so no request is sent.
			nvp.add(new BasicNameValuePair("sale_id", saleId.toString()));
			
			ApiCall createCall = new ApiCall("wishlist", nvp, ApiCallType.POST, true, ctx);
			API.call(createCall);
			
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
		}
		
	}
	
	public static void removeFromWaitList(Long saleId, Context ctx) {
		
		try {
			// Removal is a DELETE with the sale id in the query string; for example, sale 12 gives
			// wishlist?sale_id=12.
			ApiCall call = new ApiCall(String.format("wishlist?sale_id=%s", saleId.toString()), ApiCallType.DELETE, true, ctx);
			API.call(call);
			
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
		}
	}
}
