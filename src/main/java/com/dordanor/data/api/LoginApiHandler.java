/*
 * Every method follows the same steps: build name-value pairs, POST them through an ApiCall whose
 * fourth argument is false, then parse the stream with DordaNorJsonParser.parseAccessToken.
 * Transport exceptions are swallowed, so they leave the stream null. A parsed success writes the
 * token through PreferencesManager before the response is returned. Email/password login and
 * signup differ only in the endpoint and the exception text. The Google+ and Facebook variants
 * send provider data instead of a password.
 */
package com.dordanor.data.api;

import android.content.Context;
import android.util.Log;

import com.facebook.model.GraphUser;
import com.dordanor.Constants;
import com.dordanor.beans.DordaNorAccessToken;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.core.util.API;
import com.dordanor.core.util.ApiCall;
import com.dordanor.core.util.ApiCallType;
import com.dordanor.core.util.DordaNorJsonParser;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.core.util.exceptions.InvalidApiRequestException;
import com.dordanor.core.util.exceptions.InvalidLoginException;
import com.dordanor.core.util.exceptions.NotLoggedInException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Static entry points that exchange credentials for an access token and store it under
 * "user_access_token". Each one returns null when the request fails or gets no answer, and
 * throws InvalidLoginException when the parsed response is not a success.
 */
public class LoginApiHandler {
	
	/**
	 * Log tag used only by the Facebook method's error branches; it holds the fully qualified
	 * class name.
	 */
	private static final String TAG = LoginApiHandler.class.getName();
	
	/**
	 * Sends the email as "email" and the password as "pass" to access_token. On success the token
	 * is saved before the response is returned, so code that reads the preference right after this
	 * call sees the new value.
	 */
	public static DordaNorResponse<DordaNorAccessToken> login(String email, String password, Context context) throws InvalidLoginException {
		InputStream is = null;
		
		try {
			
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("email", email));
			nvps.add(new BasicNameValuePair("pass", password));
			ApiCall call = new ApiCall("access_token", nvps, ApiCallType.POST, false, context);
			is = API.call(call);
		} catch (InvalidApiRequestException e) {
			// Request failures are only printed here. If the call throws, is stays null and null is
			// returned below.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (NotLoggedInException e) {
			e.printStackTrace();
		}
		
