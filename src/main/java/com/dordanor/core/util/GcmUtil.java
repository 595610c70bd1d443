package com.dordanor.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dordanor.Constants;
import com.dordanor.beans.DordaNorResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Keeps the device's push registration in shared preferences and in step with the account API. A
 * stored id is reused only while it matches the current app version code and its one-week expiry
 * has not passed.
 */
public final class GcmUtil {

	/**
	 * GCM message extra
	 */
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * GCM Registration property value
	 */
    public static final String PROPERTY_REG_ID = "version_gcm_registration_id";
    
	/**
	 * App version stored with the GCM registration
	 */
    private static final String PROPERTY_APP_VERSION = "version_app_version";
    
	/**
	 * GCM expiration time property value
	 */
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

	/**
	 * GCM push enabled
	 */
	private static final String IS_PUSH_ENABLED = "is_push_enabled";
    
	/**
	 * Registration expiration in 1 week
	 */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    
    /**
     * Logging
     */
    private static final String TAG = GcmUtil.class.getName();
    
	/**
	 * Registers the application with the API, reusing the stored registration id when still valid.
	 * @param ctx Android Context
	 */
	public static DordaNorResponse updateApiWithOldGcm(final Context ctx) throws IOException{
		
		DordaNorResponse response = null;
		
	    // Without Play Services nothing is registered, and null is returned.
	    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS){

		    String gcmString  = null;
		    
			gcmString  = GcmUtil.getRegistrationId(ctx);
			
			// An empty id means none is stored, the app version changed, or the one-week window
			// passed. A fresh id is then requested from GCM, which blocks on network I/O.
			if (gcmString  == null || TextUtils.isEmpty(gcmString)){
			
				final GoogleCloudMessaging gcmSvc = GoogleCloudMessaging.getInstance(ctx);
			    
				gcmString  = GcmUtil.getGcmRegistrationId(gcmSvc, ctx);
				
			}

	        // The id is stored locally only if the API accepts it.
	        response = GcmUtil.registerGcm(gcmString, false, ctx);
			
	    }

