/*
 * Plays a two-stage logo intro and finishes with RESULT_OK once the intro has ended and a
 * broadcast says the initial load is complete. onCreate sizes the crown image from the screen
 * width. It flips and fades the crown in, then slides it left and fades the text image in. The end
 * of that text fade sets mAnimationCompleted, and the receiver registered at the end of onCreate
 * sets mFirstLoadCompleted. Both paths call doNextActivity, which finishes only when both flags
 * are true, so the two events may arrive in either order. The receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package com.dordanor.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dordanor.R;
import com.dordanor.core.UIUtil;
import com.dordanor.core.ui.Flip3DAnimation;
import com.dordanor.core.util.BaseUtil;
import com.dordanor.core.util.PreferencesManager;

import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * Activity to run the crown logo animation on first load.
 *
 *
 */
public class FirstLoadAnimationActivity extends SimpleBaseFragmentActivity {
	/**
	 * Both flags start false, so doNextActivity finishes only once the animation has ended and the
	 * load broadcast has come, in either order.
	 */
	private final String TAG = FirstLoadAnimationActivity.class.getName();
	/**
	 * The crown image
	 */
	protected CacheableImageView mWhiteCrownLogo;
	/**
	 * The logo text image
	 */
	protected CacheableImageView mWhiteCrownText;
	
	/**
	 * Size to make the crown version, based on screen dimensions
	 */
	protected float crownSize = 0;
	/**
	 * Size to make the text versions
	 */
	protected float textSize = 0;
	
	/**
	 * Distance to translate the images for the animation
	 */
	protected float translationOfX = 0;
	
	/**
	 * Have we completed the "perspective" animation?
	 */
	protected boolean mAnimationCompleted = false;
	/**
	 * Have we finished loading everything?
	 */
	protected boolean mFirstLoadCompleted = false;
	
