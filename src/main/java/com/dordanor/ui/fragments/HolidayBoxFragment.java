/*
 * Displays the sales flagged as holiday sales in a grid. The column count and item width are
 * worked out from the screen width, screen size class and orientation when the view is made.
 * onResume starts the primary loader, which queries the sale content URI for rows with
 * sale.is_holiday = 1, latest end time first; its first delivery builds the cursor adapter and
 * restores a saved scroll position from the hosting activity. Whenever a delivery holds fewer than
 * 8 sales, a background sync runs behind a loading dialog, and 250 ms after it ends a secondary
 * loader with the same query is rebuilt so its fresh cursor is swapped into the adapter. Each cell
 * shows the short headline, a queued thumbnail sized to the column width and, for logged-in users
 * only, a price; tapping a cell opens the sale's story screen.
 */
package com.dordanor.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.core.UIUtil;
import com.dordanor.core.ui.views.RoundedCornerImageView;
import com.dordanor.core.util.PreferencesManager;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;
import com.dordanor.data.SyncSales;
import com.dordanor.data.provider.model.DbSale;
import com.dordanor.ui.activities.ProductStoryPagerActivity;
import com.dordanor.ui.activities.beans.ScrollState;
import com.dordanor.ui.activities.interfaces.GetRetainCustomNonConfigurationInstanceInterface;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedList;

import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * Shows the holiday box sales in a grid.
 */
public class HolidayBoxFragment extends BaseFragment implements AbsListView.OnScrollListener {

    private final String TAG = HolidayBoxFragment.class.getName();
    /**
     * Two separate loader ids let the secondary loader be destroyed and rebuilt after a sync
     * without touching the primary loader, whose first delivery creates the adapter.
     */
    protected final int LOADER_GET_ALL_SALES = 1;
    protected final int LOADER_GET_ALL_SALES_2 = 2;

    /**
     * Smallest cell width, compared against the screen width from UIUtil.getScreenSize to decide
     * how many columns fit in onCreateView.
     */
    protected final int MINIMUM_GRID_ITEM_WIDTH = 350;
    /**
     * Width of one column, set in onCreateView and read by bindView to size each image; it stays 0
     * until the view has been created.
     */
    protected int gridViewWidth = 0;
    /**
     * Read once in onCreate; bindView shows the price and dividers only when it is true.
     */
    protected boolean loggedIn = true;

    /**
     * Row count of the latest cursor; after a primary loader delivery, a count under 8 starts a
     * holiday box sync.
     */
    protected int numberOfSales = 0;
    private int previousFirstVisibleItem=0;
    private long previousEventTime=0;
    private double speed=0;
    /**
     * Drawables waiting to be handed to mDrawableManager; onScrollStateChanged drains it front to
     * back when the grid comes to rest with loading paused.
     */
    private LinkedList<UIDrawableToLoad> drawablesToLoad = new LinkedList<>();

    protected GridView mGridViewAllProducts;
    protected AllProductsAdapter mAllProductsAdapter;
    /**
     * The hosting activity, cast in onCreate; its retained configuration instance, when present,
     * is read as a ScrollState to restore the grid position.
     */
    protected GetRetainCustomNonConfigurationInstanceInterface mMouthfulConfigInstance;
    private DrawableManager mDrawableManager;

    /**
     * Primary loader callbacks, started from onResume while no adapter exists; the first result
     * creates the adapter and later results replace its cursor.
     */
    LoaderManager.LoaderCallbacks<Cursor> saleCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // Column order matters because bindView reads by index: 0 is sale._id, 5
            // short_headline, 7 feature_thumb_photo, 12 start_time, 13 end_time and 14
            // top_level_price. Adding or moving a column here must be matched there.
            String[] projections = new String[] {
                    "sale._id",
                    "sale.server_id",
                    "sale.identifier",
                    "sale.long_headline",
                    "sale.long_blurb",
                    "sale.short_headline",
                    "sale.short_blurb",
                    "sale.feature_thumb_photo",
                    "sale.share_photo",
                    "sale.share_text",
                    "sale.producer_id",
                    "producer.name",
                    "sale.start_time",
                    "sale.end_time",
                    "sale.top_level_price"
            };

            // The selection is the fixed text sale.is_holiday = 1 with no placeholders, which is
            // why the selection arguments passed below are null.
            String query = String.format("%s = 1", "sale.is_holiday");

