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
 * Grid of sales backed by the sale content provider. Shows a loading dialog and syncs when the
 * list is empty, and re-queries after a pull to refresh.
 */
public class AllSalesFragment extends BaseFragment implements AbsListView.OnScrollListener, PullToRefreshAttacher.OnRefreshListener {

    private final String TAG = CollectionFragment.class.getName();

    protected GridView mGridViewAllProducts;
    protected AllProductsAdapter mAllProductsAdapter;
    protected final int LOADER_GET_ALL_SALES = 1;
    protected final int LOADER_GET_ALL_SALES_2 = 2;
    protected final int MINIMUM_GRID_ITEM_WIDTH = 350;
    protected int gridViewWidth = 0;

    protected boolean loggedIn = true;

    private PullToRefreshAttacher mPullToRefreshAttacher;

    private DrawableManager mDrawableManager;

    protected GetRetainCustomNonConfigurationInstanceInterface mMouthfulConfigInstance;

    /**
     * Properties to track the scroll of the grid view.
     */
    //Variable containing the number of sales in a list
    protected int numberOfSales = 0;
    // Variable containing the previous first visible item in the list
    private int previousFirstVisibleItem = 0;
    // Variable containing the previous event time of the ListView
    private long previousEventTime = 0;
    // Variable containing the current scroll speed
    private double speed = 0;
    // A double ended list which will be used as a stack
    private LinkedList<UIDrawableToLoad> drawablesToLoad = new LinkedList<UIDrawableToLoad>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loggedIn = PreferencesManager.isLoggedIn(getActivity());
        mDrawableManager = new DrawableManager(getActivity());
        // The hosting activity must implement this interface, or the cast throws
        // ClassCastException.
        mMouthfulConfigInstance = (GetRetainCustomNonConfigurationInstanceInterface) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_all_products, null );

        mGridViewAllProducts = (GridView) v.findViewById(R.id.gridview_all_products);

        Point screenSize = UIUtil.getScreenSize(getActivity());

        String stringDimensions = getResources().getString(R.dimen.half_standard_padding);

        // Drops the last five characters of the resource text and parses the rest; what remains
        // must be a plain integer, or parseInt throws NumberFormatException.
        int horizontalSpacing = Integer.parseInt(stringDimensions.substring(0, stringDimensions.length() - 5));

        // Integer division already truncates. For example, width 1080 with spacing 8 gives 1080 /
        // (8 + 350 + 4) = 2 columns.
        int gridViewColumns = (int)Math.floor(screenSize.x / (horizontalSpacing + MINIMUM_GRID_ITEM_WIDTH + (horizontalSpacing / 2)));

        final Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int maxGridViewColumns = 3;


        // Caps columns by screen size: small 1, normal 1 (2 when rotated 90 or 270), large 3. Any
        // other size keeps the default 3.
        switch (getResources().getConfiguration().screenLayout  & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                maxGridViewColumns = 1;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270)
                    maxGridViewColumns = 2;
                else {
                    maxGridViewColumns = 1;
                }
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                maxGridViewColumns = 3;
                break;
        }

        // Orientation cap: at most 3 columns in landscape and 2 otherwise. The tighter of this and
        // the size cap wins.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (gridViewColumns > 3) {
                gridViewColumns = 3;
            }
        }
        else {
            if (gridViewColumns > 2) {
                gridViewColumns = 2;
            }
        }

        if (gridViewColumns > maxGridViewColumns)
            gridViewColumns = maxGridViewColumns;

        // A screen narrower than one item gives 0 columns; forcing 1 keeps the division below from
        // dividing by zero.
        if (gridViewColumns == 0) gridViewColumns = 1;

        // Splits what is left after cols + 1 gaps. For example, (1080 - 3 * 8) / 2 = 528 px per
        // column.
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

        // Listen for the loader if there isn't an adapter set on
        // the grid view already
        if (mAllProductsAdapter == null) {
            getLoaderManager().initLoader(LOADER_GET_ALL_SALES, null, saleCursorLoader);
            getLoaderManager().getLoader(LOADER_GET_ALL_SALES);
        }
        else {
            // There is an adapter so just notify dataSetChanged()
            mAllProductsAdapter.notifyDataSetChanged();
        }

        mGridViewAllProducts.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Get the PullToRefreshAttacher bound to the activity
        // so that the view can be properly bound
        mPullToRefreshAttacher = ((PullToRefreshProvider) getActivity()).get();
        // Bind the pull to refresh attacher view indicator
        mPullToRefreshAttacher.addRefreshableView(mGridViewAllProducts, this);
    }

    /**
     * Cursor loader for getting the list of sales. Shows items that
     * are not features as well as features that are currently active,
     * excluding sales that are not visible.
     */
    LoaderManager.LoaderCallbacks<Cursor> saleCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            String[] projection  = {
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

            // Keeps every non-feature sale, plus features whose window contains now (end after
            // now, start before now), and drops NOT_VISIBLE sales.
            String selection = String.format("(%s <> '%s' OR (%s > ? AND %s < ?)) AND %s <> '%s'", "sale.sale_type", SaleProductType.FEATURE.valueOf(), "sale.end_time", "sale.start_time", "sale.sale_type", SaleProductType.NOT_VISIBLE.valueOf());
            // Current time in epoch milliseconds. The first argument binds to end_time and the
            // second to start_time.
            String[] selectionArgs = new String[] {"" + (new Date()).getTime(), "" + (new Date()).getTime()};
            // Latest ending sale first. bindView relies on this projection order for its column
            // indices.
            String sortOrder = "sale.end_time DESC";

            return new CursorLoader(getActivity(), DbSale.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

            // First result only: creates the adapter, installs the scroll listener and restores
            // any retained scroll position.
            if (mAllProductsAdapter == null) {
                mAllProductsAdapter = new AllProductsAdapter(getActivity(), cursor, false);
                numberOfSales = cursor.getCount();
                mGridViewAllProducts.setAdapter(mAllProductsAdapter);

                //Install the scroll listener to resume image loading when scrolling stops
                mGridViewAllProducts.setOnScrollListener(AllSalesFragment.this);

                Object potentialState = mMouthfulConfigInstance.getConfigurationInstance();
                if (potentialState != null) {
                    // A retained instance is assumed to be a ScrollState; any other type throws
                    // ClassCastException.
                    ScrollState state = (ScrollState) potentialState;
                    mGridViewAllProducts.setSelection(state.getPosition());
                    mGridViewAllProducts.smoothScrollToPositionFromTop(state.getPosition(), state.getOffset(), 0);
                }
            }
            else {
                // Every later result is swapped in, whatever its row count: the loader closes the
                // cursor it replaces.
                numberOfSales = cursor.getCount();
                mAllProductsAdapter.swapCursor(cursor);
                mAllProductsAdapter.notifyDataSetChanged();
            }

            // An empty result starts a sync. The sync then re-queries through the secondary
            // loader.
            if (numberOfSales < 1) {
                new CollectionSyncTask().execute();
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
     * Same projection, selection and sort as the primary loader. Its result is swapped in whatever
     * its row count, but only once the adapter exists.
     */
    LoaderManager.LoaderCallbacks<Cursor> secondarySaleCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            String[] projection  = {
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

            String selection = String.format("(%s <> '%s' OR (%s > ? AND %s < ?)) AND %s <> ?", "sale.sale_type", SaleProductType.FEATURE.valueOf(), "sale.end_time", "sale.start_time", "sale.sale_type");
            String[] selectionArgs = new String[] {"" + (new Date()).getTime(), "" + (new Date()).getTime(), SaleProductType.NOT_VISIBLE.valueOf()};
            String sortOrder = "sale.end_time DESC";

            return new CursorLoader(getActivity(), DbSale.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (mAllProductsAdapter != null) {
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

    class CollectionSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Replaces any previous dialog, dismissing it first.
            newLoadingDialog();
            mLoadingDialog.setLoadingText(getString(R.string.loading_sales));
            mLoadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean didSync = true;

            try {
                // Any exception from the sync counts as a failed sync.
                didSync = SyncSales.syncCollection("medium", getActivity());
            } catch (Exception e) {
                // The sync failed
                didSync = false;
            }

            // Return the status of the sync
            return didSync;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            mLoadingDialog.hide();

            // Runs whether or not the sync succeeded, after the dialog is hidden.
            mCountDownToRequery.start();
        }
    }

    class AllProductsAdapter extends CursorAdapter {

        private boolean allowLoading = true;

        AllProductsAdapter(Context context, Cursor cursor, boolean autoRequery) {
            // autoRequery is false, so new data arrives only through swapCursor from the loaders.
            super(context, cursor, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {

            return LayoutInflater.from(context).inflate(R.layout.component_all_products_grid_item, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Get the content holder RelativeLayout for adding the onClick listener
            RelativeLayout contentHolder = (RelativeLayout) view.findViewById(R.id.content_holder);
            // Get the clickable overlay
            final ImageView clickableOverlay = (ImageView) contentHolder.findViewById(R.id.clickable_all_product_item);
            contentHolder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // On Click overlay
                    TextView saleId = (TextView) v.findViewById(R.id.product_title);
                    // product_title must sit inside content_holder. Its tag is the Long _id that
                    // bindView sets from column 0.
                    Long localSaleId = (Long) saleId.getTag();

                    // On click pass the current local sale id
                    Intent newIntent = new Intent();
                    newIntent.setClass(getActivity(), ProductStoryPagerActivity.class);
                    newIntent.putExtra("sale._id", localSaleId);
                    startActivity(newIntent);
                }
            });
            // Get the product description
            TextView mProductName = (TextView) view.findViewById(R.id.product_title);
            // Get the dividers
            View darkSpacer = (View)view.findViewById(R.id.dark_divider);
            View lightSpacer = (View)view.findViewById(R.id.light_divider);
            // Get the days left
            TextView daysLeft = (TextView) view.findViewById(R.id.days_left);
            LinearLayout daysLeftContainer = (LinearLayout) view.findViewById(R.id.days_left_container);
            // Add the local sale id to the tag of the product
            // description in case that the grid item is clicked
            // on
            mProductName.setTag(cursor.getLong(0));
            // Get the top padding for the sale
            View topSpacer = (View) view.findViewById(R.id.top_spacer);
            //Get the price
            TextView mProductPrice = (TextView) view.findViewById(R.id.product_price);
            // Get the product image
            RoundedCornerImageView productImg = (RoundedCornerImageView) view.findViewById(R.id.product_image);
            // The tag holds the same photo value that is queued for loading below.
            productImg.setTag(cursor.getString(7));
            // Set size of image
            productImg.getLayoutParams().width = gridViewWidth;
            // 16:9 box. For example, a 528 px width gives a height of 297.
            productImg.getLayoutParams().height = (gridViewWidth * 9) / 16;

            // Set the size of clickable overlay
            clickableOverlay.getLayoutParams().width = gridViewWidth;
            clickableOverlay.getLayoutParams().height = (gridViewWidth * 9) / 16;

            // Views are recycled, so the placeholder is set first to hide the previous item's
            // image until the new one loads.
            productImg.setImageResource(R.drawable.bg_dark_rounded_top);

            mDrawableManager.queue(new UIDrawableToLoad(cursor.getString(7), productImg, R.drawable.image_holder_3_2, false), context);

            mProductName.setText(cursor.getString(5));

            final Date currentDate = new Date();
            Date saleStartTime = new Date(cursor.getLong(12));
            Date saleEndTime = new Date(cursor.getLong(13));


            contentHolder.setBackgroundResource(R.drawable.clickable_orange_rounded);

            if (loggedIn) {
                // Show the price
                DecimalFormat df = new DecimalFormat("$0");
                mProductPrice.setText(df.format(cursor.getDouble(14)));

                darkSpacer.setVisibility(View.VISIBLE);
                lightSpacer.setVisibility(View.VISIBLE);
            }
            else {
                // Logged-out users see no price and no dividers.
                mProductPrice.setText("");

                darkSpacer.setVisibility(View.GONE);
                lightSpacer.setVisibility(View.GONE);
            }

            daysLeftContainer.setVisibility(View.GONE);

            int numberOfColumns = mGridViewAllProducts.getNumColumns();
            int cursorPosition = cursor.getPosition();


            // Check if the cursor position is in the first row
            if (cursorPosition < numberOfColumns) {
                // Show the top padding
                topSpacer.setVisibility(View.VISIBLE);
            }
            else {
                topSpacer.setVisibility(View.GONE);
            }

        }

        public void setAllowLoading(boolean allow) {
            allowLoading = allow;
        }

        public boolean isAllowLoading() {
            return allowLoading;
        }

        private void resizeDrawableOnCacheableImageView(CacheableImageView imageView, int height, int width) {

            Drawable drawable = imageView.getDrawable();

            if (drawable != null) {
                try {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

                    Bitmap bitmap = bitmapDrawable.getBitmap();

                    int bmWidth = bitmap.getWidth();
                    int bmHeight = bitmap.getHeight();

                    float xScale = (float) width / bmWidth;
                    float yScale = (float) height / bmHeight;
                    float scale = (xScale <= yScale) ? xScale : yScale;

                    Log.i("Test", "xScale = " + Float.toString(xScale));
                    Log.i("Test", "yScale = " + Float.toString(yScale));
                    Log.i("Test", "scale = " + Float.toString(scale));

                    // Now we create the matrix and set the scale
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);

                    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap,0,0,width,height,matrix,true);

                    bmWidth = scaledBitmap.getWidth();
                    bmHeight = scaledBitmap.getHeight();

                    BitmapDrawable scaledBitmapDrawable = new BitmapDrawable(scaledBitmap);

                    Log.i("Test", "scaled width = " + Integer.toString(bmWidth));
                    Log.i("Test", "scaled height = " + Integer.toString(bmHeight));

                    imageView.setImageDrawable(scaledBitmapDrawable);

                    // Set the width and height
                    LinearLayout.LayoutParams newLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    newLayoutParams.width = bmWidth;


                    newLayoutParams.height = bmHeight;

                    imageView.setLayoutParams(newLayoutParams);
                } catch (Exception e) {
                    if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                        Log.e(getTag(), "Failed to resize image", e);
                    }
                }
            }

        }
    }

    /**
     * Resumes image loading and queues the pending images
     * once the grid view stops scrolling.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only installed once the adapter exists, so the adapter is non-null here. Pending images
        // are queued only when scrolling stops while loading is disabled.
        if (scrollState == SCROLL_STATE_IDLE && !mAllProductsAdapter.isAllowLoading()) {
            mAllProductsAdapter.setAllowLoading(true);

            // Clears the manager's queue before the pending images are added back.
            mDrawableManager.clear();

            while (drawablesToLoad.size() > 0) {
                // pop takes from the head, so the list is drained as a stack.
                mDrawableManager.queue(drawablesToLoad.pop(), getActivity());
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    /**
     * State of scroll bundle to be passed
     */
    public ScrollState getScrollState() {
        int index = 0;
        int top = 0;
        if (mGridViewAllProducts != null) {
            index = mGridViewAllProducts.getFirstVisiblePosition();
            View view = mGridViewAllProducts.getChildAt(0);
            // A grid with no children yet gives offset 0.
            top = (view == null) ? 0 : view.getTop();
            return new ScrollState(mGridViewAllProducts.getFirstVisiblePosition(), top);
        }
        else {
            // Without a grid view the state is position 0, offset 0.
            return new ScrollState(0, 0);
        }

    }

    /**
     * Called when the pull to refresh view has determined that refresh
     * has started
     *
     * @param view - The Pull to Refresh View
     */
    @Override
    public void onRefreshStarted(View view) {

        // Execute the sync adapter
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean didSync = false;
                try {

                    // Only an exception marks the sync as failed; the return value of syncActive
                    // is not checked.
                    SyncSales.syncActive("medium", getActivity());

                    didSync = true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return didSync;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // The refresh indicator is cleared whether or not the sync succeeded.
                mPullToRefreshAttacher.setRefreshComplete();
                // A fragment the user has left has no loader manager to reload with.
                if (aBoolean && isAdded()) {
                    // initLoader alone would reuse the existing loader and its cached result.
                    // Destroying it first forces a new query. The adapter already exists, so that
                    // result is swapped in.
                    getLoaderManager().destroyLoader(LOADER_GET_ALL_SALES);
                    getLoaderManager().initLoader(LOADER_GET_ALL_SALES, null, saleCursorLoader);
                    getLoaderManager().getLoader(LOADER_GET_ALL_SALES);
                }
            }
        }.execute();
    }

    /**
     * Will wait 1/4 a second then restart the secondary sales loader.
     */
    CountDownTimer mCountDownToRequery = new CountDownTimer(250, 250) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            try {
                getLoaderManager().destroyLoader(LOADER_GET_ALL_SALES_2);
                getLoaderManager().initLoader(LOADER_GET_ALL_SALES_2, null, secondarySaleCursorLoader);
                getLoaderManager().getLoader(LOADER_GET_ALL_SALES_2);
            }
            catch (Exception e) {
                if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(TAG, "countdown for requery sales", e);
                }
            }
        }
    };
}
