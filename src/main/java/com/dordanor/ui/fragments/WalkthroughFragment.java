/*
 * Shows a three-page swipeable introduction with a row of indicator images, buttons that open
 * SignupLoginActivity for sign-up or login, and a skip link. onCreateView picks one of two layouts
 * depending on whether Google Play services is available, then wires the pager to the inner
 * WalkthroughPagerAdapter and keeps the indicator images in step with the selected page. Sign-up
 * and login are launched with the same request code. onActivityResult then goes to the home screen
 * only when preferences report a logged-in user.
 */
package com.dordanor.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dordanor.R;
import com.dordanor.core.util.BaseUtil;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.ui.activities.SignupLoginActivity;

import java.util.ArrayList;

public class WalkthroughFragment extends BaseLoginSignupFragment {
	/* *************************************************************************
	 * 
	 * DECLARE CLASS PROPERTIES
	 * 
	 **************************************************************************/
	private final String TAG = WalkthroughFragment.class.getName();
	/**
	 * Request code for both the sign-up and login launches; onActivityResult matches on it, so
	 * both paths share the same handling afterwards.
	 */
	private final int INTENT_SIGNUP_DIALOG = 184;
	protected WalkthroughPagerAdapter mWalkthroughPagerAdapter;
	protected ViewPager mWalkthroughPager;
	protected LinearLayout mPagerStatusHolder, mBottomBar;
	/**
	 * Indicator images in page order: pager position N highlights element N, so this list needs as
	 * many entries as the adapter has sections (three).
	 */
	protected ArrayList<ImageView> pagerStatusViews;
	protected Button mShowRegularSignup,mShowRegularLogin;
	/**
	 * Only one of mShowRegularSignupImg and mShowRegularSignup gets set, depending on which widget
	 * type the inflated layout uses for show_regular_signup_button.
	 */
	protected ImageButton mShowRegularSignupImg;
	protected TextView mSkip;

	/* *************************************************************************
	 * 
	 * LIFECYCLE OVERRIDES
	 * 
	 **************************************************************************/

