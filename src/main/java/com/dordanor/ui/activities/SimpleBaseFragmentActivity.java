/*
 * Base activity that records analytics for each subclass. onCreate saves a load_page event whose
 * page_name comes from the subclass's getBaseEventName. onStart and onStop open and close the
 * Flurry and Google Analytics sessions, and onResume activates Facebook app events. Subclasses
 * only have to supply the page name.
 */
package com.dordanor.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.dordanor.Constants;
import com.dordanor.core.util.Event;

import org.json.JSONObject;

public abstract class SimpleBaseFragmentActivity extends FragmentActivity {
	private final String TAG = SimpleBaseFragmentActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs inside the subclass's super.onCreate call, before the subclass sets up any
		// views or fields, so getBaseEventName must not depend on them.
		saveInitialLoadEvent();
	}
	
	/**
	 * Save that this page was loaded
	 */
	protected void saveInitialLoadEvent() {
		JSONObject job = getLoadData();
		Event.save(getLoadEvent(), job);
	}
	/**
	 * @return the event that will be loaded 
	 */
	private String getLoadEvent() {
		return "load_page";
	}
	/**
	 * @return The basic event data 
	 */
	private JSONObject getLoadData() {
		JSONObject job = new JSONObject();
		try {
			// If put throws, the error is logged only when THROW_CAUGHT_EXCEPTIONS is set, and the
			// event is still saved with the empty object.
			job.put("page_name", getBaseEventName());
		}catch(Exception ex) {
			if(Constants.THROW_CAUGHT_EXCEPTIONS) Log.e(TAG, "getLoadData", ex);
		}
		return job;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession and activityStop in onStop, so each visible period of the
		// activity is one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * The base event name for the page
	 * @return the page name used for events
	 */
	protected abstract String getBaseEventName();
}
