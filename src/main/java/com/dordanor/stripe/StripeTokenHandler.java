/*
 * Turns card details from a StripeTokenRequest into a Stripe token, then registers that token and
 * a billing address on the app's server as the checkout's billing method. create builds the Stripe
 * card map, sets the global Stripe API key, calls Token.create, wraps the result in a
 * DordaNorStripeToken and hands it to saveTokenToServer. saveTokenToServer POSTs the token's form
 * fields to checkout/billing and parses the reply into a PendingOrder response. setBillingById
 * posts to the same endpoint with only a stored card id. Caught failures come back as
 * DordaNorResponse objects carrying an error code, except that setBillingById returns null.
 */
package com.dordanor.stripe;

import android.content.Context;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.beans.Address;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.PendingOrder;
import com.dordanor.beans.stripe.DordaNorStripeToken;
import com.dordanor.beans.stripe.StripeTokenRequest;
import com.dordanor.core.util.API;
import com.dordanor.core.util.ApiCall;
import com.dordanor.core.util.ApiCallType;
import com.dordanor.core.util.DordaNorJsonParser;
import com.stripe.Stripe;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Token;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StripeTokenHandler {
    private static final String TAG = StripeTokenHandler.class.getName();
    /**
     * Runs the Stripe request and then the server request one after the other on the calling
     * thread. The address must be non-null, because its id is read unconditionally. Only the five
     * Stripe exception types are caught here, so any other runtime exception reaches the caller.
     */
    public static DordaNorResponse<PendingOrder> create(StripeTokenRequest tokenRequest, Address address, boolean saveCard, Context ctx){
        DordaNorResponse<PendingOrder> response;
        try {
            Map<String, Object> tokenParams = new HashMap<String, Object>();
            Map<String, Object> cardParams = new HashMap<String, Object>();

            // The user's card number is sent unless the build is not production and Google Wallet
            // is enabled; only in that one combination is a fixed number substituted.
            if(Constants.PRODUCTION || !Constants.Google.WALLET_ENABLED) {
                cardParams.put("number", tokenRequest.getNumber());
            } else {
                cardParams.put("number", "4242424242424242");
            }
            cardParams.put("exp_month", tokenRequest.getExpMonth());
            cardParams.put("exp_year", tokenRequest.getExpYear());
            cardParams.put("cvc", tokenRequest.getCvc());
            cardParams.put("name", tokenRequest.getCardHolderName());
            cardParams.put("address_line1", tokenRequest.getAddressLine1());
            cardParams.put("address_line2", tokenRequest.getAddressLine2());
            cardParams.put("address_city", tokenRequest.getAddressCity());
            cardParams.put("address_zip", tokenRequest.getAddressZip());
            cardParams.put("address_state", tokenRequest.getAddressState());
            // The country is sent as its display name, so getAddressCountry() must return a
            // non-null object.
            cardParams.put("address_country", tokenRequest.getAddressCountry().getName());

            // stripe-java refuses empty strings, so empty optional fields (e.g. address 2) are left out.
            cardParams.values().removeAll(Collections.singleton(""));
            tokenParams.put("card", cardParams);

            // The key is set again right before the request because Stripe.apiKey is a global
            // static, and StripeHandler's initializer only runs once that class has been loaded.
            if(Constants.PRODUCTION) { // Live
                Stripe.apiKey = "STRIPE_LIVE_PUBLISHABLE_KEY_PLACEHOLDER";
            } else {
                Stripe.apiKey = "STRIPE_TEST_PUBLISHABLE_KEY_PLACEHOLDER";
            }

            // Token.create makes a blocking HTTPS call to Stripe, so this method must not run on
            // the UI thread.
            Token stripeToken = Token.create(tokenParams);
            DordaNorStripeToken gstToken = new DordaNorStripeToken(stripeToken, saveCard);
            gstToken.setAddress(address);
            gstToken.setAddressId(address.getId());
            // The last four digits and card type from the request go along so that the server
            // record can use them in preference to the token's own values.
            response = saveTokenToServer(gstToken, tokenRequest.getLast4(), tokenRequest.getCardType(), ctx);

        } catch(AuthenticationException e) {
            if(Constants.THROW_CAUGHT_EXCEPTIONS) Log.e(TAG, "create token", e);
            response = new DordaNorResponse<PendingOrder>(Constants.Codes.STRIPE_ERROR.intValue(), e);
        } catch(InvalidRequestException e) {
            if(Constants.THROW_CAUGHT_EXCEPTIONS) Log.e(TAG, "create token", e);
            response = new DordaNorResponse<PendingOrder>(Constants.Codes.STRIPE_ERROR.intValue(), e);
        } catch(APIConnectionException e) {
            if(Constants.THROW_CAUGHT_EXCEPTIONS) Log.e(TAG, "create token", e);
            response = new DordaNorResponse<PendingOrder>(Constants.Codes.STRIPE_ERROR.intValue(), e);
        } catch(CardException e) {
            if(Constants.THROW_CAUGHT_EXCEPTIONS) Log.e(TAG, "create token", e);
            response = new DordaNorResponse<PendingOrder>(Constants.Codes.STRIPE_ERROR.intValue(), e);
        } catch(APIException e) {
            if(Constants.THROW_CAUGHT_EXCEPTIONS) Log.e(TAG, "create token", e);
            response = new DordaNorResponse<PendingOrder>(Constants.Codes.STRIPE_ERROR.intValue(), e);
        }
        return response;
    }

    /**
     * Flattens the wrapped token into name/value form fields and posts them. Any exception, for
     * example a NullPointerException from a null getter before a toString() call, becomes a
     * SAVE_STRIPE_TOKEN_TO_SERVER_ERROR response instead of being thrown.
     */
    private static DordaNorResponse<PendingOrder> saveTokenToServer(DordaNorStripeToken gstToken, String actualLast4, String actualType, Context ctx) {
        DordaNorResponse<PendingOrder> response;
        try{
            ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
            nvp.add(new BasicNameValuePair("stripe_id", gstToken.getStripeId()));
            nvp.add(new BasicNameValuePair("used", gstToken.getUsed().toString()));
            nvp.add(new BasicNameValuePair("name", gstToken.getName()));
            nvp.add(new BasicNameValuePair("amount", gstToken.getAmount().toString()));
            nvp.add(new BasicNameValuePair("cvc_check", gstToken.getCvcCheck().toString()));
            nvp.add(new BasicNameValuePair("exp_month", gstToken.getExpMonth().toString()));
            nvp.add(new BasicNameValuePair("exp_year", gstToken.getExpYear().toString()));
            // A non-null value from the request wins over the token's value; for example,
            // actualLast4 "1234" is sent even if the token reports something else, and null falls
            // back to gstToken.getLast4().
            if(actualLast4 != null) nvp.add(new BasicNameValuePair("last_4", actualLast4));
            else nvp.add(new BasicNameValuePair("last_4", gstToken.getLast4()));
            if(actualType != null) nvp.add(new BasicNameValuePair("card_type", actualType));
            else nvp.add(new BasicNameValuePair("card_type", gstToken.getCardType()));
            nvp.add(new BasicNameValuePair("currency", gstToken.getCurrency()));
            // Converts the millisecond timestamp to whole seconds by integer division, so 5,999 ms
            // is sent as "5".
            nvp.add(new BasicNameValuePair("created", gstToken.getCreated().getTime() / 1000L + ""));
            nvp.add(new BasicNameValuePair("fingerprint", gstToken.getFingerprint()));
            nvp.add(new BasicNameValuePair("country", gstToken.getCountry()));

            nvp.add(new BasicNameValuePair("save_card", gstToken.getSaveCard().toString()));
            // A positive address id refers to an address the server already holds. A null, zero or
            // negative id instead sends every address field, which then requires the Address and
            // its country to be non-null.
            if(gstToken.getAddressId() != null && gstToken.getAddressId() > 0) {
                nvp.add(new BasicNameValuePair("address_id", gstToken.getAddressId().toString()));
            } else {
                // No saved address: send the full address fields instead
                nvp.add(new BasicNameValuePair("address_first_name", gstToken.getAddress().getFirstName()));
                nvp.add(new BasicNameValuePair("address_last_name", gstToken.getAddress().getLastName()));
                nvp.add(new BasicNameValuePair("address_address", gstToken.getAddress().getAddress()));
                nvp.add(new BasicNameValuePair("address_address_2", gstToken.getAddress().getAddress2()));
                nvp.add(new BasicNameValuePair("address_country_id", gstToken.getAddress().getCountry().getId().toString()));
                nvp.add(new BasicNameValuePair("address_city", gstToken.getAddress().getCity()));
                nvp.add(new BasicNameValuePair("address_state", gstToken.getAddress().getState()));
                nvp.add(new BasicNameValuePair("address_postal_code", gstToken.getAddress().getPostalCode()));
                nvp.add(new BasicNameValuePair("address_company_name", gstToken.getAddress().getCompanyName()));
            }

            // The form pairs are POSTed to checkout/billing, and the response stream goes straight
            // to the JSON parser, which builds the PendingOrder response.
            InputStream is = API.call(new ApiCall("checkout/billing", nvp, ApiCallType.POST, true, ctx));
            response = DordaNorJsonParser.parsePendingOrder(is);
        } catch (Exception ex) {
            if(Constants.THROW_CAUGHT_EXCEPTIONS) Log.e("DORDANOR ERROR", ex.getMessage(), ex);
            response = new DordaNorResponse<PendingOrder>(Constants.Codes.SAVE_STRIPE_TOKEN_TO_SERVER_ERROR.intValue(), ex);
        }
        return response;
    }
    
    /**
     * Selects a card the server already stores by sending only its card_id to the same billing
     * endpoint. A null cardId or any request or parse failure makes this return null, so callers
     * must check for null rather than for an error code.
     */
    public static DordaNorResponse<PendingOrder> setBillingById(Long cardId, Context ctx){
        DordaNorResponse<PendingOrder> response;
        try{
            ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
            nvp.add(new BasicNameValuePair("card_id", cardId.toString()));

            InputStream is = API.call(new ApiCall("checkout/billing", nvp, ApiCallType.POST, true, ctx));
            response = DordaNorJsonParser.parsePendingOrder(is);
        } catch (Exception ex) {
            if(Constants.THROW_CAUGHT_EXCEPTIONS) Log.e("DORDANOR ERROR", ex.getMessage(), ex);
            response = null;
        }
        return response;
    }
}