	public WalkthroughFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		// Devices without a working Play services install get an alternate layout; the login
		// button lookup below is null-checked, so either layout may omit that button.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
			rootView = inflater.inflate(R.layout.fragment_walkthrough, null);
		} else { // Google Play services unavailable
			rootView = inflater.inflate(R.layout.fragment_walkthrough_no_google, null);
		}
		
		// Casting a plain Button to ImageButton throws ClassCastException, which drops to the
		// Button field; the click listener below is attached to whichever field is non-null.
		try {
			mShowRegularSignupImg = (ImageButton) rootView.findViewById(R.id.show_regular_signup_button);
		} catch(Exception ex) {
			mShowRegularSignup = (Button) rootView.findViewById(R.id.show_regular_signup_button);
		}
		
		mPagerStatusHolder = (LinearLayout) rootView
				.findViewById(R.id.pager_status_holder);
		mBottomBar = (LinearLayout) rootView.findViewById(R.id.bottom_bar);
		mSkip = (TextView) rootView.findViewById(R.id.skip_walkthrough);
		// in case overlap occurs
		mPagerStatusHolder.bringToFront();
		mSkip.bringToFront();

		mWalkthroughPager = (ViewPager) rootView
				.findViewById(R.id.walkthrough_pager);
		mWalkthroughPagerAdapter = new WalkthroughPagerAdapter();
		mWalkthroughPager.setAdapter(mWalkthroughPagerAdapter);

		pagerStatusViews = new ArrayList<ImageView>();
		pagerStatusViews.add((ImageView) rootView
				.findViewById(R.id.pager_status_1));
		pagerStatusViews.add((ImageView) rootView
				.findViewById(R.id.pager_status_2));
		pagerStatusViews.add((ImageView) rootView
				.findViewById(R.id.pager_status_3));

		// When the login button exists, it opens the same activity as sign-up with show_login also
		// set, under the same request code.
		if(rootView.findViewById(R.id.show_regular_login_button) != null) {
			mShowRegularLogin = (Button) rootView.findViewById(R.id.show_regular_login_button);
			mShowRegularLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), SignupLoginActivity.class);
					i.putExtra("signup_for_result", true);
					i.putExtra("show_login", true);
					WalkthroughFragment.this.startActivityForResult(i, INTENT_SIGNUP_DIALOG);
				}
			});
		}
		
		mWalkthroughPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// nothing here
			}

			@Override
			public void onPageSelected(int arg0) {
				WalkthroughSection ws = mWalkthroughPagerAdapter
						.getSection(arg0);
				// All indicators are reset before the selected one is marked active; e.g.
				// selecting page 2 leaves images 0 and 1 inactive and image 2 active.
				for (ImageView iv : pagerStatusViews) {
					iv.setImageResource(R.drawable.bg_view_pager_rectangle);
				}
				pagerStatusViews.get(arg0).setImageResource(
						R.drawable.bg_view_pager_rectangle_active);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// nothing here
			}
		});

		// signup seperately
		(mShowRegularSignupImg != null ? mShowRegularSignupImg : mShowRegularSignup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), SignupLoginActivity.class);
				i.putExtra("signup_for_result", true);
				WalkthroughFragment.this.startActivityForResult(i,
						INTENT_SIGNUP_DIALOG);
			}
		});
		
		setupButtons(rootView);

		mSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Offline, skipping only shows a toast and stays here; online, it finishes the
				// host activity.
				if(!BaseUtil.isNetworkAvailable(getActivity()))
					Toast.makeText(getActivity(), getString(R.string.make_sure_your_are_connected), Toast.LENGTH_LONG).show();
				else getActivity().finish();
				
			}
		});

		return rootView;
	}

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code and data are ignored for this request; only the stored login state
		// decides whether to go home.
		if (requestCode == INTENT_SIGNUP_DIALOG) {
			if (PreferencesManager.isLoggedIn(getActivity())) {
				startHomeActivity();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The first-use flag is written only while a network is available, so an offline visit
		// leaves it unset.
		if(BaseUtil.isNetworkAvailable(getActivity())) PreferencesManager.setPreferenceBoolean("has_seen_first_use", true, getActivity());
	}
		
	/* *************************************************************************
	 * 
	 * INNER CLASSES
	 * 
	 **************************************************************************/
	class WalkthroughPagerAdapter extends PagerAdapter {
		/**
		 * Filled in the constructor, which calls getString and so must run while the fragment is
		 * attached, as it does from onCreateView. Only each section's layout resource is read when
		 * pages are inflated; title and text are stored but unused here.
		 */
		private ArrayList<WalkthroughSection> sections;

		public WalkthroughPagerAdapter() {
			sections = new ArrayList<WalkthroughSection>();
			sections.add(new WalkthroughSection(
					getString(R.string.walkthrough_1_title),
					getString(R.string.walkthrough_1_text),
					R.layout.component_walkthrough_pager_item_1));
			sections.add(new WalkthroughSection(
					getString(R.string.walkthrough_2_title),
					getString(R.string.walkthrough_2_text),
					R.layout.component_walkthrough_pager_item_2));
			sections.add(new WalkthroughSection(
					getString(R.string.walkthrough_3_title),
					getString(R.string.walkthrough_3_text),
					R.layout.component_walkthrough_pager_item_3));
		}

		public WalkthroughSection getSection(int indx) {
			return sections.get(indx);
		}

		@Override
		public int getCount() {
			return sections.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so an identity
			// comparison is enough.
			return (view == (View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			WalkthroughSection ws = sections.get(position);
			// Each page is inflated from its section's layout and added to the pager, and that
			// same view is returned so destroyItem can remove it directly.
			View contentItem = LayoutInflater.from(getActivity()).inflate(
					ws.getLayoutResource(), null);
			((ViewPager) container).addView(contentItem, 0);
			if (contentItem.findViewById(R.id.walkthrough_top_image) != null) {
				ImageView iv = (ImageView) contentItem
						.findViewById(R.id.walkthrough_top_image);
			}
			return contentItem;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position,
				Object view) {
			((ViewPager) collection).removeView((View) view);
		}
	}

	/**
	 * Value holder for one page: a title, body text and the layout resource id inflated for it.
	 */
	class WalkthroughSection {
		private String title;
		private String text;
		private Integer layoutResource;

		WalkthroughSection(String title, String text, Integer layoutResource) {
			this.title = title;
			this.text = text;
			this.layoutResource = layoutResource;
		}

		String getTitle() {
			return title;
		}

		void setTitle(String title) {
			this.title = title;
		}

		String getText() {
			return text;
		}

		void setText(String text) {
			this.text = text;
		}

		Integer getLayoutResource() {
			return layoutResource;
		}

		void setLayoutResource(Integer layoutResource) {
			this.layoutResource = layoutResource;
		}
	}
}
