/*
 * Runs the main sale browsing screen. In layouts with a pager it shows a vertically paging
 * DirectionalViewPager of current sales beside a column of circle indicators; in other layouts it
 * shows a single portrait product fragment. onCreate chooses between a first-run animation
 * activity and a later signup walkthrough, records the load time, sets up the floating action bar
 * and cart helpers, then builds the pager. Page fragments report back through setScrollContainer,
 * setLocalSaleId and setCurrentProductDetails, which fill index-keyed collections that setPage and
 * the share-text callback read for the page in view. DordaNorService is started directly on first
 * load and is also scheduled to repeat through AlarmManager.
 */
package com.dordanor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.DirectionalViewPager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordanor.beans.SimpleProductDetails;
import com.dordanor.core.ui.views.FlippingImageViewLoadingDialog;
import com.dordanor.core.util.Event;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.data.SyncSales;
import com.dordanor.services.DordaNorService;
import com.dordanor.ui.activities.BaseFragmentActivity;
import com.dordanor.ui.activities.FirstLoadAnimationActivity;
import com.dordanor.ui.activities.WalkthroughActivity;
import com.dordanor.ui.activities.helpers.FloatingActionBarHelper;
import com.dordanor.ui.activities.interfaces.GetShareTextInterface;
import com.dordanor.ui.activities.interfaces.NumberOfSalesListener;
import com.dordanor.ui.activities.interfaces.PullToRefreshProvider;
import com.dordanor.ui.activities.interfaces.SaleInformationListener;
import com.dordanor.ui.activities.interfaces.SetLocalSaleIdInterface;
import com.dordanor.ui.activities.interfaces.SetScrollContainerViewInterface;
import com.dordanor.ui.fragments.ActiveProductPortraitFragment;
import com.dordanor.ui.fragments.adapters.CurrentSaleListFragmentAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableImageView;

public class MainActivity extends BaseFragmentActivity implements SetScrollContainerViewInterface, SetLocalSaleIdInterface, SaleInformationListener, PullToRefreshProvider {

    private final String TAG = this.getClass().getName();

    /**
     * Sale ids indexed by pager position; a slot stays null until the page at that index reports
     * its id through setLocalSaleId.
     */
    protected ArrayList<Long> localSaleIds;

    /**
     * Root views of the pager pages indexed by position, read by onPageScrolled to resize the two
     * pages on either side of the scroll point.
     */
    protected ArrayList<View> scrollParents;
    protected CurrentSaleListFragmentAdapter mFragmentAdapter;


    protected DirectionalViewPager mPager;

    /**
     * Screen size in pixels, filled by setupCommon before the pager is attached, and used by
     * onPageScrolled as the full size of a page.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Product details keyed by page index, written by setCurrentProductDetails and read by setPage
     * and the share-text callback for the page in view.
     */
    protected HashMap<Integer, SimpleProductDetails> prices;
    protected CacheableImageView page1Indicator;
    protected CacheableImageView page2Indicator;
    protected CacheableImageView page3Indicator;
    protected CacheableImageView page4Indicator;
    protected CacheableImageView page5Indicator;
    protected LinearLayout mSaleCircleIndicatorHolder;

    /**
     * Bundle key under which onSaveInstanceState stores currentPage, so onCreate can restore the
     * pager position.
     */
    protected String CURRENT_PAGE_KEY = "current_page";

    /**
     * Index of the page in view; it is restored from saved state before setupSaleScroll passes it
     * to setCurrentItem, and setupLocalSaleId reads it.
     */
    protected int currentPage = 0;

    /**
     * Request codes for startActivityForResult; onActivityResult relaunches this activity when
     * either returns, the first-load one only with RESULT_OK.
     */
    private final int FIRST_LOAD_FOR_RESULT =  1;
    private final int DO_SIGNUP_YALL =  2;

    /**
     * Set by onCreate when no access token is stored; launchSignupActivity reads it and clears it
     * once the walkthrough starts.
     */
    private boolean launchSignupDialog = false;

    /**
     * True when onCreate detected a first launch and started the service itself; noSaleData checks
     * it before starting the service again.
     */
    private boolean firstLoad = false;

    protected FlippingImageViewLoadingDialog mInitialLoadingDialog;

