/*
 * Drives the checkout steps against the API: start, fetch details and config, then process the
 * order. completeCheckout also keeps the resulting Order in a static field read through
 * getCompletedOrder. That field is shared by all callers and reflects only the latest call. Every
 * method returns null instead of throwing when anything fails, and logs only when the constants
 * flag is set.
 */
package com.dordanor.data.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.beans.Cart;
import com.dordanor.beans.CartItem;
import com.dordanor.beans.CheckoutConfig;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.Order;
import com.dordanor.beans.PendingOrder;
import com.dordanor.beans.PromoCode;
import com.dordanor.core.util.API;
import com.dordanor.core.util.ApiCall;
import com.dordanor.core.util.ApiCallType;
import com.dordanor.core.util.DordaNorJsonParser;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckoutApiHandler {

	/**
	 * Cleared at the start of each completeCheckout and set only after the process reply is
	 * parsed, so it is null after a failed attempt.
	 */
	private static Order completedOrder;

	public static DordaNorResponse<PendingOrder> startCheckout(Context context) {
		DordaNorResponse<PendingOrder> response;
		try {
			// POST to checkout/start with no form pairs.
			ApiCall apiCall = new ApiCall("checkout/start",
					ApiCallType.POST, context);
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

	public static DordaNorResponse<PendingOrder> getCheckoutDetails(
			Context context) {
		DordaNorResponse<PendingOrder> response;
		try {
			ApiCall apiCall = new ApiCall("checkout/details",
					context);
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

	public static DordaNorResponse<CheckoutConfig> getCheckoutConfig(
			Context context) {
		DordaNorResponse<CheckoutConfig> response;
		try {
			ApiCall apiCall = new ApiCall("checkout/config",
					context);
			InputStream response_is = API.call(apiCall);
			response = DordaNorJsonParser.parseCheckoutConfig(response_is);
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
			}
			response = null;
		}
		return response;
	}

	/**
	 * Builds order_item_confirmation from the cart items as "optionId:quantity" joined by commas.
	 * Items (7, 2) and (9, 1) give "7:2,9:1". A null cart or item list throws inside the try, so
	 * null is returned.
	 */
	public static DordaNorResponse<Order> completeCheckout(Cart checkoutCart,
			Long shippingTypeId, Boolean isWalletRequest,
			PromoCode promoCode, Context context) {
		DordaNorResponse<Order> gsr;
		try {
			completedOrder = null;
			ArrayList<String> oiConfItems = new ArrayList<String>();
			for (CartItem ci : checkoutCart.getItems()) {
				oiConfItems.add(String.format("%s:%s", ci.getProductOptionId(),
						ci.getQuantity()));
			}

			// A null isWalletRequest is sent as "false".
			Boolean isWallet = isWalletRequest == null ? false
					: isWalletRequest;

			ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
			nvp.add(new BasicNameValuePair("order_item_confirmation", TextUtils
					.join(",", oiConfItems)));
			// shippingTypeId must be non-null, or toString throws and the method returns null.
			nvp.add(new BasicNameValuePair("shipping", shippingTypeId
					.toString()));
			nvp.add(new BasicNameValuePair("is_wallet", isWallet.toString()));
			// promo_code is added only when a PromoCode object is supplied.
			if (promoCode != null) {
				nvp.add(new BasicNameValuePair("promo_code", promoCode.getCode()));
			}

			ApiCall apiCall = new ApiCall("checkout/process", nvp,
					ApiCallType.POST, true, context);
			// API version 1 is set before the call is sent.
			apiCall.setVersion(1);
			InputStream response_is = API.call(apiCall);
			gsr = DordaNorJsonParser.parseOrder(response_is);

			// If the parser returns null, getResult throws and the exception is caught, so gsr
			// becomes null and completedOrder stays null.
			completedOrder = gsr.getResult();
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS) {
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
			}
			gsr = null;
		}
		return gsr;
	}

	/**
	 * Returns the order from the latest completeCheckout, or null if none has run or the last one
	 * failed.
	 */
	public static Order getCompletedOrder() {
		return completedOrder;
	}

}
