/*
 * Looks up a promo code with an ApiCall built from only a path and the context, and parses the
 * reply with parsePromoCode. It returns null if any step throws.
 */
package com.dordanor.data.api;

import android.content.Context;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.PromoCode;
import com.dordanor.core.util.API;
import com.dordanor.core.util.ApiCall;
import com.dordanor.core.util.DordaNorJsonParser;

import java.io.InputStream;

public class PromoCodeApiHandler {
	
	public static DordaNorResponse<PromoCode> getPromoByCode(String code, Context context) {
		DordaNorResponse<PromoCode> result = null;
		
		try {
			// The code is concatenated into the query string exactly as passed.
			ApiCall call = new ApiCall("checkout/promo?code=" + code, context);
			
			InputStream is = API.call(call);
			result = DordaNorJsonParser.parsePromoCode(is);
			
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
		}
		
		return result;
	}
	
}