    private PullToRefreshAttacher mPullToRefreshAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        newLoadingDialog();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        long lastLoad = PreferencesManager.getPreferenceLong("last_app_load", this);
        boolean completedFirstAnim = PreferencesManager.getPreferenceBoolean("completed_initial_animation", false, this);
        // A first launch has no stored load time (-1) and has not finished the intro animation.
        // The service starts fetching while FirstLoadAnimationActivity runs, and that activity's
        // RESULT_OK makes onActivityResult restart this one.
        if (lastLoad == -1 &&  !completedFirstAnim) {
            firstLoad = true;
            startDordaNorService();
            Intent i = new Intent(this, FirstLoadAnimationActivity.class);
            startActivityForResult(i, FIRST_LOAD_FOR_RESULT);

        } else {
            String accessToken = PreferencesManager.getPreferenceString("user_access_token", this);
            // A missing or empty token flags the signup walkthrough, which setupSaleScroll
            // launches at its end through launchSignupActivity.
            if (accessToken == null || TextUtils.isEmpty(accessToken)) {
                launchSignupDialog = true;
            }
        }

        Event.save("load_app");
        // Stored after the check above, so the next launch no longer reads -1, even when this one
        // was a first load.
        PreferencesManager.setPreferenceLong("last_app_load", (new Date().getTime()), this);

        setContentView(R.layout.activity_main);


        // The -1 default keeps currentPage at 0 when there is no saved state or the key was never
        // saved.
        if(savedInstanceState != null  && savedInstanceState.getInt(CURRENT_PAGE_KEY, -1) > -1) {
            currentPage = savedInstanceState.getInt(CURRENT_PAGE_KEY);
        }