	/**
	 * Reference to the background color rel
	 */
	protected RelativeLayout mBackgroundColorRel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_load_animation);
		
		mBackgroundColorRel = (RelativeLayout) findViewById(R.id.background_color_rel);
		
		Point pageSize = UIUtil.getScreenSize(this);
		DisplayMetrics densityInfo = getResources().getDisplayMetrics();
		
		// Screen width minus 80dp (converted to pixels by the density), divided by four, capped at
		// 250px. For example, a 1080px-wide screen at density 3 gives (1080 - 240) / 4 = 210,
		// which is below the cap. A 1440px screen at density 2 gives 320, which is clamped to 250.
		crownSize = (pageSize.x - (80 * densityInfo.density)) / 4;
		if(crownSize > 250) {
			crownSize = 250;
		}
		
		Log.v("com.dordanor", "" + crownSize);
		
		/************************** Image sizes ***********************************************/
		textSize = (int)Math.floor(crownSize * (2.75f));
		// The text image is 2.75 times the crown, floored, and the crown slides left by half of
		// that. With crownSize 210, textSize is 577 and translationOfX is 288.5.
		translationOfX = textSize / 2;
		// The integer size is used both for the crown's layout params and for the flip animation's
		// constructor arguments.
		final int crownSizeInt = (int)Math.floor(crownSize);

		mWhiteCrownLogo = (CacheableImageView)findViewById(R.id.logo_white_crown);
		mWhiteCrownText = (CacheableImageView)findViewById(R.id.logo_white_text);
		
		// The layout params are changed in place during onCreate, before the view is first laid
		// out, so the crown is measured at this size.
		mWhiteCrownLogo.getLayoutParams().height = crownSizeInt;
		mWhiteCrownLogo.getLayoutParams().width = crownSizeInt;
		
		
		/*********************************** Crown Part One Animation ********************************************/
		long duration = 1200;
		// The flip and the fade share the 1200 ms duration and the same accelerate curve, so they
		// run in step inside the set.
		Animation mFlipAnimation = new Flip3DAnimation(0, 180, crownSizeInt / 2.0f, crownSizeInt / 2.0f, 2);
		mFlipAnimation.setDuration(duration);
		mFlipAnimation.setInterpolator(new AccelerateInterpolator(1.1f));
		
		// The fade starts just above zero rather than at 0.
		Animation alphaAnimation = new AlphaAnimation(.01f, 1f);
		alphaAnimation.setDuration(duration);
		alphaAnimation.setInterpolator(new AccelerateInterpolator(1.1f));
		
		AnimationSet mFlipAlphaAnim = new AnimationSet(this, null);
		// Fill-before applies the starting values of both animations before the set begins, so the
		// crown does not show at full opacity first.
		mFlipAlphaAnim.setFillBefore(true);
		mFlipAlphaAnim.addAnimation(mFlipAnimation);
		mFlipAlphaAnim.addAnimation(alphaAnimation);
		
		
		// Only onAnimationEnd does work; it chains the second stage once the flip and fade are
		// done.
		mFlipAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Animate the text change now
				AnimatorSet set = new AnimatorSet();
				// Slides the crown left by translationOfX over one second. The end of this slide
				// triggers the text stage.
				ObjectAnimator imageSlideOutAni = ObjectAnimator.ofFloat(mWhiteCrownLogo, "translationX", 0, -translationOfX);
				imageSlideOutAni.setDuration(1000);
				set.playTogether(imageSlideOutAni);
				set.setInterpolator(new AccelerateInterpolator(1.5f));
				set.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						// The text image appears only after the slide and is offset right by half
						// the crown size (105px when crownSize is 210). Its size is then set to
						// the square textSize.
						mWhiteCrownText.setVisibility(View.VISIBLE);
						mWhiteCrownText.setTranslationX(crownSize / 2);
						
						mWhiteCrownText.getLayoutParams().height = (int)Math.floor(textSize);
						mWhiteCrownText.getLayoutParams().width = (int)Math.floor(textSize);
						
						 ObjectAnimator textFadeIn = ObjectAnimator.ofFloat(mWhiteCrownText, "alpha", 0, 1);
						 textFadeIn.addListener(new AnimatorListenerAdapter() {
							 
							 @Override
							 public void onAnimationEnd(Animator animation) {
								 // The flag is set before doNextActivity, so that call can finish
								 // the activity if the load broadcast has already arrived. The
								 // background pulse is started afterwards either way.
								 mAnimationCompleted = true;
								 doNextActivity();
								 doBackgroundColorAnimationLoop();
							 }
						 });
						 textFadeIn.setInterpolator(new AccelerateInterpolator(1.5f));
						 textFadeIn.setDuration(1000).start();
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
				set.start();
			}
		});
		
		
		mWhiteCrownLogo.startAnimation(mFlipAlphaAnim);

		// Listens for the service's initial-load-complete action. The registration is paired with
		// unregisterReceiver in onDestroy.
		registerReceiver(mCompletedLoadingReceiver, new IntentFilter("com.dordanor.services.DordaNorService.INITIAL_LOAD_COMPLETE"));
		
	}
	

	@Override
	protected String getBaseEventName() {		
		// The page name reported in the base class's load_page event.
		return "first_load_animation";
	}
	/**
	 * Build the background alpha pulse loop
	 */
	private void doBackgroundColorAnimationLoop() {
		// Builds a set that dims the background to half alpha and back, taking 500 ms each way.
		// Each time the set ends, the listener calls this method again, which builds a fresh set
		// for the next pulse.
		AnimatorSet animSet = new AnimatorSet();
		ObjectAnimator alphaOut = ObjectAnimator.ofFloat(mBackgroundColorRel, "alpha", 1, .5f).setDuration(500);
		ObjectAnimator alphaIn = ObjectAnimator.ofFloat(mBackgroundColorRel, "alpha", .5f, 1).setDuration(500);
		animSet.playSequentially(alphaOut, alphaIn);
		animSet.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				doBackgroundColorAnimationLoop();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mCompletedLoadingReceiver);
	}
	
	/**
	 * Marks the load as complete and tries to finish; nothing happens until the animation flag is
	 * also true.
	 */
	public BroadcastReceiver mCompletedLoadingReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			mFirstLoadCompleted = true;
			doNextActivity();
		}
	};
	
	/**
	 * A one-shot 2-second timer. On finish, if the network is up, it either proceeds (when both
	 * flags are set) or shows an error toast. With no network it restarts itself, which checks
	 * again every 2 seconds.
	 */
	CountDownTimer mCountDownForInternet = new CountDownTimer(2000, 2000) {
		
		@Override
		public void onTick(long millisUntilFinished) {			
		}

		@Override
		public void onFinish() {
			if(BaseUtil.isNetworkAvailable(FirstLoadAnimationActivity.this)) {
				if(mAnimationCompleted && mFirstLoadCompleted) {
					doNextActivity();
				}else {
					Toast.makeText(FirstLoadAnimationActivity.this, FirstLoadAnimationActivity.this.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
				}
			}else {
				mCountDownForInternet.start();
			}
		}
	};
	/**
	 * Do the next activity if we're ready for it
	 */
	private void doNextActivity() {
		// The connectivity toast is only a warning; the readiness check below runs regardless.
		if(!BaseUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, this.getString(R.string.make_sure_your_are_connected), Toast.LENGTH_LONG).show();
		}
		// Saves completed_initial_animation before finishing. HolidaySalesActivity reads that flag
		// so it does not launch this intro again.
		if(mAnimationCompleted && mFirstLoadCompleted) {
			// Mark the initial animation as completed
			PreferencesManager.setPreferenceBoolean("completed_initial_animation", true, this);			

			// RESULT_OK is what HolidaySalesActivity.onActivityResult waits for before it restarts
			// itself.
			setResult(RESULT_OK);
			finish();
		}
	}
}
