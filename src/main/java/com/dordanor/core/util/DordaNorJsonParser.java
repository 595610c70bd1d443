/*
 * Turns JSON response bodies from the server into DordaNorResponse wrappers around the app's bean
 * types. Every typed method follows one sequence: build a Type from an anonymous TypeToken, wrap
 * the stream in a UTF-8 JsonReader, fetch the cached Gson and let it bind the body. The generic
 * parse takes that Type from its caller instead, and parseStandard uses the raw wrapper type for
 * replies whose status is all that matters, as in the GCM register and unregister calls. Nothing
 * is shared between calls except the cached Gson.
 */
package com.dordanor.core.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.dordanor.beans.Address;
import com.dordanor.beans.CardInfo;
import com.dordanor.beans.Cart;
import com.dordanor.beans.CheckoutConfig;
import com.dordanor.beans.Country;
import com.dordanor.beans.GcmMessage;
import com.dordanor.beans.DordaNorAccessToken;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.Order;
import com.dordanor.beans.PendingOrder;
import com.dordanor.beans.PromoCode;
import com.dordanor.beans.Sale;
import com.dordanor.beans.ShippingOption;
import com.dordanor.beans.User;
import com.dordanor.beans.WaitList;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Each parse method reads a UTF-8 JSON body into a DordaNorResponse using the shared Gson from
 * GsonUtil.getGson(). Only an encoding error is caught, and it yields null. Gson parse errors and
 * a null stream propagate as unchecked exceptions. The stream is not closed here.
 */
public class DordaNorJsonParser {
	
	@SuppressWarnings("unchecked")
	public void blah(){
		
		DordaNorJsonParser.parse(null, (new DordaNorResponse<Sale>()).getClass());

	}
	