        // The share callback returns the share text, a product URL built from the permalink and
        // the short name for currentPage. It returns null when there is no indicator holder
        // (layouts without R.id.sale_pages) or when that page's details have not arrived yet.
        mFloatingActionBarHelper.setup((RelativeLayout) findViewById(R.id.action_bar_container), new GetShareTextInterface() {
            @Override
            public String[] getShareText() {
                try {
                    if (MainActivity.this.mSaleCircleIndicatorHolder != null && prices.containsKey(currentPage)) {
                        SimpleProductDetails spd = prices.get(currentPage);
                        return new String[] {spd.getShareText(),
                                String.format("https://store.example/p/%s", spd.getPermalink()),
                                spd.getShortName()};
                    }
                } catch (Exception ex) {
                    if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                        Log.e(TAG, "shareText issue", ex);
                    }
                }
                return null;
            }
        });
        mFloatingActionBarHelper.setIsMainActivity();

        mShoppingCartHelper.setup((RelativeLayout) findViewById(R.id.add_to_cart_modal), (TextView)findViewById(R.id.cart_count_pill));
        // This dialog is dismissed at the end of setupSaleScroll, whichever layout path runs.
        mInitialLoadingDialog = new FlippingImageViewLoadingDialog(this, R.layout.dialog_initial_loading, "");

        // The order matters: setupPageInitial allocates scrollParents, localSaleIds and prices and
        // reads the screen size, and the pager callbacks registered in setupSaleScroll depend on
        // all of these.
        setupPageInitial();
        setupSaleScroll();

        // For a launch from a link, the URI's scheme, host and path are rebuilt into a URL and
        // only logged; a malformed URL is ignored.
        if (getIntent() != null && getIntent().getData() != null) {
            Uri data = getIntent().getData();
            try {
                URL endpoint = new URL(data.getScheme(), data.getHost(), data.getPath());
                Log.d(TAG, endpoint.toString());
            } catch (MalformedURLException e) {
            }
        }
        startDordaNorServicePendingAlarm();
        PullToRefreshAttacher.Options opts = new PullToRefreshAttacher.Options();
        opts.headerLayout = R.layout.component_loading_header;

        // Exposed through get() so that page fragments can attach pull-to-refresh to their views.
        mPullToRefreshAttacher = PullToRefreshAttacher.get(this, opts);

    }

    private void startDordaNorService() {
        Intent intent = new Intent(this, DordaNorService.class);
        startService(intent);
    }


    /**
     * Schedules DordaNorService to start again and again from now on an inexact interval.
     * Constants.PRODUCTION picks the production or the test interval, and RTC_WAKEUP lets the
     * alarm wake the device.
     */
    private void startDordaNorServicePendingAlarm() {
        Calendar cal = Calendar.getInstance();
        Intent intent = new Intent(this, DordaNorService.class);
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);

        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // AlarmManager cancels an earlier alarm with a matching PendingIntent, so each onCreate
        // replaces the schedule rather than adding to it.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                Constants.PRODUCTION ? Constants.PRODUCTION_SERVICE_WAKE_INTERVAL :  Constants.TEST_SERVICE_WAKE_INTERVAL, pintent);
    }



    @Override
    protected String getBaseEventName() {
        return "feature";
    }

    /**
     * Landscape setup must run first because it allocates the collections that later callbacks
     * write into; setupCommon must run before any page scroll uses width and height.
     */
    protected void setupPageInitial() {
        setupLandscapePagerMode();
        setupCommon();
        setupPortraitMode();
    }



    /**
     * Called when no sale data is available; outside a first load it starts the service to fetch
     * data and shows a short toast.
     */
    @Override
    public void noSaleData() {
        if (!firstLoad) {
            startDordaNorService();
            Toast.makeText(this, getString(R.string.no_products_sorry), Toast.LENGTH_SHORT).show();
            firstLoad = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFloatingActionBarHelper.setCartTextVisibility();
        // Reselects the feature section in the action bar spinner each time the screen returns to
        // the front.
        mFloatingActionBarHelper.setFeatureSelectSpinner(FloatingActionBarHelper.FEATURE_SECTION, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Both branches restart this activity the same way. The launching intent is reused with
        // CLEAR_TOP and NO_ANIMATION and with transitions turned off, so onCreate runs again with
        // the preferences now stored. A first-load result other than RESULT_OK does nothing.
        if (requestCode == FIRST_LOAD_FOR_RESULT && resultCode == RESULT_OK) {

            Intent doItAgain = getIntent();
            overridePendingTransition(0, 0);
            doItAgain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(doItAgain);
        } else if(requestCode == DO_SIGNUP_YALL) {
            Intent doItAgain = getIntent();
            overridePendingTransition(0, 0);
            doItAgain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(doItAgain);
        }



    }


    @Override
    public PullToRefreshAttacher get() {
        return mPullToRefreshAttacher;
    }

    /**
     * Opens the walkthrough for signup only when onCreate found no token and "has_seen_first_use"
     * is unset. Clearing the flag stops this instance from launching it twice.
     */
    private void launchSignupActivity() {
        if (launchSignupDialog && !PreferencesManager.getPreferenceBoolean("has_seen_first_use", false, this)) {
            Intent i = new Intent(this, WalkthroughActivity.class);
            i.putExtra("signup_for_result", true);
            startActivityForResult(i, DO_SIGNUP_YALL);
            launchSignupDialog = false;
        }

    }

    /**
     * Syncs the first five sales off the main thread, with "medium" images, into the app's bitmap
     * cache, and shows the loading dialog while it runs. On success it sets
     * "initial_first_five_sync"; an exception is logged only when THROW_CAUGHT_EXCEPTIONS is set,
     * and the result is always null.
     */
    class SyncSalesTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            mLoadingDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            try {

                Date now = new Date();
                DordaNorApp gsp = (DordaNorApp) getApplicationContext();
                BitmapLruCache bCache = gsp.getBitmapCache();

                String apiImageSize = "medium";

                boolean success = SyncSales.syncFirst5(apiImageSize, bCache, getApplicationContext());
                if (success) {
                    PreferencesManager.setPreferenceBoolean("initial_first_five_sync", true, getApplicationContext());

                }
            } catch (Exception ex) {
                if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(TAG, "sync sales", ex);
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(String s) {
            mLoadingDialog.hide();


        }
    }













    /**
     * Reads the display size in pixels into width and height.
     */
    private void setupCommon() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
    }

    /**
     * Starts the index-keyed collections empty for each new activity instance. The indicator
     * holder exists only in layouts with R.id.sale_pages, and the share callback checks for its
     * null value in the others.
     */
    private void setupLandscapePagerMode() {
        scrollParents = new ArrayList<View>();
        localSaleIds = new ArrayList<Long>();
        prices = new HashMap<Integer, SimpleProductDetails>();
        if (findViewById(R.id.sale_pages) != null) {
            mSaleCircleIndicatorHolder = (LinearLayout) findViewById(R.id.sale_pages);
            mSaleCircleIndicatorHolder.bringToFront();
        }
    }

    /**
     * The portrait layout hides the add-to-cart option.
     */
    private void setupPortraitMode() {
        if (findViewById(R.id.fr_active_product_portrait) != null) {
            mFloatingActionBarHelper.hideAddToCart();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_PAGE_KEY, currentPage);


    }

    /**
     * Runs from the adapter's sale-count callback and replaces the indicators with one circle per
     * sale: the first is white and the rest are translucent. Each circle is tagged with its index
     * so that mSkipToPageOnClick can jump to that page, and setPage repaints the circles when a
     * page is selected.
     */
    private void buildSaleIndicators(int numPages) {

        LayoutInflater linf = getLayoutInflater();
        mSaleCircleIndicatorHolder.removeAllViews();
        for (int i = 0; i < numPages; i++) {
            ImageView v = (ImageView)linf.inflate(R.layout.include_main_circle_image, null);
            mSaleCircleIndicatorHolder.addView(v);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The dimension resource comes back as text; strip its unit suffix to get the number
            String stringDimensions = getResources().getString(R.dimen.one_and_half_standard_padding);
            int spacing = Integer.parseInt(stringDimensions.substring(0, stringDimensions.length()-5));
            lp.setMargins(0, 0, 0, spacing);
            v.setLayoutParams(lp);
            if (i == 0) {
                v.setImageResource(R.drawable.white_circle);
            } else {
                v.setImageResource(R.drawable.black_transparent_circle);
            }
            v.setTag(i);
            v.setOnClickListener(mSkipToPageOnClick);

        }
        // Brought to the front so the indicators draw over the pager.
        mSaleCircleIndicatorHolder.bringToFront();
    }

    View.OnClickListener mSkipToPageOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the page index set in buildSaleIndicators; false jumps there without a
            // smooth scroll.
            mPager.setCurrentItem((Integer)v.getTag(), false);
        }
    };

    /**
     * Logs a page-turn event with the index, and a logging failure does not stop the rest. It then
     * stores currentPage, highlights the matching indicator and, if that page's details are known,
     * shows the wait list option (sold out) or add to cart with the price. Without details the
     * action bar stays as it is until setCurrentProductDetails supplies them.
     */
    private void setPage(int page) {
        try {
            try {
                JSONObject data = getLoadData();
                data.put("index", page);
                Event.save("main_landscape_page_turn", data);
            } catch (Exception ex) {
                if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(TAG, "event logging", ex);
                }
            }
            currentPage = page;

            for (int i = 0; i < mSaleCircleIndicatorHolder.getChildCount(); i++) {
                ImageView iv = (ImageView)mSaleCircleIndicatorHolder.getChildAt(i);
                if (page == i) {


                    iv.setImageResource(R.drawable.white_circle);
                } else {
                    iv.setImageResource(R.drawable.black_transparent_circle);
                }
            }



            if (prices.containsKey(page)) {
                SimpleProductDetails sp = prices.get(page);
                if (sp != null) {
                    if (sp.getSoldOut()) {
                        mFloatingActionBarHelper.showWaitListOption(sp.getInWaitlist());
                    } else {
                        mFloatingActionBarHelper.showAddToCartOption();
                        mFloatingActionBarHelper.setPrice(sp.getPrice(), sp.getStickerPrice());
                    }
                }
            }

        } catch (Exception ex) {
            if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                Log.e(TAG, "uhoh", ex);
            }
        }

    }

    private void setupSaleScroll() {
        if (findViewById(R.id.pager) != null) {
            mPager = (DirectionalViewPager)findViewById(R.id.pager);
            mFragmentAdapter = new CurrentSaleListFragmentAdapter(getSupportFragmentManager(), this, new NumberOfSalesListener() {
                @Override
                public void updateNumberOfSales(Integer number) {
                    buildSaleIndicators(number);
                }
            });
            mPager.setAdapter(mFragmentAdapter);
            mPager.setOrientation(LinearLayout.VERTICAL);
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                    // Shrink the two pages being scrolled between, scaled by the scroll offset, once
                    // both have registered
                    if (MainActivity.this.scrollParents.size() >= position + 2 && MainActivity.this.scrollParents.get(position) != null
                            && MainActivity.this.scrollParents.get(position + 1) != null) {
                        View first = MainActivity.this.scrollParents.get(position);
                        View second = MainActivity.this.scrollParents.get(position + 1);
                        View imgFirst = first.findViewById(R.id.image_bg);
                        View imgSecond = second.findViewById(R.id.image_bg);
                        // The value is 0.5 + |0.5 - offset|, so 1.0 at offset 0 or 1 and 0.5
                        // halfway, clamped to at least 0.96. With offset 0.2 it is 0.8, clamped to
                        // 0.96; for a 1000-pixel height the result is floor(1000 × 0.948) = 948,
                        // minus 30 = 918, and a 1080-pixel width gives 1036. At offset 0 the page
                        // keeps full size, without the 30-pixel cut.
                        double percentageOfPixels = 0.5 + Math.abs(((1 - offset) - 0.5));
                        if (percentageOfPixels < 0.96) {
                            percentageOfPixels = 0.96;
                        }
                        int newHeight = (int) Math.floor(height * (1 - ((1 - percentageOfPixels) * 1.3)));
                        if (percentageOfPixels < 1.0) {
                            newHeight -= 30;
                        }
                        int newWidth = (int) Math.floor(width * percentageOfPixels);
                        // Both pages and their background images get the same new size.
                        first.setLayoutParams(new RelativeLayout.LayoutParams(newWidth, newHeight));
                        second.setLayoutParams(new RelativeLayout.LayoutParams(newWidth, newHeight));
                        imgFirst.setLayoutParams(new RelativeLayout.LayoutParams(newWidth, newHeight));
                        imgSecond.setLayoutParams(new RelativeLayout.LayoutParams(newWidth, newHeight));
                    }

                }

                @Override
                public void onPageSelected(int position) {

                    MainActivity.this.setPage(position);

                }



                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
            mPager.setCurrentItem(currentPage);

        } else if (findViewById(R.id.fr_active_product_portrait) != null) {
            // Portrait layout: the product fragment is expected in the layout, and starting its
            // cursor loads its data.
            ActiveProductPortraitFragment appf = (ActiveProductPortraitFragment)getSupportFragmentManager().findFragmentById(R.id.fr_active_product_portrait);
            appf.startListCursor();

        }

        // The initial dialog closes after either layout path, and only then may the signup
        // walkthrough start.
        mInitialLoadingDialog.dismiss();
        launchSignupActivity();
    }

    /**
     * Each page fragment calls this to register its root view at its pager index, for use by
     * onPageScrolled.
     */
    @Override
    public void setScrollContainer(View v, int index) {
        try {


            // set replaces an existing slot. A page past the end (a restored later page registers
            // first) leaves empty slots before it for the lower pages.
            if (scrollParents != null) {
                if (scrollParents.size() > index) {
                    scrollParents.set(index, v);
                } else {
                    while (scrollParents.size() < index) {
                        scrollParents.add(null);
                    }
                    scrollParents.add(index, v);
                }
            }

        } catch (Exception ex) {
            if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                Log.e(TAG, "setScrollContainer problems", ex);
            }
        }

    }

    /**
     * Records a page's sale id at its index, filling the list the same way as setScrollContainer.
     * For example, index 2 on an empty list gives [null, null, id]. It then re-runs
     * setupLocalSaleId so that the current page's id is applied as soon as it arrives.
     */
    @Override
    public void setLocalSaleId(Long id, int index) {
        try {


            if (localSaleIds != null) {
                if (localSaleIds.size() > index) {
                    localSaleIds.set(index, id);

                } else {
                    while (localSaleIds.size() < index) {
                        localSaleIds.add(null);
                    }
                    localSaleIds.add(index, id);
                }
                setupLocalSaleId();
            }

        } catch (Exception ex) {
            if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                Log.e(TAG, "setLocalSaleId problems", ex);
            }
        }

    }



    @Override
    protected void setupLocalSaleId() {
        try {

            if (localSaleIds != null && localSaleIds.size() > 0) {
                // Throws when currentPage is past the list, and gives null for an empty slot, until
                // its page registers; a later setLocalSaleId call retries.
                setCurrentLocalSaleId(localSaleIds.get(currentPage));
            }

        } catch (Exception ex) {
            if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                Log.e(TAG, "setupLocalSaleId problems", ex);
            }
        }
    }

    @Override
    public void setCurrentProductDetails(Double price, Double stickerPrice, String shareText, String shortName, String permalink, int index, boolean soldOut, boolean inWaitlist) {

        try {
            if (prices != null) {
                // When an entry for index exists, it is only replaced and the action bar is left as
                // it is.
                if (prices.containsKey(index)) {
                    SimpleProductDetails sp = new SimpleProductDetails(stickerPrice, price, shareText, shortName, permalink, soldOut, inWaitlist);
                    prices.put(index, sp);
                } else {

                    if (index == 0 && mFloatingActionBarHelper != null) {
                        if (soldOut) {
                            mFloatingActionBarHelper.showWaitListOption(inWaitlist);
                        } else {
                            mFloatingActionBarHelper.showAddToCartOption();
                            mFloatingActionBarHelper.setPrice(price, stickerPrice);

                        }
                    } else if (index == currentPage && mFloatingActionBarHelper != null) {
                        if (soldOut) {
                            mFloatingActionBarHelper.showWaitListOption(inWaitlist);
                        } else {
                            mFloatingActionBarHelper.showAddToCartOption();
                            mFloatingActionBarHelper.setPrice(price, stickerPrice);

                        }
                    }
                    prices.put(index, new SimpleProductDetails(stickerPrice, price, shareText, shortName, permalink, soldOut, inWaitlist));
                }
            }


        } catch (Exception ex) {
            if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                Log.e(TAG, "Set Price Error!", ex);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
