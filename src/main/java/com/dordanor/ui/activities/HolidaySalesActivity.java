/*
 * Holiday sales home screen. On the first run it starts DordaNorService and launches
 * FirstLoadAnimationActivity for a result, and restarts itself when that intro returns RESULT_OK.
 * On later runs it flags the signup prompt if no access token is stored. Every onCreate schedules
 * a repeating alarm for the service. The screen retains the fragment's scroll state the same way
 * HolidayBoxActivity does, and supplies its pull-to-refresh attacher to the fragments through
 * get().
 */
package com.dordanor.ui.activities;

import android.animation.Animator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.services.DordaNorService;
import com.dordanor.ui.activities.helpers.FloatingActionBarHelper;
import com.dordanor.ui.activities.interfaces.GetRetainCustomNonConfigurationInstanceInterface;
import com.dordanor.ui.activities.interfaces.PullToRefreshProvider;
import com.dordanor.ui.fragments.HolidaySalesFragment;

import java.util.Calendar;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class HolidaySalesActivity extends BaseFragmentActivity implements GetRetainCustomNonConfigurationInstanceInterface, PullToRefreshProvider{
	private final String TAG = getClass().getName();
	
	/**
	 * Set only on the non-first-load path when no access token is stored. It is read once by
	 * launchSignup at the end of onCreate.
	 */
	private boolean launchSignupDialog = false;
	
	protected Object retainedInstance;
	/**
	 * The Holiday fragment to base this class on
	 */
	protected HolidaySalesFragment mHolidaySalesFragment;
	
	/**
	 * Pull to refresh attacher for this activity
	 */
	private PullToRefreshAttacher mPullToRefreshAttacher;
	
	private RelativeLayout mHappyHolidays;

	private Button mHideHappyHoliday;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_holiday_sales);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		mHolidaySalesFragment = (HolidaySalesFragment)getSupportFragmentManager().findFragmentById(R.id.fr_holiday_sales);
		
		mHappyHolidays = (RelativeLayout)findViewById(R.id.holiday_banner);
		mHideHappyHoliday = (Button)findViewById(R.id.hide_holiday_promo_btn);
		
		mFloatingActionBarHelper.setup((RelativeLayout)findViewById(R.id.action_bar_container), null);
		mShoppingCartHelper.setup((RelativeLayout)findViewById(R.id.add_to_cart_modal), (TextView)findViewById(R.id.cart_count_pill));
		mFloatingActionBarHelper.hideAddToCart();
		mFloatingActionBarHelper.setIsMainActivity();
		retainedInstance = this.getLastCustomNonConfigurationInstance();
		
		/****************************** Pull To Refresh Setup ***************************************/
		PullToRefreshAttacher.Options opts = new PullToRefreshAttacher.Options();
		opts.headerLayout = R.layout.component_loading_header;
		// One attacher per activity, using the custom loading header. get() returns it to the
		// fragments that need pull-to-refresh.
		mPullToRefreshAttacher = PullToRefreshAttacher.get(this, opts);

		
		// Setup the initial loading animation
		long lastLoad = PreferencesManager.getPreferenceLong("last_app_load", this);
		// The intro runs only when last_app_load reads -1 and the intro has never completed. Once
		// FirstLoadAnimationActivity saves its flag, this branch is skipped.
		if(lastLoad == -1 && !PreferencesManager.getPreferenceBoolean("completed_initial_animation", false, this)) {
			// The service is started before the intro so that its initial-load-complete broadcast
			// can reach the intro's receiver.
			startDordaNorService();
			
			Intent i = new Intent(this, FirstLoadAnimationActivity.class);
			startActivityForResult(i, FIRST_LOAD_FOR_RESULT);
		}else {
			String accessToken = PreferencesManager.getPreferenceString("user_access_token", this);
			// Flag the signup dialog to launch if there is no user
			if(accessToken == null || TextUtils.isEmpty(accessToken)) {
				launchSignupDialog = true;
			}
		}
		// Runs on every create, on both branches. Because the PendingIntent matches the same
		// service intent, AlarmManager replaces the earlier alarm instead of adding another.
		startDordaNorServicePendingAlarm();
		// On the first-load branch launchSignupDialog stays false, so no signup prompt appears
		// over the intro.
		launchSignup();
		
	}
	
	/**
	 * Start the DordaNorService service
	 */
	
	private void startDordaNorService() {
		Intent i = new Intent(this, DordaNorService.class);
		startService(i);
	}
	/**
	 * Start a repeating alarm for the Service
	 */
	private void startDordaNorServicePendingAlarm() {		
		// The first trigger is the current time; later triggers follow the production or test
		// interval, and the alarm wakes the device.
		Calendar cal = Calendar.getInstance();
		
		Intent intent = new Intent(this, DordaNorService.class);
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
		
		// Schedule the alarm!
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		// Setup the alarm
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), Constants.PRODUCTION ? Constants.PRODUCTION_SERVICE_WAKE_INTERVAL : Constants.TEST_SERVICE_WAKE_INTERVAL, pintent);
	}
	/**
	 * Help Launch Signup
	 */
	private void launchSignup() {		
		// has_seen_first_use is saved right after the prompt, which limits the signup prompt to
		// one showing across launches.
		boolean hasSeenFirstUse = PreferencesManager.getPreferenceBoolean("has_seen_first_use", false, this);;
		if(launchSignupDialog && !hasSeenFirstUse) {
			mFloatingActionBarHelper.launchSignup();
			PreferencesManager.setPreferenceBoolean("has_seen_first_use", true, this);
		}
	}
	
	@Override
	protected String getBaseEventName() {		
		return "holiday_sales";
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFloatingActionBarHelper.setCartTextVisibility();
		mFloatingActionBarHelper.setFeatureSelectSpinner(FloatingActionBarHelper.FEATURE_SECTION, false);
		
		// The banner shows on every resume until the hide button stores hide_holiday_promo; the
		// click listener is reattached each time.
		if(!PreferencesManager.getPreferenceBoolean("hide_holiday_promo", false, this)) {
			mHappyHolidays.setVisibility(View.VISIBLE);
			mHappyHolidays.animate().alpha(1f).setDuration(1000).start();
			
			mHideHappyHoliday.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PreferencesManager.setPreferenceBoolean("hide_holiday_promo", true, HolidaySalesActivity.this);
					
					// Fades the banner, shrinks it vertically and moves it up by its own height
					// over 500 ms, then sets it to GONE once the animation ends.
					float translationHeight = 1 * mHappyHolidays.getHeight();
					mHappyHolidays.animate().alpha(0f).scaleY(0f).translationYBy(-translationHeight).setDuration(500).setListener(new Animator.AnimatorListener() {
						
						@Override
						public void onAnimationStart(Animator animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							mHappyHolidays.setVisibility(View.GONE);
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					}).start();
				}
			});
			
		}
	}


	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * The result for the first load
	 */
	private final int FIRST_LOAD_FOR_RESULT = 1;
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the intro returns OK, the activity restarts itself from its own intent without
		// animation. On the new onCreate, completed_initial_animation is true, so the intro is not
		// launched again.
		if(requestCode == FIRST_LOAD_FOR_RESULT && resultCode == RESULT_OK) {
			
			Intent i = getIntent();
			overridePendingTransition(0, 0);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			startActivity(i);
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Same fallback to 0 as in HolidayBoxActivity when there is no fragment.
		return mHolidaySalesFragment != null ? mHolidaySalesFragment.getScrollState() : 0;
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		if(mHolidaySalesFragment != null) {
			retainedInstance = mHolidaySalesFragment.getScrollState();
		}
	}
	
	@Override
	public Object getConfigurationInstance() {
		return retainedInstance;
	}

	@Override
	public PullToRefreshAttacher get() {
		// Returns the attacher created in onCreate; before onCreate has run this is null.
		return mPullToRefreshAttacher;
	}
}