    /**
     * Generic form of the typed methods: the result is only as precise as cType. A TypeToken for
     * DordaNorResponse<Order> gives Order payloads, while a bare Class such as
     * DordaNorResponse.class gives Gson's default maps, lists, strings and numbers wherever the
     * type parameter is used. Nothing checks that cType agrees with T, so a mismatch surfaces
     * later as a ClassCastException where the caller reads the payload.
     */
    @SuppressWarnings("hiding")
	public static <T> DordaNorResponse<T> parse(final InputStream is, final Type cType){
    	
		// Also stays null when the body is empty, because Gson returns null for a reader already
		// at end of input rather than throwing.
		DordaNorResponse<T> response = null;
		
		try{

		    // Naming the charset by string is what declares UnsupportedEncodingException; the Java
		    // platform requires UTF-8 support, so the catch below is not expected to run in
		    // practice.
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	// getGson() with no arguments returns the version 1 instance with internal fields
        	// included, so fields bind whether or not they carry @Expose, and a Java field such as
        	// orderId is matched to the JSON key order_id.
        	final Gson gson = GsonUtil.getGson();
    		
        	// Only the first JSON value is bound; any bytes after it are neither read nor checked.
        	response = gson.fromJson(reader, cType);
        	
    	} catch (final UnsupportedEncodingException e) {

    		// The caller gets only a null response; the stack trace is the sole record of the
    		// cause.
    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    /**
     * Uses the raw wrapper type, so any field declared with the type parameter is filled with
     * Gson's default maps, lists, strings and numbers rather than beans. registerGcm and
     * unRegisterGcm use it because they only look at success.
     */
    public static DordaNorResponse parseStandard(final InputStream is){
    	
		DordaNorResponse response = null;
		
		try{

		    // A raw token carries no more type information than DordaNorResponse.class would.
		    final Type tt = new TypeToken<DordaNorResponse>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    public static DordaNorResponse<ArrayList<Sale>> parseSales(final InputStream is){
    	
		DordaNorResponse<ArrayList<Sale>> response = null;
		
		try{

		    // The trailing {} makes an anonymous subclass whose generic superclass keeps
		    // DordaNorResponse<ArrayList<Sale>> at runtime; without it erasure would leave only
		    // the raw wrapper, and the list elements would come back as maps instead of Sale
		    // objects.
		    final Type tt = new TypeToken<DordaNorResponse<ArrayList<Sale>>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    /**
     * Expects a single JSON object where the payload is declared as Sale; if the server sends an
     * array there, Gson throws JsonSyntaxException instead of returning a response.
     */
    public static DordaNorResponse<Sale> parseSale(final InputStream is){
    	
		DordaNorResponse<Sale> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<Sale>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    /**
     * Identical to parseSale apart from the TypeToken argument; a parser for another bean is made
     * by copying this shape and changing only that argument.
     */
    public static DordaNorResponse<Cart> parseCart(final InputStream is){
    	
		DordaNorResponse<Cart> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<Cart>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    public static DordaNorResponse<ArrayList<WaitList>> parseWaitList(final InputStream is){
    	
		DordaNorResponse<ArrayList<WaitList>> response = null;
		
		try{

		    Type tt = new TypeToken<DordaNorResponse<ArrayList<WaitList>>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    public static DordaNorResponse<User> parseUser(final InputStream is){
    	
		DordaNorResponse<User> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<User>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    public static DordaNorResponse<Order> parseOrder(final InputStream is){
    	
		DordaNorResponse<Order> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<Order>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    public static DordaNorResponse<PendingOrder> parsePendingOrder(final InputStream is){
    	
		DordaNorResponse<PendingOrder> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<PendingOrder>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    /**
     * A payload key that is missing from the body or set to null leaves the payload field null, so
     * a response can parse without error and still carry no CheckoutConfig.
     */
    public static DordaNorResponse<CheckoutConfig> parseCheckoutConfig(final InputStream is){
    	
		DordaNorResponse<CheckoutConfig> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<CheckoutConfig>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    /**
     * List counterpart of parseAddress: choose by whether the endpoint returns an array or one
     * object, since the wrong choice throws rather than adapts.
     */
    public static DordaNorResponse<ArrayList<Address>> parseAddressList(final InputStream is){

    	DordaNorResponse<ArrayList<Address>> response = null;
		
		try{

			final Type tt = new TypeToken<DordaNorResponse<ArrayList<Address>>>() { }.getType(); 
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    public static DordaNorResponse<ArrayList<CardInfo>> parseCardInfoList(final InputStream is){
    	
		DordaNorResponse<ArrayList<CardInfo>> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<ArrayList<CardInfo>>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    public static DordaNorResponse<Address> parseAddress(final InputStream is){
    	
		DordaNorResponse<Address> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<Address>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    /**
     * An empty JSON array yields an empty ArrayList, not null; only a missing or null payload
     * leaves null.
     */
    public static DordaNorResponse<ArrayList<Country>> parseCountryList(final InputStream is){
    	
		DordaNorResponse<ArrayList<Country>> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<ArrayList<Country>>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    public static DordaNorResponse<ArrayList<ShippingOption>> parseShippingOptions(final InputStream is){
    	
		DordaNorResponse<ArrayList<ShippingOption>> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<ArrayList<ShippingOption>>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    /**
     * Binding only: nothing in the token is checked or stored by this method.
     */
    public static DordaNorResponse<DordaNorAccessToken> parseAccessToken(final InputStream is){
    	
		DordaNorResponse<DordaNorAccessToken> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<DordaNorAccessToken>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }
    
    public static DordaNorResponse<GcmMessage> parseGcmMessage(final InputStream is){
    	
		DordaNorResponse<GcmMessage> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<GcmMessage>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }

    /**
     * Any Date field reached from PromoCode is read by the DateSerializer registered in GsonUtil,
     * so accepted date formats follow that adapter.
     */
    public static DordaNorResponse<PromoCode> parsePromoCode(final InputStream is){
    	
		DordaNorResponse<PromoCode> response = null;
		
		try{

		    final Type tt = new TypeToken<DordaNorResponse<PromoCode>>() { }.getType();
			
		    final JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        	final Gson gson = GsonUtil.getGson();
    		
        	response = gson.fromJson(reader, tt);

    	} catch (final UnsupportedEncodingException e) {

    		e.printStackTrace();

    	}
		
		return response;
		
    }

}