            return new CursorLoader( getActivity(),
                    DbSale.CONTENT_URI,
                    projections,
                    query,
                    null,
                    "sale.end_time DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Only the first delivery wires the adapter and scroll listener into the grid and
            // restores the scroll position; this relies on onCreateView having already set
            // mGridViewAllProducts.
            if (mAllProductsAdapter == null) {
                mAllProductsAdapter = new AllProductsAdapter(getActivity(), data, false);
                numberOfSales = data.getCount();
                mGridViewAllProducts.setAdapter(mAllProductsAdapter);
                mGridViewAllProducts.setOnScrollListener(HolidayBoxFragment.this);

                // The activity hands back a retained object, which is treated as a ScrollState
                // (see getScrollState); the cast throws if the activity retains anything else.
                Object potentialState = mMouthfulConfigInstance.getConfigurationInstance();

                if (potentialState != null ) {
                    ScrollState state = (ScrollState) potentialState;

                    // setSelection jumps to the saved row, then the zero-duration smooth scroll
                    // applies the saved offset of that row's top; for example, position 6 with
                    // offset -40 leaves row 6 partly scrolled off, 40 pixels above the grid's top.
                    mGridViewAllProducts.setSelection(state.getPosition());
                    mGridViewAllProducts.smoothScrollToPositionFromTop(state.getPosition(), state.getOffset(), 0);

                }
            }
            else {
                // Every reload replaces the cursor, whatever its count, as in the secondary loader:
                // the loader closes the cursor it replaces.
                numberOfSales = data.getCount();
                mAllProductsAdapter.swapCursor(data);
                mAllProductsAdapter.notifyDataSetChanged();
            }

            //sync the holiday box when fewer than 8 sales are stored
            if (numberOfSales < 8) {
                // Every delivery under the threshold starts a new sync task. Its completion
                // rebuilds the secondary loader rather than this one, so that result does not come
                // back through this check.
                new HolidayBoxSyncTask().execute();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    /**
     * Secondary loader callbacks with the same query, started only by mCountDownToRequery after a
     * sync; their results are swapped into the adapter but never start another sync.
     */
    LoaderManager.LoaderCallbacks<Cursor> secondarySaleCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            String[] projections = new String[] {
                    "sale._id",
                    "sale.server_id",
                    "sale.identifier",
                    "sale.long_headline",
                    "sale.long_blurb",
                    "sale.short_headline",
                    "sale.short_blurb",
                    "sale.feature_thumb_photo",
                    "sale.share_photo",
                    "sale.share_text",
                    "sale.producer_id",
                    "producer.name",
                    "sale.start_time",
                    "sale.end_time",
                    "sale.top_level_price"
            };

            String query = String.format("%s = 1", "sale.is_holiday");

            return new CursorLoader( getActivity(),
                    DbSale.CONTENT_URI,
                    projections,
                    query,
                    null,
                    "sale.end_time DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Results arriving before the primary loader has built the adapter are dropped.
            if (mAllProductsAdapter != null) {
                numberOfSales = data.getCount();
                mAllProductsAdapter.swapCursor(data);
                mAllProductsAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The loader closes its cursor next, so the adapter lets go of it first; the loader
            // made again in its place swaps its result in.
            mAllProductsAdapter.swapCursor(null);
        }
    };

    /**
     * One-shot 250 ms timer started after each sync; onTick has nothing to do, and onFinish fires
     * once when the time runs out.
     */
    CountDownTimer mCountDownToRequery = new CountDownTimer(250, 250) {

        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            // Destroying first is needed because initLoader with an existing id reuses that loader
            // and its old result; the new loader runs the query again so synced rows appear. Any
            // exception is caught and is logged only when Constants.THROW_CAUGHT_EXCEPTIONS is
            // set.
            try {
                getLoaderManager().destroyLoader(LOADER_GET_ALL_SALES_2);
                getLoaderManager().initLoader(LOADER_GET_ALL_SALES_2, null, secondarySaleCursorLoader);
                getLoaderManager().getLoader(LOADER_GET_ALL_SALES_2);
            } catch (Exception e) {
                if (Constants.THROW_CAUGHT_EXCEPTIONS){
                    Log.e(TAG, "countdown for requery sales", e);
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Login state is read once per fragment creation, so a change in login shows only after
        // the fragment is created again.
        loggedIn = PreferencesManager.isLoggedIn(getActivity());
        mDrawableManager = new DrawableManager(getActivity());
        // The hosting activity must implement GetRetainCustomNonConfigurationInstanceInterface or
        // this cast throws ClassCastException.
        mMouthfulConfigInstance = (GetRetainCustomNonConfigurationInstanceInterface) getActivity();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instance)
    {
        View v = inflater.inflate(R.layout.fragment_all_products, null);

        mGridViewAllProducts = ((GridView) v.findViewById(R.id.gridview_all_products));
        //get screen size
        Point screenSize = UIUtil.getScreenSize(getActivity());
        // getString on a dimension resource gives its text form. The last five characters (the
        // unit suffix) are cut off and the rest is parsed as an int, so a string such as 8.0dip
        // yields 8, which is then used unscaled in the pixel arithmetic below.
        String stringDimensions = getResources().getString(R.dimen.half_standard_padding);
        int horizontalSpacing = Integer.parseInt(stringDimensions.substring(0, stringDimensions.length() - 5));

        //find the maximum number of columns that can be used
        int gridViewColumns = (int) Math.floor(
                screenSize.x / (
                        horizontalSpacing + MINIMUM_GRID_ITEM_WIDTH + (horizontalSpacing/2)
                )
        );

        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int maxGridViewColumns = 3;

        // The screen size class caps the columns. Small screens get 1; normal screens get 1 in the
        // natural rotation and 2 when rotated 90 or 270 degrees; large screens get 3; any other
        // class, such as extra large, keeps the default of 3.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK){
            case Configuration.SCREENLAYOUT_SIZE_SMALL: maxGridViewColumns = 1; break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL: {
                if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270){
                    maxGridViewColumns = 2;
                } else {
                    maxGridViewColumns = 1;
                }
            } break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE: maxGridViewColumns = 3; break;
        }

        // Orientation caps the count at 3 in landscape and 2 otherwise; the size class cap is
        // applied after this, so the tighter of the two wins.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //landscape
            if (gridViewColumns > 3) {
                gridViewColumns = 3;
            }
        } else {
            //portrait
            if (gridViewColumns > 2) {
                gridViewColumns = 2;
            }
        }

        //check to make sure we don't exceed screen size if the device's screen size
        //will only allow for 1 column
        if (gridViewColumns > maxGridViewColumns) {
            gridViewColumns = maxGridViewColumns;
        }

        // A screen narrower than one minimum cell gives 0 columns; forcing 1 keeps the width
        // division below from dividing by zero.
        if (gridViewColumns == 0) {
            gridViewColumns = 1;
        }

        //dynamically size images for desired effect to let
        //the app dynamically expand images to take up space
        gridViewWidth = (screenSize.x - ((gridViewColumns + 1) * horizontalSpacing)) / gridViewColumns;

        mGridViewAllProducts.setColumnWidth(gridViewWidth);
        mGridViewAllProducts.setNumColumns(gridViewColumns);

        // A view made again while this fragment kept its adapter (e.g. back from the back
        // stack) gets the adapter and scroll listener at once, as onResume only redraws.
        if (mAllProductsAdapter != null) {
            mGridViewAllProducts.setAdapter(mAllProductsAdapter);
            mGridViewAllProducts.setOnScrollListener(this);
        }
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The loader is started only while no adapter exists; after that, a returning fragment
        // just redraws the existing cursor.
        if (mAllProductsAdapter == null) {
            getLoaderManager().initLoader(LOADER_GET_ALL_SALES, null, saleCursorLoader);
            getLoaderManager().getLoader(LOADER_GET_ALL_SALES);
        }
        else {
            mAllProductsAdapter.notifyDataSetChanged();
        }
        //dims the system bars
        mGridViewAllProducts.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * Runs the holiday box sync off the main thread while a loading dialog is shown; the dialog is
     * made by newLoadingDialog and reached through mLoadingDialog.
     */
    class HolidayBoxSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            newLoadingDialog();
            mLoadingDialog.setLoadingText(getString(R.string.loading_holiday_box));
            mLoadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any exception from the sync is turned into a false result.
            try{
                return SyncSales.syncHolidayBox("medium", getActivity());
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The success flag is not checked: the dialog is hidden and the requery timer started
            // whether or not the sync worked.
            mLoadingDialog.hide();
            mCountDownToRequery.start();
        }

    }



    /**
     * Binds cursor rows to grid cells; the rows come from whichever loader last swapped its cursor
     * in.
     */
    class AllProductsAdapter extends CursorAdapter {

        //this is to pause the loading of images while scrolling
        private boolean allowLoading = true;

        AllProductsAdapter (Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context)
                    .inflate(R.layout.component_all_products_grid_item, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~//
            //get references to the UI elements
            //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~//
            RelativeLayout contentHolder = (RelativeLayout) view.findViewById(R.id.content_holder);
            ImageView clickabeOverlay = (ImageView) contentHolder.findViewById(R.id.clickable_all_product_item);
            // A new listener is set on each bind because recycled views are rebound to other rows.
            // It reads the sale id from the title's tag, which is set further down in this method,
            // so a click follows the row last bound.
            contentHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long localSaleId;

                    // The clicked view is contentHolder, and the title lives inside it; the tag
                    // holds column 0, sale._id, which is passed on as the sale._id extra to
                    // ProductStoryPagerActivity.
                    localSaleId = (Long)((TextView)view.findViewById(R.id.product_title)).getTag();

                        Intent newIntent = new Intent();
                        newIntent.setClass(getActivity(), ProductStoryPagerActivity.class);
                        newIntent.putExtra("sale._id", localSaleId);
                        startActivity(newIntent);

                }
            });


