/*
 * Shows the locally stored sales of the collection type in a grid sized to the screen, and opens
 * the story pager for the sale that is tapped. Loader 1 runs first: it creates the adapter,
 * restores the scroll position the host activity kept, and starts a sync with a loading dialog
 * when fewer than eight sales are stored. After that sync a 250 ms timer restarts loader 2, whose
 * callbacks only swap the new cursor into the existing adapter. Pull-to-refresh also syncs, then
 * recreates loader 1. onCreateView sets gridViewWidth and bindView reads it to size each image, so
 * the grid must be laid out before rows are bound.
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
import com.dordanor.enums.SaleProductType;
import com.dordanor.ui.activities.ProductStoryPagerActivity;
import com.dordanor.ui.activities.beans.ScrollState;
import com.dordanor.ui.activities.interfaces.GetRetainCustomNonConfigurationInstanceInterface;
import com.dordanor.ui.activities.interfaces.PullToRefreshProvider;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * The host activity must implement GetRetainCustomNonConfigurationInstanceInterface and
 * PullToRefreshProvider, because onCreate and onResume cast getActivity() to them and would throw
 * ClassCastException otherwise.
 */
public class CollectionFragment extends BaseFragment implements
        AbsListView.OnScrollListener, PullToRefreshAttacher.OnRefreshListener {

    private final String TAG = CollectionFragment.class.getName();

    /**
     * Loader 1 serves the first load and pull-to-refresh; loader 2 serves only the requery that
     * the timer starts after CollectionSyncTask.
     */
    protected final int LOADER_GET_ALL_SALES = 1;
    protected final int LOADER_GET_ALL_SALES_2 = 2;

    /**
     * Smallest item width that the column count in onCreateView is based on; it is added to the
     * spacing before dividing the screen width.
     */
    protected final int MINIMUM_GRID_ITEM_WIDTH = 350;
    /**
     * Column width in pixels, computed in onCreateView and used by bindView as the width of each
     * image and its overlay.
     */
    protected int gridViewWidth = 0;

    /**
     * Overwritten in onCreate from PreferencesManager; bindView shows prices only when it is true.
     */
    protected boolean loggedIn = true;
    /**
     * Row count of the latest cursor either loader delivered; the primary callback compares it
     * with eight.
     */
    protected int numberOfSales = 0;

    private int previousFirstVisibleItem = 0;
    private long previousEventTime = 0;
    private double speed = 0;

    protected GridView mGridViewAllProducts;
    protected AllProductsAdapter mAllProductsAdapter;
    protected GetRetainCustomNonConfigurationInstanceInterface mMouthfulConfigInstance;

    /**
     * Pending image requests, drained in FIFO order (pop takes from the head) into
     * mDrawableManager once scrolling goes idle.
     */
    private LinkedList<UIDrawableToLoad> drawablesToLoad = new LinkedList<UIDrawableToLoad>();
    private DrawableManager mDrawableManager;

    // Pull to refresh
    private PullToRefreshAttacher mPullToRefreshAttacher;

    //region Cursor Loaders
    LoaderManager.LoaderCallbacks<Cursor> saleCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // The order here is a contract: bindView reads by index (0 id, 5 short headline, 7
            // thumb photo, 12/13 start/end time, 14 price), and the secondary loader repeats this
            // list because both feed the same adapter.
            String[] columns = new String[]{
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

            // The filter compares sale.sale_type with the text of SaleProductType.COLLECTION,
            // formatted as a quoted literal into the selection, so selectionArgs is null.
            String where = String.format("%s = '%s'", "sale.sale_type", SaleProductType.COLLECTION.valueOf());
            String sort = "sale.end_time DESC";

            // Newest end_time comes first, so the grid's first row holds the sales that end last.
            return new CursorLoader(getActivity(), DbSale.CONTENT_URI, columns, where, null, sort);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // On the first load only, the adapter is created and attached; the scroll listener is
            // set at the same time, so onScrollStateChanged can rely on a non-null adapter.
            if(mAllProductsAdapter == null) {
                mAllProductsAdapter = new AllProductsAdapter(getActivity(), cursor, false);
                numberOfSales = cursor.getCount();
                mGridViewAllProducts.setAdapter(mAllProductsAdapter);
                mGridViewAllProducts.setOnScrollListener(CollectionFragment.this);

                // A non-null retained instance is taken to be a ScrollState, such as one built by
                // getScrollState.
                Object potentialState = mMouthfulConfigInstance.getConfigurationInstance();
                if(potentialState != null) {
                    ScrollState state = (ScrollState) potentialState;
                    mGridViewAllProducts.setSelection(state.getPosition());
                    // setSelection jumps to the row, and a zero-duration smooth scroll then
                    // applies the pixel offset that setSelection alone does not restore.
                    mGridViewAllProducts.smoothScrollToPositionFromTop(state.getPosition(), state.getOffset(), 0);
                }
            } else {
                // A reload is applied whatever its row count: the loader closes the cursor it
                // replaces.
                numberOfSales = cursor.getCount();
                mAllProductsAdapter.swapCursor(cursor);
                mAllProductsAdapter.notifyDataSetChanged();
            }

            // This runs after either branch, so a reload from pull-to-refresh with, say, 5 rows
            // starts another sync, while 8 or more rows start none.
            if(numberOfSales < 8)
                new CollectionSyncTask().execute();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The loader closes its cursor next, so the adapter lets go of it first; the loader
            // made again in its place swaps its result in.
            mAllProductsAdapter.swapCursor(null);
        }
    };

    /**
     * Unlike the primary callbacks, this one never starts a sync. Sending the post-sync requery
     * here keeps a collection that is still under eight rows from syncing again on every reload.
     */
    LoaderManager.LoaderCallbacks<Cursor> secondarySaleCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            String[] columns = new String[]{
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

            String where = String.format("%s = '%s'", "sale.sale_type", SaleProductType.COLLECTION.valueOf());
            String sort = "sale.end_time DESC";

            return new CursorLoader(getActivity(), DbSale.CONTENT_URI, columns, where, null, sort);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Does nothing when no adapter exists yet; it only replaces data under an adapter made
            // by the primary callback.
            if(mAllProductsAdapter != null) {
                // Like the primary callback, this one always takes the new cursor, even if it has
                // fewer rows. This is how a sync that shrinks the list gets shown.
                numberOfSales = cursor.getCount();
                mAllProductsAdapter.swapCursor(cursor);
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
    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read once per fragment creation, so a change in login state shows only in a newly
        // created fragment.
        loggedIn = PreferencesManager.isLoggedIn(getActivity());
        mDrawableManager = new DrawableManager(getActivity());
        // Kept so that onLoadFinished can ask the activity for a scroll state retained across a
        // configuration change.
        mMouthfulConfigInstance = (GetRetainCustomNonConfigurationInstanceInterface)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_all_products, null);
        mGridViewAllProducts = (GridView) v.findViewById(R.id.gridview_all_products);

        // Set gridview column width
        Point screenSize = UIUtil.getScreenSize(getActivity());
        // The dimension resource is read as text; the text, less its last five characters, must
        // parse as an int, or Integer.parseInt throws NumberFormatException and the view is not
        // created.
        String stringDimensions = getResources().getString(R.dimen.half_standard_padding);
        int horizontalSpacing = Integer.parseInt(stringDimensions.substring(0, stringDimensions.length()-5));

        // Integer division already truncates, e.g. a 1080-wide screen with spacing 8 gives 1080 /
        // (350 + 8 + 4) = 2 columns.
        int gridViewColumns = (int) Math.floor(screenSize.x / (MINIMUM_GRID_ITEM_WIDTH + horizontalSpacing + horizontalSpacing/2));

        // Limit gridview columns by screen size and rotation
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int largestAllowableGridViewColumns;

        // Caps columns by screen size class: small allows 1, normal allows 2 only when the display
        // is rotated 90 or 270 degrees and 1 otherwise, and larger classes allow 3.
        switch(getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                largestAllowableGridViewColumns = 1;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                if(display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270)
                    largestAllowableGridViewColumns = 2;
                else
                    largestAllowableGridViewColumns = 1;
                break;
            default:
                largestAllowableGridViewColumns = 3;
                break;
        }


        // A second cap by orientation: at most 3 columns in landscape and 2 otherwise; the smaller
        // of the two caps wins below.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if(gridViewColumns > 3)
                gridViewColumns = 3;
        }
        else
        {
            if(gridViewColumns > 2)
                gridViewColumns = 2;
        }

        if(gridViewColumns > largestAllowableGridViewColumns) {
            gridViewColumns = largestAllowableGridViewColumns;
        }

        // A screen narrower than one minimum item gives 0 columns here; forcing 1 keeps the
        // division below from dividing by zero.
        if(gridViewColumns == 0)
            gridViewColumns = 1;

        // Leaves one spacing on each side and between columns, e.g. (1080 - 3 * 8) / 2 = 528
        // pixels for 2 columns.
        gridViewWidth = (screenSize.x - ((gridViewColumns + 1) * horizontalSpacing)) / gridViewColumns;
        mGridViewAllProducts.setColumnWidth(gridViewWidth);
        mGridViewAllProducts.setNumColumns(gridViewColumns);

        // A view made again while this fragment kept its adapter (e.g. back from the back
        // stack) gets the adapter and scroll listener at once, as onResume only redraws.
        if(mAllProductsAdapter != null) {
            mGridViewAllProducts.setAdapter(mAllProductsAdapter);
            mGridViewAllProducts.setOnScrollListener(this);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The loader starts only when no adapter exists; with an adapter already present, resuming
        // just redraws the existing rows.
        if(mAllProductsAdapter == null) {
            getLoaderManager().initLoader(LOADER_GET_ALL_SALES, null, saleCursorLoader);
            getLoaderManager().getLoader(LOADER_GET_ALL_SALES);
        } else
            mAllProductsAdapter.notifyDataSetChanged();

        // Asks for low-profile system bars while the grid is shown.
        mGridViewAllProducts.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        mPullToRefreshAttacher = ((PullToRefreshProvider)getActivity()).get();
        // The activity's attacher is fetched again and the grid registered on every resume, and
        // onRefreshStarted uses this reference.
        mPullToRefreshAttacher.addRefreshableView(mGridViewAllProducts, this);
    }

    /**
     * One-off sync started when few sales are stored; it shows a loading dialog and, however the
     * sync ends, schedules the loader 2 requery.
     */
    class CollectionSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // newLoadingDialog is called first, and only then are the text and display set on
            // mLoadingDialog.
            newLoadingDialog();
            mLoadingDialog.setLoadingText(getString(R.string.loading_collection));
            mLoadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... values) {
            try {
                // Any exception thrown by the sync is turned into false; the call's own boolean is
                // passed through otherwise.
                return SyncSales.syncCollection("medium", getActivity());
            } catch(Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            mLoadingDialog.hide();
            // The result is ignored: the dialog is hidden and the 250 ms requery timer starts
            // whether or not the sync succeeded.
            mCountDownToRequery.start();
        }
    }

    class AllProductsAdapter extends CursorAdapter {

        private boolean allowLoading = true;

        /**
         * The loader callbacks pass false, so the adapter does not requery its cursor itself; new
         * rows arrive only through swapCursor.
         */
        AllProductsAdapter(Context context, Cursor c, boolean autoRequery)
        {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return LayoutInflater.from(context).inflate(R.layout.component_all_products_grid_item, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            RelativeLayout contentHolder = (RelativeLayout) view.findViewById(R.id.content_holder);
            ImageView clickableOverlay = (ImageView) contentHolder.findViewById(R.id.clickable_all_product_item);
            // The listener reads the sale id from a tag instead of capturing the cursor, because
            // the cursor moves and recycled views are bound again; product_title must be inside
            // content_holder for the lookup to succeed.
            contentHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Long localSaleId = (Long) view.findViewById(R.id.product_title).getTag();
                    Intent newIntent = new Intent();
                    newIntent.setClass(getActivity(), ProductStoryPagerActivity.class);
                    newIntent.putExtra("sale._id", localSaleId);
                    startActivity(newIntent);
                }
            });

            TextView mProductName = (TextView) view.findViewById(R.id.product_title);

            View darkSpacer = view.findViewById(R.id.dark_divider);
            View lightSpacer = view.findViewById(R.id.light_divider);

            TextView daysLeftView = (TextView) view.findViewById(R.id.days_left);
            LinearLayout daysLeftContainer = (LinearLayout) view.findViewById(R.id.days_left_container);

            // Column 0 is sale._id, stored as a Long so the click listener can cast it back and
            // pass it as the "sale._id" extra.
            mProductName.setTag(cursor.getLong(0));

            View topSpacer = view.findViewById(R.id.top_spacer);

            TextView mProductPrice = (TextView) view.findViewById(R.id.product_price);

            RoundedCornerImageView productImg = (RoundedCornerImageView) view.findViewById(R.id.product_image);
            // Column 7 is sale.feature_thumb_photo, the same value queued for loading below.
            productImg.setTag(cursor.getString(7));

            productImg.getLayoutParams().width = gridViewWidth;
            // Images keep a 16:9 box, e.g. a 528-pixel column gives 528 * 9 / 16 = 297 pixels in
            // height, with integer division.
            productImg.getLayoutParams().height = (gridViewWidth * 9) / 16;

            clickableOverlay.getLayoutParams().width = gridViewWidth;
            clickableOverlay.getLayoutParams().height = (gridViewWidth * 9) / 16;

            // A placeholder is set before the load is queued, so a recycled view stops showing the
            // previous row's image.
            productImg.setImageResource(R.drawable.bg_dark_rounded_top);
            mDrawableManager.queue(new UIDrawableToLoad(cursor.getString(7), productImg, R.drawable.image_holder_3_2, false), context);

            // Set field data.
            mProductName.setText(cursor.getString(5));

            Date startDate = new Date();
            Date endDate = new Date();
            startDate.setTime(cursor.getLong(12));
            endDate.setTime(cursor.getLong(13));

            contentHolder.setBackgroundResource(R.drawable.clickable_orange_rounded);

            if(loggedIn)
            {
                // "$0" prints a literal dollar sign and no decimals, rounding half-even by
                // DecimalFormat's default: 12.5 gives "$12" and 13.5 gives "$14".
                DecimalFormat df = new DecimalFormat("$0");
                mProductPrice.setText(df.format(cursor.getDouble(14)));
                darkSpacer.setVisibility(View.VISIBLE);
                lightSpacer.setVisibility(View.VISIBLE);
            }
            else
            {
                mProductPrice.setText("");
                darkSpacer.setVisibility(View.GONE);
                lightSpacer.setVisibility(View.GONE);
            }

            // The days-left area is hidden for every row here, whatever the start and end times
            // are.
            daysLeftContainer.setVisibility(View.GONE);

            int numberOfColumns = mGridViewAllProducts.getNumColumns();
            int cursorPosition = cursor.getPosition();
            // Only the first row gets the top spacer, e.g. with 2 columns cursor positions 0 and
            // 1.
            if(cursorPosition < numberOfColumns)
                topSpacer.setVisibility(View.VISIBLE);
            else
                topSpacer.setVisibility(View.GONE);
        }

        public void setAllowLoading(boolean allow)
        {
            this.allowLoading = allow;
        }

        public boolean isAllowLoading()
        {
            return allowLoading;
        }

        /**
         * Scales the view's bitmap to fit inside desiredWidth by desiredHeight while keeping its
         * aspect ratio, then sizes the view to the scaled bitmap; note that height comes before
         * width in the parameters.
         */
        private void resizeDrawableOnCacheableImageView(CacheableImageView view, int desiredHeight, int desiredWidth)
        {
            Drawable drawing = view.getDrawable();
            if(drawing != null)
            {
                try {
                    Bitmap bitmap = ((BitmapDrawable)drawing).getBitmap();

                    // Get current dimensions AND the desired bounding box

                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();

                    float xScale = ((float) desiredWidth) / width;
                    float yScale = ((float) desiredHeight) / height;
                    // The smaller factor is used so both sides fit, e.g. 800x600 into 400x400
                    // gives xScale 0.5 and yScale 0.667, so 0.5 and a 400x300 result.
                    float scale = (xScale <= yScale) ? xScale : yScale;
                    Log.i("Test", "xScale = "+Float.toString(xScale));
                    Log.i("Test", "yScale = "+Float.toString(yScale));
                    Log.i("Test", "scale = "+Float.toString(scale));

                    // Create a matrix for the scaling and add the scaling data
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);

                    // Create a new bitmap and convert it to a format understood by the ImageView
                    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    width = scaledBitmap.getWidth(); // re-use
                    height = scaledBitmap.getHeight(); // re-use
                    BitmapDrawable result = new BitmapDrawable(scaledBitmap);
                    Log.i("Test", "scaled width = " + Integer.toString(width));
                    Log.i("Test", "scaled height = " + Integer.toString(height));

                    // Apply the scaled bitmap
                    view.setImageDrawable(result);

                    // Now change ImageView's dimensions to match the scaled image
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                    params.width = width;
                    params.height = height;
                    view.setLayoutParams(params);
                } catch(Exception ex) {
                    // A failure leaves the view as it was; it is logged only when
                    // Constants.THROW_CAUGHT_EXCEPTIONS is set.
                    if( Constants.THROW_CAUGHT_EXCEPTIONS )
                        Log.e(getTag(), "Failed to resize image", ex);
                }
            }
        }
    }

    /**
     * Once scrolling stops, allows image loading again and queues the pending drawables.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Acts only on the change to idle while loading is switched off, so requests are not
        // queued twice.
        if(scrollState == SCROLL_STATE_IDLE && !mAllProductsAdapter.isAllowLoading())
        {
            // Allow items to load.
            mAllProductsAdapter.setAllowLoading(true);
            // The manager's queue is cleared before the pending requests are fed in, so they
            // replace whatever was queued during the scroll.
            mDrawableManager.clear();
            while(drawablesToLoad.size() > 0) {
                mDrawableManager.queue(drawablesToLoad.pop(), getActivity());
            }
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Captures the grid's first visible position and the pixel top of its first child, in the form
     * onLoadFinished reads back from the retained instance.
     */
    public ScrollState getScrollState()
    {
        ScrollState scrollState;

        if(mGridViewAllProducts != null)
        {
            int index = mGridViewAllProducts.getFirstVisiblePosition();
            View v = mGridViewAllProducts.getChildAt(0);
            // The top is negative when the first row is partly scrolled off, and 0 when the grid
            // has no children.
            int top = (v == null) ? 0 : v.getTop();
            scrollState = new ScrollState(mGridViewAllProducts.getFirstVisiblePosition(), top);
        } else {
            scrollState = new ScrollState(0, 0);
        }

        return scrollState;
    }

    @Override
    public void onRefreshStarted(View view) {
        // Refresh sync on a background thread; unlike CollectionSyncTask it shows no dialog and
        // reloads through loader 1.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The sync's own boolean is ignored: any run that does not throw counts as
                    // success.
                    SyncSales.syncCollection("medium", getActivity());
                    return true;
                } catch(Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                mPullToRefreshAttacher.setRefreshComplete();
                // The grid is requeried only when the sync finished without an exception. Either
                // way the pull-to-refresh indicator is stopped.
                // A fragment the user has left has no loader manager to reload with.
                if(result && isAdded())
                {
                    // Refresh UI
                    getLoaderManager().destroyLoader(LOADER_GET_ALL_SALES);
                    getLoaderManager().initLoader(LOADER_GET_ALL_SALES, null, saleCursorLoader);
                    getLoaderManager().getLoader(LOADER_GET_ALL_SALES);
                }
            }
        }.execute();
    }

    /**
     * Fires once after 250 ms, with the tick interval equal to the total; started by
     * CollectionSyncTask.onPostExecute.
     */
    CountDownTimer mCountDownToRequery = new CountDownTimer(250, 250) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            try
            {
                // Destroying loader 2 before initLoader makes every requery run a new query rather
                // than return cached data.
                getLoaderManager().destroyLoader(LOADER_GET_ALL_SALES_2);
                getLoaderManager().initLoader(LOADER_GET_ALL_SALES_2, null, secondarySaleCursorLoader);
                getLoaderManager().getLoader(LOADER_GET_ALL_SALES_2);
            }
            catch (Exception ex)
            {
                // Any exception during the requery is swallowed, so a timer that fires after the
                // fragment is gone cannot crash; it is logged only when the flag is set.
                if( Constants.THROW_CAUGHT_EXCEPTIONS )
                    Log.e(TAG, "countdown for requery sales", ex);
            }
        }
    };

}
