/*
 * Reads and changes the server-side cart. getCart requests "cart", addToCart posts an option id
 * and a quantity, and removeFromCart sends a DELETE with the option id in the query. Every method
 * parses the reply into a Cart response. Any exception, including one from a null id or quantity,
 * returns null instead and is logged only when the constants flag is set.
 */
package com.dordanor.data.api;

import android.content.Context;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.beans.Cart;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.core.util.API;
import com.dordanor.core.util.ApiCall;
import com.dordanor.core.util.ApiCallType;
import com.dordanor.core.util.DordaNorJsonParser;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CartApiHandler {

	public static DordaNorResponse<Cart> getCart(Context ctx) {
		DordaNorResponse<Cart> response;
		try {
			ApiCall apiCall = new ApiCall("cart", ctx);
			InputStream response_is = API.call(apiCall);
			response = DordaNorJsonParser.parseCart(response_is);
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
			}
			response = null;
		}
		return response;
	}

	/**
	 * Sends product_option_id and qty as form pairs. Option 7 with quantity 2 posts
	 * product_option_id=7 and qty=2.
	 */
	public static DordaNorResponse<Cart> addToCart(Long productOptionId,
			Integer quantity, Context ctx) {
		DordaNorResponse<Cart> response;
		try {
			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("product_option_id",
					productOptionId.toString()));
			nvp.add(new BasicNameValuePair("qty", quantity.toString()));

			ApiCall apiCall = new ApiCall("cart", nvp,
					ApiCallType.POST, true, ctx);
			InputStream response_is = API.call(apiCall);
			response = DordaNorJsonParser.parseCart(response_is);
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
			}
			response = null;
		}
		return response;
	}

	public static DordaNorResponse<Cart> removeFromCart(Long productOptionId,
			Context ctx) {
		DordaNorResponse<Cart> response;
		try {
			// The id is passed in the query string, so id 7 gives "cart?product_option_id=7".
			ApiCall apiCall = new ApiCall(String.format(
					"cart?product_option_id=%s", productOptionId.toString()),
					ApiCallType.DELETE, true, ctx);
			InputStream response_is = API.call(apiCall);
			response = DordaNorJsonParser.parseCart(response_is);
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
			}
			response = null;
		}
		return response;
	}

}
