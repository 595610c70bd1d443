/*
 * A TabHost and a ViewPager are kept in step. The pager's adapter instantiates the fragment class
 * named at each position, each tab is tagged with the same class name, and a listener on each side
 * moves the other to the same index. Only the intent's show_login extra on a fresh start can open
 * the login page; a restored screen ignores it.
 */
package com.dordanor.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dordanor.R;

/**
 * Sign up and log in, as two tabs over a pager: sign up first, log in when the extra
 * "show_login" is true. The fragments log the user in and finish this screen themselves.
 */
public class SignupLoginActivity extends BaseLoginSignupActivity {
	private final String TAG = SignupLoginActivity.class.getName();

	/**
	 * Page order; the tab titles follow it.
	 */
	private static final String[] FRAGMENTS = {"com.dordanor.ui.fragments.SignupFragment",
			"com.dordanor.ui.fragments.LoginFragment"};
	/**
	 * Same order as FRAGMENTS: index i of both arrays is one tab and one page, and LOGIN_TAB is
	 * the login's index.
	 */
	private static final int[] TITLES = {R.string.sign_up, R.string.login};
	private static final int LOGIN_TAB = 1;

	protected TabHost mTabHost;
	protected ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_signup_login);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Builds the class by name through its no-argument constructor;
				// FragmentPagerAdapter calls this only when the manager holds no fragment for the
				// position.
				return Fragment.instantiate(SignupLoginActivity.this, FRAGMENTS[position]);
			}

			@Override
			public int getCount() {
				return FRAGMENTS.length;
			}
		});

		ActionBar ab = getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setLogo(getResources().getDrawable(R.drawable.icon_logo_default_action_bar));
		}

		// The tabs only pick the page; their content views stay empty
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		for (int i = 0; i < TITLES.length; i++) {
			View tabView = getLayoutInflater().inflate(R.layout.component_signup_tab_item, null);
			((TextView) tabView.findViewById(R.id.tab_text)).setText(TITLES[i]);
			mTabHost.addTab(mTabHost.newTabSpec(FRAGMENTS[i]).setIndicator(tabView).setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String tag) {
					return new View(SignupLoginActivity.this);
				}
			}));
		}
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Setting the page fires onPageSelected, which sets the same tab again. TabHost
				// ignores a tab that is already current, so the exchange stops there.
				mViewPager.setCurrentItem(mTabHost.getCurrentTab());
			}
		});
		// A swipe between the pages moves the tab along
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mTabHost.setCurrentTab(position);
			}
		});

		// Runs after both listeners are set, so switching the tab also moves the pager to the
		// login page.
		if (savedInstance == null && getIntent().getBooleanExtra("show_login", false)) {
			mTabHost.setCurrentTab(LOGIN_TAB);
		}
	}

	/**
	 * Up closes the screen, as back does.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getBaseEventName() {
		return "signup_login";
	}
}