            TextView mProductName = (TextView) view.findViewById(R.id.product_title);
            View darkSpacer = view.findViewById(R.id.dark_divider);
            View lighSpacer = view.findViewById(R.id.light_divider);
            TextView daysLeftView = (TextView) view.findViewById(R.id.days_left);
            LinearLayout daysLeftContainer = (LinearLayout) view.findViewById(R.id.days_left_container);
            mProductName.setTag(cursor.getLong(0));
            View topSpacer = view.findViewById(R.id.top_spacer);
            TextView mProductPrice = (TextView) view.findViewById(R.id.product_price);
            RoundedCornerImageView productImg = (RoundedCornerImageView) view.findViewById(R.id.product_image);

            // The feature_thumb_photo value (column 7) is kept as the image's tag. The image and
            // its overlay are sized to the column width at a 16:9 ratio in integer math; for
            // example, a width of 1064 gives a height of 1064 * 9 / 16 = 598.
            productImg.setTag(cursor.getString(7));
            productImg.getLayoutParams().width = gridViewWidth;
            productImg.getLayoutParams().height = gridViewWidth * 9 / 16;

            clickabeOverlay.getLayoutParams().width = gridViewWidth;
            clickabeOverlay.getLayoutParams().height = gridViewWidth * 9 / 16;

