/*
 * Shows the sales flagged as cyber-week sales in a grid and lets the user open one or pull down to
 * resync the list. A column count and cell width are worked out from the screen when the view is
 * built; the cell width is then used by the adapter to size each image. onResume starts a cursor
 * loader, and its first result creates the adapter, restores the saved scroll position and
 * attaches the scroll listener; later results only swap the cursor in. If a load comes back empty,
 * a half-second timer starts a sync task that shows a loading dialog, while pull-to-refresh runs
 * its own sync and then restarts the loader.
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
import com.dordanor.ui.activities.interfaces.PullToRefreshProvider;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.bitmapcache.CacheableImageView;

public class HolidaySalesFragment extends BaseFragment implements AbsListView.OnScrollListener, PullToRefreshAttacher.OnRefreshListener {

    private final String TAG = CollectionFragment.class.getName();

    /**
     * Id under which the sales loader is started, destroyed and restarted.
     */
    protected final int LOADER_GET_ALL_SALES = 1;
    protected final int LOADER_GET_ALL_SALES_2 = 2;

    protected AllProductsAdapter mAllProductsAdapter;
    protected GridView mGridViewAllProducts;
    /**
     * Minimum cell width used when working out how many columns fit across the screen.
     */
    protected final int MINIMUM_GRID_ITEM_WIDTH = 350;
    /**
     * Set in onCreateView and read in bindView to size each image, so the view must be built
     * before any row is bound.
     */
    protected int gridViewWidth = 0;
    /**
     * Read once in onCreate; it decides whether prices and their dividers are shown.
     */
    protected boolean loggedIn = true;

    /**
     * Row count of the latest loaded cursor; zero makes onLoadFinished start the requery timer.
     */
    protected int numberOfSales = 0;

    protected GetRetainCustomNonConfigurationInstanceInterface mMouthfulConfigInstance;

    private PullToRefreshAttacher mPullToRefreshAttacher;

    private int previousFirstVisibleItem = 0;
    private long previousEventTime = 0;
    private double speed = 0.00;

    /**
     * True unless the "hide_holiday_promo" preference is set; together with allowAutoScroll it
     * allows one automatic scroll per fragment instance.
     */
    private boolean holidayShowing = false;

    private boolean allowAutoScroll = true;

    private DrawableManager mDrawableManager;
    /**
     * Queue of images to be handed to the drawable manager once scrolling stops.
     */
    private LinkedList<UIDrawableToLoad> drawablesToLoad = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loggedIn = PreferencesManager.isLoggedIn(getActivity());

        mDrawableManager = new DrawableManager(getActivity());
        // The host activity must implement this interface, or the cast throws ClassCastException.
        mMouthfulConfigInstance = (GetRetainCustomNonConfigurationInstanceInterface)this.getActivity();

        holidayShowing = !PreferencesManager.getPreferenceBoolean("hide_holiday_promo", false, getActivity());
    }

    // Called to create the content view for this Fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_all_products, null);

        mGridViewAllProducts = (GridView) v.findViewById(R.id.gridview_all_products);

        // Lets adjust the grid layout
        Point screenSize = UIUtil.getScreenSize(getActivity());

        String stringDimensions = getResources().getString(R.dimen.half_standard_padding);
        // The dimension resource is read as text and its last five characters are dropped before
        // parsing; a text of "8.0dip", for example, would leave "8". Text that does not leave a
        // plain integer throws NumberFormatException.
        int horizontalSpacing = Integer.parseInt(stringDimensions.substring(0, stringDimensions.length() - 5));
        // Integer division already rounds down. For example, 1080 px with spacing 8 gives 8 + 350
        // + 4 = 362 per cell, so 1080 / 362 = 2 columns.
        int gridViewColumns = (int) Math.floor(screenSize.x / (horizontalSpacing + MINIMUM_GRID_ITEM_WIDTH + (horizontalSpacing/2)));


        WindowManager windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        int maxGridViewColumns = 3;

        // Large screens allow 3 columns, normal ones 2 when rotated sideways and 1 upright, and
        // small ones 1. Any other size class keeps the default of 3.
        switch(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK){

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                maxGridViewColumns = 3;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                if (defaultDisplay.getRotation() == Surface.ROTATION_90 || defaultDisplay.getRotation() == Surface.ROTATION_270) {
                    maxGridViewColumns = 2;
                } else {
                    maxGridViewColumns = 1;
                }
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                maxGridViewColumns = 1;
                break;
        }

        // A cap by orientation: at most 3 columns in landscape and 2 otherwise. The size-class cap
        // below can lower it further.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // if over 3 then set to 3
            if (gridViewColumns > 3) {
                gridViewColumns = 3;
            }
        } else {
            //if above 2 then set to two
            if (gridViewColumns > 2) {
                gridViewColumns = 2;
            }
        }

        if(gridViewColumns > maxGridViewColumns){
            gridViewColumns = maxGridViewColumns;
        }


        // A screen narrower than one cell gives zero columns; one column is forced so the division
        // below cannot divide by zero.
        if (gridViewColumns == 0) {
            gridViewColumns = 1;
        }

        // Subtracts one spacing per gap, including both edges, and shares the rest. With 1080 px,
        // 2 columns and spacing 8: (1080 - 24) / 2 = 528.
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

    /**
     * Callbacks for the sales query; the adapter being null is what tells a first load apart from
     * a reload.
     */
    LoaderManager.LoaderCallbacks<Cursor> saleCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>(){

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            String[] projection = {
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

            // Only rows with is_cyber_week = 1 are selected, newest end time first. The column
            // order in the projection is what bindView's index numbers rely on.
            return new CursorLoader(HolidaySalesFragment.this.getActivity(), DbSale.CONTENT_URI, projection,
                    String.format("%s = 1", "sale.is_cyber_week"), new String[]{}, "sale.end_time DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // First result: the adapter is created, then the saved scroll position, if the
            // activity kept one, is restored. The retained object must be a ScrollState, or the
            // cast throws.
            if (mAllProductsAdapter == null) {

                mAllProductsAdapter = new AllProductsAdapter(HolidaySalesFragment.this.getActivity(), data, false);
                numberOfSales = data.getCount();
                mGridViewAllProducts.setAdapter(mAllProductsAdapter);

                mGridViewAllProducts.setOnScrollListener(HolidaySalesFragment.this);

                Object potentialState = mMouthfulConfigInstance.getConfigurationInstance();
                if (potentialState != null) {
                    ScrollState state = (ScrollState) potentialState;
                    mGridViewAllProducts.setSelection(state.getPosition());
                    mGridViewAllProducts.smoothScrollToPositionFromTop(state.getPosition(), state.getOffset(), 0);

                }


            } else {
                // swap in every reload, even with fewer sales: the loader closes the cursor it
                // replaces
                numberOfSales = data.getCount();
                mAllProductsAdapter.swapCursor(data);
                mAllProductsAdapter.notifyDataSetChanged();
            }

            // Scrolls once to position 3 on the first load after creation while the promo is
            // showing; later reloads do not scroll, because the flag is cleared.
            if(holidayShowing && allowAutoScroll) {
                mGridViewAllProducts.smoothScrollToPosition(3);
                allowAutoScroll = false;
            }

            // On an empty result the timer is started, and when it fires it checks again before
            // syncing.
            if(numberOfSales < 1){
                mCountDownToRequery.start();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The loader closes its cursor next, so the adapter lets go of it first.
            mAllProductsAdapter.swapCursor(null);
        }

    };

    @Override
    public void onResume() {
        super.onResume();

        if(mAllProductsAdapter == null) {
            // initLoader reuses a loader that already exists under this id, so resuming with no
            // adapter yet does not start a second query.
            getLoaderManager().initLoader(LOADER_GET_ALL_SALES, null, saleCursorLoader);
            getLoaderManager().getLoader(LOADER_GET_ALL_SALES);
        }else{
            // The adapter already exists, so only a redraw is needed.
            mAllProductsAdapter.notifyDataSetChanged();
        }



        mGridViewAllProducts.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // The host activity must implement PullToRefreshProvider; the grid is registered with the
        // activity's attacher on every resume.
        mPullToRefreshAttacher = ((PullToRefreshProvider)getActivity()).get();
        mPullToRefreshAttacher.addRefreshableView(mGridViewAllProducts, this);
    }

    /**
     * Binds one grid cell per sale row. Column indexes match the loader's projection: 0 _id, 5
     * short headline, 7 thumbnail photo, 12 and 13 start and end times, 14 price.
     */
    class AllProductsAdapter extends CursorAdapter{

        private boolean allowLoading = true;

        AllProductsAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup vewGroup) {
            return LayoutInflater.from(context).inflate(R.layout.component_all_products_grid_item, null);
        }


        @Override
        public void bindView(View v, Context context, final Cursor cursor) {

            RelativeLayout contentHolder = (RelativeLayout)v.findViewById(R.id.content_holder);
            ImageView clickableOverlay = (ImageView)contentHolder.findViewById(R.id.clickable_all_product_item);

            // The click handler reads the sale id from the title's tag set below, so product_title
            // must sit inside content_holder. The id is passed on under the "sale._id" extra.
            contentHolder.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Long localSaleId = (Long)view.findViewById(R.id.product_title).getTag();

                    Intent newIntent = new Intent();
                    newIntent.setClass(HolidaySalesFragment.this.getActivity(), ProductStoryPagerActivity.class);
                    newIntent.putExtra("sale._id", localSaleId);
                    HolidaySalesFragment.this.startActivity(newIntent);
                }
            });


            TextView mProductName = (TextView)v.findViewById(R.id.product_title);
            View darkSpacer = v.findViewById(R.id.dark_divider);
            View lightSpacer = (View)v.findViewById(R.id.light_divider);
            TextView daysLeft = (TextView)v.findViewById(R.id.days_left);
            LinearLayout daysLeftContainer = (LinearLayout)v.findViewById(R.id.days_left_container);
            // Views are recycled, so the tag is reset on each bind to the row the cell now shows.
            mProductName.setTag(cursor.getLong(0));
            View topSpacer = v.findViewById(R.id.top_spacer);
            TextView mProductPrice = (TextView)v.findViewById(R.id.product_price);
            RoundedCornerImageView productImg = (RoundedCornerImageView)v.findViewById(R.id.product_image);
            // The image's tag is set to the same photo value that is queued for loading below.
            productImg.setTag(cursor.getString(7));
            productImg.getLayoutParams().width = gridViewWidth;
            // A 16:9 box: a 528 px cell gets a height of 528 * 9 / 16 = 297.
            productImg.getLayoutParams().height = gridViewWidth * 9 / 16;
            clickableOverlay.getLayoutParams().width = gridViewWidth;
            clickableOverlay.getLayoutParams().height = gridViewWidth * 9 / 16;
            // A placeholder background is shown until the queued image arrives.
            productImg.setImageResource(R.drawable.bg_dark_rounded_top);
            mDrawableManager.queue(new UIDrawableToLoad(cursor.getString(7), productImg, R.drawable.image_holder_3_2, false), context);

            mProductName.setText(cursor.getString(5));

            Date now = new Date();
            Date startDate = new Date(cursor.getLong(12));
            Date endDate = new Date(cursor.getLong(13));

            contentHolder.setBackgroundResource(R.drawable.clickable_orange_rounded);

            if(loggedIn) {

                // The "$" is a literal prefix, and the price is rounded to whole units, so 19.99
                // becomes "$20".
                DecimalFormat df = new DecimalFormat("$0");
                mProductPrice.setText(df.format(cursor.getDouble(14)));
                darkSpacer.setVisibility(View.VISIBLE);
                lightSpacer.setVisibility(View.VISIBLE);
            }else{
                mProductPrice.setText("");
                darkSpacer.setVisibility(View.GONE);
                lightSpacer.setVisibility(View.GONE);
            }

            // The days-left badge is hidden for every cell.
            daysLeftContainer.setVisibility(View.GONE);

            int numberOfColumns = mGridViewAllProducts.getNumColumns();
            int cursorPosition = cursor.getPosition();

            // Only cells in the first row, positions 0 to columns - 1, get the top spacer. With 2
            // columns, positions 0 and 1 get it.
            if(cursorPosition < numberOfColumns){
                topSpacer.setVisibility(View.VISIBLE);
            }else{
                topSpacer.setVisibility(View.GONE);
            }

        }

        /**
         * Read by onScrollStateChanged; while false, pending images wait in drawablesToLoad.
         */
        public void setAllowLoading(boolean allow){
            allowLoading = allow;
        }

        public boolean isAllowLoading(){
            return allowLoading;
        }

        /**
         * Note the parameter order is height, then width. The smaller of the two scale ratios is
         * used so the image fits both sides: an 800x600 bitmap against a 400x400 box gives ratios
         * 0.5 and 0.667, so 0.5.
         */
        private void resizeDrawableOnCacheableImageView(CacheableImageView v, int height, int width){
            int newWidth = width;
            int newHeight = height;

            Drawable drawing = v.getDrawable();

            if (drawing == null) {
                return; // Checking for null & return
            }

            try {

                // Get bitmap from the ImageView.
                Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();

                // Get current dimensions AND the desired bounding box
                int width2 = bitmap.getWidth();
                int height2 = bitmap.getHeight();

                float xScale = ((float) newWidth) / width2;
                float yScale = ((float) newHeight) / height2;
                float scale = (xScale <= yScale) ? xScale : yScale;

                int FindOutMaintainScaledDimensionUsingSetAdjustViewBoundsTrue = 1;

                Log.i("Test", "xScale = " + Float.toString(xScale));
                Log.i("Test", "yScale = " + Float.toString(yScale));
                Log.i("Test", "scale = " + Float.toString(scale));

                // Create a matrix for the scaling and add the scaling data
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                // Create a new bitmap and convert it to a format understood by the ImageView
                Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, newWidth, newHeight, matrix, true);
                width = scaledBitmap.getWidth(); // re-use
                height = scaledBitmap.getHeight(); // re-use
                BitmapDrawable result = new BitmapDrawable(scaledBitmap);

                Log.i("Test", "scaled width = " + Integer.toString(width));
                Log.i("Test", "scaled height = " + Integer.toString(height));

                // Apply the scaled bitmap
                v.setImageDrawable(result);

                // Now change ImageView's dimensions to match the scaled image

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                params.width = FindOutMaintainScaledDimensionUsingSetAdjustViewBoundsTrue * width;
                params.height = FindOutMaintainScaledDimensionUsingSetAdjustViewBoundsTrue * height;

                v.setLayoutParams(params);

            } catch (Exception ex){
                // Errors are logged only when this build flag is set; otherwise they are dropped
                // silently.
                if(Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(getTag(), "Failed to resize image", ex);
                }
            }

        }


    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        // When scrolling stops while loading is paused, loading is turned back on. The manager's
        // queue is cleared and the deferred images are queued again, head first.
        if(scrollState == SCROLL_STATE_IDLE && !mAllProductsAdapter.isAllowLoading()){
            mAllProductsAdapter.setAllowLoading(true);

            mDrawableManager.clear();
            while(drawablesToLoad.size() > 0){
                mDrawableManager.queue(drawablesToLoad.pop(), getActivity());
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Records the first visible position and its child's top offset, the same pair that
     * onLoadFinished reads back from the retained instance.
     */
    public ScrollState getScrollState(){

        ScrollState mScrollState = null;

        if(mGridViewAllProducts != null) {

            int firstVisiblePosition = mGridViewAllProducts.getFirstVisiblePosition();
            View firtVisibleView = mGridViewAllProducts.getChildAt(0);


            // The offset is negative when the first row is partly scrolled off, and 0 when no
            // child is laid out yet.
            int top = (firtVisibleView == null) ? 0 : firtVisibleView.getTop();

            mScrollState = new ScrollState(mGridViewAllProducts.getFirstVisiblePosition(), top);

        }else{
            // With no grid built yet, the top of the list is reported.
            mScrollState = new ScrollState(0,0);
        }

        return mScrollState;
    }

    /**
     * The total time equals the interval, so only onFinish matters, half a second after start. The
     * count is checked again and a sync starts only if the list is still empty; a null adapter or
     * cursor throws and is caught.
     */
    CountDownTimer mCountDownToRequery = new CountDownTimer(500, 500) {
        @Override
        public void onTick(long millisUntilFinished) {

        }
        @Override
        public void onFinish() {
            try{
                int cursorSize = mAllProductsAdapter.getCursor().getCount();
                if(cursorSize < 1) {
                    new HolidaySalesSyncTask().execute();
                }

            }catch(Exception ex){
                if(Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(TAG, "countdown for requery sales", ex);
                }
            }
        }
    };

    @Override
    public void onRefreshStarted(View view) {

        // The sync runs off the main thread. It counts as successful whenever no exception is
        // thrown, whatever value the sync method returns.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean result = false;

                try{
                    // The "medium" argument is passed through to the sync unchanged.
                    SyncSales.syncHolidaySales("medium", HolidaySalesFragment.this.getActivity());
                    result = true;
                }catch(Exception ex){
                    ex.printStackTrace();
                }


                return result;
            }

            @Override
            protected void onPostExecute(Boolean synced) {
                super.onPostExecute(synced);

                // Notify PullToRefreshAttacher that the refresh has finished
                mPullToRefreshAttacher.setRefreshComplete();
                // Destroying and re-creating the loader forces a fresh query; since the adapter
                // already exists, the result goes through the swap branch. A fragment the user has
                // left has no loader manager to reload with.
                if(synced && isAdded()) {
                    getLoaderManager().destroyLoader(LOADER_GET_ALL_SALES);
                    getLoaderManager().initLoader(LOADER_GET_ALL_SALES, null, saleCursorLoader);
                    getLoaderManager().getLoader(LOADER_GET_ALL_SALES);
                }
            }

        }.execute();
    }


    /**
     * Sync started by the empty-list timer, with a loading dialog up for its whole run.
     */
    class HolidaySalesSyncTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected void onPreExecute() {

            // The dialog has to be created before mLoadingDialog is used on the next line.
            HolidaySalesFragment.this.newLoadingDialog();
            HolidaySalesFragment.this.mLoadingDialog.setLoadingText(getString(R.string.loading_holiday_sales));
            HolidaySalesFragment.this.mLoadingDialog.show();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result;
            try {
                // Unlike the pull-to-refresh task, this one keeps the sync method's own return
                // value as its result.
                result = SyncSales.syncHolidaySales("medium", HolidaySalesFragment.this.getActivity());

            }catch(Exception ex){
                result = false;
            }


            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The dialog is hidden whatever the sync returned, and the loader is not restarted
            // here.
            HolidaySalesFragment.this.mLoadingDialog.hide();
        }
    }


}
