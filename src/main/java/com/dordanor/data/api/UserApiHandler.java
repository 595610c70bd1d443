/*
 * Reads and updates the current user through the API and mirrors the returned profile into
 * SharedPreferences, so getUserFromPrefs can rebuild a User without a request. getUser and
 * updateUser both parse with parseUser, and they call saveUserToPrefs only when a user object came
 * back. saveUserToPrefs also passes the GCM flag to GcmUtil. Every network method returns null if
 * anything throws.
 */
package com.dordanor.data.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.User;
import com.dordanor.core.util.API;
import com.dordanor.core.util.ApiCall;
import com.dordanor.core.util.ApiCallType;
import com.dordanor.core.util.GcmUtil;
import com.dordanor.core.util.DordaNorJsonParser;
import com.dordanor.core.util.PreferencesManager;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserApiHandler {
	
	public static DordaNorResponse<User> getUser(Context ctx) {
		DordaNorResponse<User> result = null;
		
		try {
			ApiCall call = new ApiCall("user", ctx);
			
			InputStream is = API.call(call);
			result = DordaNorJsonParser.parseUser(is);
			
			if (result != null && result.getResult() != null) {
				saveUserToPrefs(result.getResult(), ctx);
			}
			
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
		}
		
		return result;
	}
	
	/**
	 * Builds a partial update. The name is sent trimmed, and only when non-empty. The password
	 * pair is sent only when the new password is non-null and the current password is non-empty.
	 * gcm is always sent, even when null. The ApiCall here passes true where the login calls pass
	 * false.
	 */
	public static DordaNorResponse<User> updateUser(String newName, String newPassword, String password, String gcmRegister, Context ctx) {
		DordaNorResponse<User> result = null;
		
		try {
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			if (newName != null && !TextUtils.isEmpty(newName)) {
				nvps.add(new BasicNameValuePair("name", newName.trim()));
			}
			
			// newPassword is only checked for null, so an empty new password is still sent when
			// the current one is present.
			if (newPassword != null && password != null && !TextUtils.isEmpty(password)) {
				nvps.add(new BasicNameValuePair("new_password", newPassword));
				nvps.add(new BasicNameValuePair("old_password", password));
			}
			
			nvps.add(new BasicNameValuePair("gcm", gcmRegister));
			
			ApiCall call = new ApiCall("user", nvps, ApiCallType.POST, true, ctx);
			
			InputStream is = API.call(call);
			result = DordaNorJsonParser.parseUser(is);
			
			if (result != null && result.getResult() != null) {
				saveUserToPrefs(result.getResult(), ctx);
			}
			
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
		}
		
		return result;
	}
	
	/**
	 * The email is lower-cased and trimmed before sending, so " Foo " becomes "foo". A null email
	 * throws inside the try and yields null.
	 */
	public static DordaNorResponse sendForgotPasswordEmail(String email, Context ctx) {
		DordaNorResponse result = null;
		
		try {
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("email", email.toLowerCase().trim()));
			
			ApiCall call = new ApiCall("forgot_password", nvps, ApiCallType.POST, false, ctx);
			
			InputStream is = API.call(call);
			result = DordaNorJsonParser.parseStandard(is);
			
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
		}
		
		return result;
	}
	
	/**
	 * Fields go to the editor and commit() runs last. If a getter throws, for example
	 * getPrimaryEmail() returning null, the catch is reached before commit().
	 * GcmUtil.setPushEnabled runs before commit() is reached.
	 */
	public static void saveUserToPrefs(User u, Context ctx) {
		
		try {
			SharedPreferences.Editor e = PreferencesManager.getEditor(ctx);
			e.putLong("user_id", u.getId());
			e.putString("user_name", u.getName());
			e.putString("user_hash", u.getShareHash());
			e.putString("user_gender", u.getGender());
			e.putString("user_primary_email", u.getPrimaryEmail().getEmail());
			e.putBoolean("is_gcm_registered", u.getGcmEnabled());
			
			// register gcm flag
			GcmUtil.setPushEnabled(u.getGcmEnabled(), ctx);
			
			e.commit();
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e("DORDANOR ERROR", ex.getMessage(), ex);
		}
	}
	
	/**
	 * Rebuilds a User from the saved keys, using defaults for any key that is absent: id -1, empty
	 * name, hash and email, gender "unspecified", and GCM off. So an id of -1 means no user has
	 * been saved.
	 */
	public static User getUserFromPrefs(Context ctx) {
		final SharedPreferences sp = PreferencesManager.getPrefs(ctx);
		User user = new User();
		
		user.setId(sp.getLong("user_id", -1));
		user.setName(sp.getString("user_name", ""));
		user.setShareHash(sp.getString("user_hash", ""));
		user.setGender(sp.getString("user_gender", "unspecified"));
		user.setGcmEnabled(sp.getBoolean("is_gcm_registered", false));
		user.setPrimaryEmail(sp.getString("user_primary_email", ""));
		
		return user;
	}
}