            // The placeholder is set before queueing, so a recycled cell shows it rather than the
            // previous row's image until the manager replaces it; the same placeholder is also
            // handed to the manager.
            productImg.setImageResource(R.drawable.bg_dark_rounded_top);

            //queue the image in the manager to be loaded
            mDrawableManager.queue(new UIDrawableToLoad(cursor.getString(7), productImg,
                    R.drawable.bg_dark_rounded_top, false), context);

            mProductName.setText(cursor.getString(5));

            //not sure what we need for dates yet
            Date currentDate = new Date();
            Date sDate = new Date(cursor.getLong(12));
            Date eDate = new Date(cursor.getLong(13));

            contentHolder.setBackgroundResource(R.drawable.clickable_orange_rounded);

            if (loggedIn) {

                // The $0 pattern rounds top_level_price to whole units; for example, 49.6 is shown
                // as $50.
                DecimalFormat df = new DecimalFormat("$0");
                mProductPrice.setText(df.format(cursor.getDouble(14)));

                darkSpacer.setVisibility(View.VISIBLE);
                lighSpacer.setVisibility(View.VISIBLE);
            }
            else{
                // Logged-out users see an empty price and no dividers. Both branches set the price
                // and both dividers, so recycled cells carry nothing over.
                mProductPrice.setText("");

                darkSpacer.setVisibility(View.GONE);
                lighSpacer.setVisibility(View.GONE);
            }