		return response;
		
	}

	/**
	 * Unregisters any previous registration id and registers a new one with the API.
	 * @param ctx Android Context
	 */
	public static DordaNorResponse updateApiWithNewGcm(final Context ctx) throws IOException{
		
		DordaNorResponse response = null;
		
	    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS){

			String oldRegistrationId = GcmUtil.getRegistrationId(ctx);
			
			if (oldRegistrationId == null || TextUtils.isEmpty(oldRegistrationId)){
				
				// Falls back to a second preference key so that an id stored there is still
				// unregistered.
				oldRegistrationId = PreferencesManager.getPreferenceString("gcm_registration_id", ctx);
					
			}
			
			if (oldRegistrationId != null && !TextUtils.isEmpty(oldRegistrationId)){

				// This must run before the new id is requested. unRegisterGcm calls
				// GoogleCloudMessaging.unregister(), which drops this app's registration on the
				// device, so an id obtained first would be lost.
				GcmUtil.unRegisterGcm(oldRegistrationId, ctx);
				
			}
			
			final GoogleCloudMessaging gcmSvc = GoogleCloudMessaging.getInstance(ctx);
		    
		    final String gcmString = GcmUtil.getGcmRegistrationId(gcmSvc, ctx);
	
	        response = GcmUtil.registerGcm(gcmString, false, ctx);
			
	    }

		return response;
		
	}
	
	/**
	 * Registers this device with the dordanor Api
	 * @param gcmRegistrationId GCM key for this device
	 * @param expired Set to true if this key has expired
	 * @param ctx Android Context
	 */
	public static DordaNorResponse registerGcm(final String gcmRegistrationId, final Boolean expired, final Context ctx){
    	
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS){
        
	    	try{
	    		
		        final List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("registration_id", gcmRegistrationId));
				params.add(new BasicNameValuePair("app_version", "" + GcmUtil.getAppVersion(ctx)));
				// The API receives the inverse of the opt-in flag.
				params.add(new BasicNameValuePair("unregistered", "" + (!GcmUtil.isPushEnabled(ctx))));
				// A null expired throws here. Like any failure in this block, it is caught and
				// logged, and nothing is stored.
				params.add(new BasicNameValuePair("expired", expired.toString()));

				final ApiCall apiCall = new ApiCall("account/gcm/register", params, ApiCallType.POST, false, ctx);
				final InputStream gcmIs = API.call(apiCall);
	
				final DordaNorResponse gsr = DordaNorJsonParser.parseStandard(gcmIs);
				
				if (gsr != null && gsr.isSuccess()){
					
					// Storing the id also restamps the app version and restarts the one-week
					// expiry.
					GcmUtil.setRegistrationId(ctx, gcmRegistrationId);
					
				}
				
				return gsr;
	    	
	    	}catch (Exception ex){

	    		if (Constants.THROW_CAUGHT_EXCEPTIONS){
	    			Log.e("DORDANOR ERROR", ex.getMessage(), ex);
	    		}
	    		
	    	}
	    	
        }
		
		return null;
    	
    } 

	/**
	 * Unregisters this device and calls Google's {@link GoogleCloudMessaging#unregister()} method.
	 */
	public static DordaNorResponse unRegisterGcm(final String gcmRegistrationId, final Context ctx){

		DordaNorResponse gsr = null;
		
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS){

	    	try{

		    	final GoogleCloudMessaging gcmSvc = GoogleCloudMessaging.getInstance(ctx);
	    		// GCM is unregistered before the API call, so the device stops receiving messages
	    		// even if the API request then fails.
	    		gcmSvc.unregister();
	    		gcmSvc.close();

		        final List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("registration_id", gcmRegistrationId));

				final ApiCall apiCall = new ApiCall("account/gcm/unregister", params, ApiCallType.POST, false, ctx);
				final InputStream gcmIs = API.call(apiCall);
	
				gsr = DordaNorJsonParser.parseStandard(gcmIs);
				
				if (gsr != null){
					
					gsr.isSuccess();
					
				}
	    		
	    	}catch (Exception ex){

	    		if (Constants.THROW_CAUGHT_EXCEPTIONS){
	    			Log.e("DORDANOR ERROR", ex.getMessage(), ex);
	    		}
	    		
	    		// Any failure, including one in unregister, yields null.
	    		gsr = null;
	    		
	    	}
	    	
        }
		
		return gsr;
    	
    }
	
	/**
	 * @param _gcmSvc GCM Service
	 * @param ctx Android Context
	 * @return registration id
	 * @throws IOException
	 */
	public static String getGcmRegistrationId(final GoogleCloudMessaging _gcmSvc, final Context ctx) throws IOException{

		String gcmString = null;
		
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS){

        	final GoogleCloudMessaging gcmSvc = (_gcmSvc == null ? GoogleCloudMessaging.getInstance(ctx) : _gcmSvc);
        	
        	// A blocking network call. An IOException propagates to the caller, and close() is
        	// then skipped.
        	gcmString = gcmSvc.register("YOUR_GCM_SENDER_ID");
    		
        	gcmSvc.close();
        	
        }
        
        return gcmString;
        
	}
    
    /**
     * @param context
     * @return whether the registration is still valid
     */
    public static boolean isRegistrationValid(final Context context) {
        
    	final SharedPreferences prefs = PreferencesManager.getPrefs(context);

    	String regId = prefs.getString(GcmUtil.PROPERTY_REG_ID, "");
        
        // Check if registered
        if (regId.isEmpty()){
    	
        	return false;
    	
        }

        // Check if the registration is for old version.
        final int registeredVersion = prefs.getInt(GcmUtil.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        
        final int currentVersion = GcmUtil.getAppVersion(context);

        // A missing version reads as Integer.MIN_VALUE. That never equals a real version code or
        // the 0 fallback, so it counts as a mismatch.
        if (registeredVersion != currentVersion || GcmUtil.isRegistrationExpired(context)){
            
        	return false;
        	
        }
        
        return true;
        
    }

    /**
     * @param context Android Context
     * @return current GCM regId
     */
    public static String getRegistrationId(final Context context) {
        
        final SharedPreferences prefs = PreferencesManager.getPrefs(context);
        
        String regId = prefs.getString(GcmUtil.PROPERTY_REG_ID, "");
        
        // check if app was updated; if so, we must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        if (regId.length() == 0){
        
            regId = "";
            
        }else{
        	
	        // Same version and expiry rule as isRegistrationValid; a failed check returns "" so
	        // the caller requests a new id.
	        final int registeredVersion = prefs.getInt(GcmUtil.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	        
	        final int currentVersion = GcmUtil.getAppVersion(context);
	        
	        if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
	            
	            return "";
	            
	        }
	        
        }
        
        return regId;
        
    }
    
    /**
     * @return Application's current version code from the {@code PackageManager}, or 0 if it cannot be read.
     */
    private static int getAppVersion(final Context context) {
        
    	try {
            
        	final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            
            return packageInfo.versionCode;
        
    	}catch (final PackageManager.NameNotFoundException e) {
    		
    		// A 0 result makes any stored registration look stale on the next check.
    		Log.e(TAG, "weird", e);
            return 0;
    	
        }
        
    }
    
    /**
     * @param context Android Context
     * @return true if the registration has expired.
     */
    private static boolean isRegistrationExpired(final Context context) {

        final SharedPreferences prefs = PreferencesManager.getPrefs(context);
        
        // checks if the information is not stale
        final long expirationTime = prefs.getLong(GcmUtil.PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        // A missing expiry reads as -1, so a registration without a stored time counts as expired.
        return System.currentTimeMillis() > expirationTime;
        
    }

    /**
     * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
     *
     * @param context Android Context
     * @param regId registration ID
     */
    public static void setRegistrationId(final Context context, final String regId) {
        
    	final SharedPreferences prefs = PreferencesManager.getPrefs(context);
    	
        final int appVersion = GcmUtil.getAppVersion(context);
        
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GcmUtil.PROPERTY_REG_ID, regId);
        editor.putInt(GcmUtil.PROPERTY_APP_VERSION, appVersion);
        // 1000 * 3600 * 24 * 7 = 604,800,000 ms. This is computed in int arithmetic and stays
        // below Integer.MAX_VALUE (about 2.1e9).
        long expirationTime = System.currentTimeMillis() + GcmUtil.REGISTRATION_EXPIRY_TIME_MS;

        editor.putLong(GcmUtil.PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // commit() writes synchronously, so the next read sees the new values once it returns.
        editor.commit();
        
    }
    
    /**
     * @return true unless the user has opted out of push notifications
     */
    public static boolean isPushEnabled(final Context ctx){

        final SharedPreferences prefs = PreferencesManager.getPrefs(ctx);
    	
        // Defaults to enabled when the user has never chosen.
        return (prefs.getBoolean(GcmUtil.IS_PUSH_ENABLED, true));

    }
    
    /**
     * Marks push notifications active or inactive
     * @param enabled
     * @param ctx
     */
    public static void setPushEnabled(final Boolean enabled, final Context ctx){

    	final SharedPreferences prefs = PreferencesManager.getPrefs(ctx);
        final SharedPreferences.Editor e = prefs.edit();
        // A null enabled throws on unboxing.
        e.putBoolean(GcmUtil.IS_PUSH_ENABLED, enabled);
        e.commit();
    	
    }
    
}