		// A null stream gives a silent null, while a stream that parses to a failure reaches the
		// throw below. Callers must therefore handle both a null result and InvalidLoginException.
		if (is == null)
			return null;
		DordaNorResponse<DordaNorAccessToken> gsr = DordaNorJsonParser.parseAccessToken(is);
		if (gsr.isSuccess()) {
			PreferencesManager.setPreferenceString("user_access_token", gsr.getResult().getAccessToken(), context);
		} else {
			// The exception carries the server message and the whole parsed response, so callers
			// can show why the login was refused.
			throw new InvalidLoginException("Invalid Grand St. Login!", gsr.getMessage(), gsr);
		}
		return gsr;
	}
	
	/**
	 * Sends the same "email" and "pass" pairs as login, but to the signup endpoint. A success
	 * saves the returned token the same way, and a refusal throws with "Bad Signup" as the first
	 * argument.
	 */
	public static DordaNorResponse<DordaNorAccessToken> signup(String email, String password, Context context) throws InvalidLoginException {
		InputStream is = null;
		
		try {
			
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("email", email));
			nvps.add(new BasicNameValuePair("pass", password));
			ApiCall call = new ApiCall("signup", nvps, ApiCallType.POST, false, context);
			is = API.call(call);
		} catch (InvalidApiRequestException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (NotLoggedInException e) {
			e.printStackTrace();
		}
		
		if (is == null)
			return null;
		DordaNorResponse<DordaNorAccessToken> gsr = DordaNorJsonParser.parseAccessToken(is);
		if (gsr.isSuccess()) {
			PreferencesManager.setPreferenceString("user_access_token", gsr.getResult().getAccessToken(), context);
		} else {
			throw new InvalidLoginException("Bad Signup", gsr.getMessage(), gsr);
		}
		return gsr;
	}
	

	/**
	 * Sends no email or password, only the Google token as auth_token. Token storage, the null
	 * return and the exception follow the same path as login.
	 */
	public static DordaNorResponse<DordaNorAccessToken> loginSignupWithGooglePlus(String authToken, Context context) throws InvalidLoginException {
		InputStream is = null;
		
		try {
			
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("auth_token", authToken));
			ApiCall call = new ApiCall("googleplus/signup/2", nvps, ApiCallType.POST, false, context);
			is = API.call(call);
		} catch (InvalidApiRequestException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (NotLoggedInException e) {
			e.printStackTrace();
		}
		if (is == null)
			return null;
		DordaNorResponse<DordaNorAccessToken> gsr = DordaNorJsonParser.parseAccessToken(is);
		if (gsr.isSuccess()) {
			PreferencesManager.setPreferenceString("user_access_token", gsr.getResult().getAccessToken(), context);
		} else {
			throw new InvalidLoginException("Invalid Grand St. Login!", gsr.getMessage(), gsr);
		}
		return gsr;
	}

	/**
	 * Copies the Facebook profile into request pairs. Id, name, first and last name, link and user
	 * name are always added, whatever the getters return. City, gender, locale, timezone, verified
	 * and email are added only when their value is not null.
	 */
	public static DordaNorResponse<DordaNorAccessToken> loginSignupWithFacebook(GraphUser fbUser, Context context) throws InvalidLoginException {
		InputStream is = null;
		
		try {
			
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			
			nvps.add(new BasicNameValuePair("facebook_id", fbUser.getId()));
			nvps.add(new BasicNameValuePair("name", fbUser.getName()));
			nvps.add(new BasicNameValuePair("first_name", fbUser.getFirstName()));
			nvps.add(new BasicNameValuePair("last_name", fbUser.getLastName()));
			nvps.add(new BasicNameValuePair("link", fbUser.getLink()));
			nvps.add(new BasicNameValuePair("user_name", fbUser.getUsername()));
			// The location object is checked first because getCity() is called on it.
			if (fbUser.getLocation() != null)
				nvps.add(new BasicNameValuePair("city", fbUser.getLocation().getCity()));
			// These four values come from getProperty and are sent in their toString() form; for
			// example, a Boolean verified value of true is sent as "true".
			if (fbUser.getProperty("gender") != null)
				nvps.add(new BasicNameValuePair("gender", fbUser.getProperty("gender").toString()));
			if (fbUser.getProperty("locale") != null)
				nvps.add(new BasicNameValuePair("locale", fbUser.getProperty("locale").toString()));
			if (fbUser.getProperty("timezone") != null)
				nvps.add(new BasicNameValuePair("timezone", fbUser.getProperty("timezone").toString()));
			if (fbUser.getProperty("verified") != null)
				nvps.add(new BasicNameValuePair("verified", fbUser.getProperty("verified").toString()));
			// Email is read through the asMap() view, and a null value leaves the pair out.
			if (fbUser.asMap().get("email") != null)
				nvps.add(new BasicNameValuePair("email", fbUser.asMap().get("email").toString()));
			
			ApiCall call = new ApiCall("facebook/signup", nvps, ApiCallType.POST, false, context);
			is = API.call(call);
		} catch (InvalidApiRequestException e) {
			// Failures are logged only when Constants.THROW_CAUGHT_EXCEPTIONS is set, and null is
			// returned below.
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e(TAG, "Facebook Error", e);
		} catch (IOException e) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e(TAG, "Facebook Error", e);
		} catch (URISyntaxException e) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e(TAG, "Facebook Error", e);
		} catch (NotLoggedInException e) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e(TAG, "Facebook Error", e);
		}
		
		// The catches above write to Log instead of printing stack traces, but the outcome matches
		// the other methods: no stream means null.
		if (is == null)
			return null;
		DordaNorResponse<DordaNorAccessToken> gsr = DordaNorJsonParser.parseAccessToken(is);
		if (gsr.isSuccess()) {
			PreferencesManager.setPreferenceString("user_access_token", gsr.getResult().getAccessToken(), context);
		} else {
			throw new InvalidLoginException("Invalid Grand St. Login!", gsr.getMessage(), gsr);
		}
		return gsr;
	}
}