            //hiding for now
            daysLeftContainer.setVisibility(View.GONE);


//~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~//
            //find out how many columns there are in the grid
            //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~//
            int numberOfColumns = mGridViewAllProducts.getNumColumns();

            // Positions below the column count form the first row; with 2 columns, for example,
            // positions 0 and 1 show the top spacer.
            int cursorPosition = cursor.getPosition();


            //items in the first row show the top spacer, all others hide it
            if (cursorPosition < numberOfColumns ) {
                topSpacer.setVisibility(View.VISIBLE);
            }
            else{
                topSpacer.setVisibility(View.GONE);
            }
        }

        //for pausing and resuming the loading of images


        public void setAllowLoading (boolean allowLoading ) {
            // onScrollStateChanged reads this flag and, when it finds loading paused, turns it
            // back on and requeues the pending drawables.
            this.allowLoading = allowLoading;
        }

        public boolean isAllowLoading() {
            return this.allowLoading;
        }

        private void resizeDrawableOnCacheableImageView(CacheableImageView view,
                                                        int containerHeight, int containerWidth) {

            Drawable viewDrawing = view.getDrawable();

            Bitmap bitmapDrawing;
            BitmapDrawable newImageDrawable;
            Matrix matrix;
            Bitmap scaledDrawing;
            float xScale;
            float yScale;
            float scale;
            int bitmapHeight;
            int bitmapWidth;

            if (viewDrawing != null) {
                try {

                    bitmapDrawing = ((BitmapDrawable) viewDrawing).getBitmap();

                    bitmapWidth = bitmapDrawing.getWidth();
                    bitmapHeight = bitmapDrawing.getHeight();

                    xScale = (float) containerWidth / bitmapWidth;
                    yScale = (float) containerHeight / bitmapHeight;
                    if (xScale <= yScale) {
                        scale = xScale;
                    } else {
                        scale = yScale;
                    }

                    Log.i("Test", "xScale = " + Float.toString(xScale));
                    Log.i("Test", "yScale = " + Float.toString(yScale));
                    Log.i("Test", "scale = " + Float.toString(scale));

                    matrix = new Matrix();
                    matrix.postScale(scale, scale);

                    scaledDrawing = Bitmap.createBitmap(bitmapDrawing, 0, 0, containerWidth,
                            containerHeight, matrix, true);

                    bitmapWidth = scaledDrawing.getWidth();
                    bitmapHeight = scaledDrawing.getHeight();

                    newImageDrawable = new BitmapDrawable(scaledDrawing);


                    Log.i("Test", "scaled width = " + Integer.toString(bitmapWidth));
                    Log.i("Test", "scaled height = " + Integer.toString(bitmapHeight));

                    // resize the bitmap
                    view.setImageDrawable(newImageDrawable);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                    params.width = bitmapWidth;
                    params.height = bitmapHeight;
                    view.setLayoutParams(params);
                }
                catch (Exception e) {
                    if (Constants.THROW_CAUGHT_EXCEPTIONS){
                        Log.e(getTag(), "Failed to resize image", e);
                    }
                }
            }
        }
    }

    /**
     * When the grid stops moving while loading is paused, loading is turned back on, the manager's
     * queue is cleared and drawablesToLoad is drained into it front to back, so only the pending
     * drawables get loaded. The listener is set only in onLoadFinished or onCreateView, once the
     * adapter exists.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        //if there is no movement
        if (scrollState == SCROLL_STATE_IDLE) {
            if (!mAllProductsAdapter.isAllowLoading()) {
                mAllProductsAdapter.setAllowLoading(true);

                mDrawableManager.clear();

                while(drawablesToLoad.size() > 0) {
                    mDrawableManager.queue(drawablesToLoad.pop(), getActivity());
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

    }

    /**
     * Captures the first visible position and the top offset of its view, which is negative when
     * partly scrolled off; this is the pair that onLoadFinished feeds back to restore the grid.
     * With no grid it returns 0, 0, and with no child view the offset falls back to 0.
     */
    public ScrollState getScrollState() {
        ScrollState state;

        if(mGridViewAllProducts != null) {
            int index = mGridViewAllProducts.getFirstVisiblePosition();
            View v = mGridViewAllProducts.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            state = new ScrollState(mGridViewAllProducts.getFirstVisiblePosition(), top);
        }
        else{
            state = new ScrollState(0, 0);
        }

        return state;
    }
}
