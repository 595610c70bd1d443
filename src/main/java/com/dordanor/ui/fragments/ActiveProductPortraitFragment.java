/*
 * Shows up to ten sales of the collection, feature and past-feature types as a list of image
 * cards, latest end time first, and opens the product story screen for a tapped card. The hosting
 * activity must implement SaleInformationListener, which is told when the query returns nothing,
 * and PullToRefreshProvider, whose attacher triggers a background re-sync that restarts the
 * loader. The loader callbacks create ActiveSaleCursorAdapter once and swap new cursors into it
 * afterwards. bindView fills each recycled row through a ViewHolder kept in the row's tag.
 */
package com.dordanor.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordanor.DordaNorApp;
import com.dordanor.R;
import com.dordanor.core.UIUtil;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;
import com.dordanor.data.SyncSales;
import com.dordanor.data.provider.model.DbSale;
import com.dordanor.enums.SaleProductType;
import com.dordanor.ui.DordaNorUtil;
import com.dordanor.ui.activities.ProductStoryPagerActivity;
import com.dordanor.ui.activities.interfaces.PullToRefreshProvider;
import com.dordanor.ui.activities.interfaces.SaleInformationListener;

import java.util.Date;
import java.util.Random;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import uk.co.senab.bitmapcache.CacheableImageView;

public class ActiveProductPortraitFragment extends BaseFragment
        implements PullToRefreshAttacher.OnRefreshListener {
    private final String TAG = ActiveProductPortraitFragment.class.getName();

    /**
     * Taken from the hosting activity in onCreate; the cast throws if the activity does not
     * implement the interface.
     */
    SaleInformationListener mSaleInformationListener;

    protected final int LOADER_ACTIVE_PRODUCTS = 1;

    protected ListView mActiveListView;
    protected DrawableManager mDrawableManager;
    /**
     * Screen size in pixels and the derived card image height, all filled in onResume; bindView
     * reads imageHeight, so a row bound before onResume gets a height of 0.
     */
    protected int width = 0, height = 0,
            imageHeight = 0;

    protected Typeface prentonRpCondBlack;

    private ActiveSaleCursorAdapter mActiveSaleCursorAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDrawableManager = new DrawableManager(getActivity());

        prentonRpCondBlack =
                Typeface.createFromAsset(getActivity().getAssets(), "fonts/Prenton-RP-Cond-Black.otf");

        mSaleInformationListener = ((SaleInformationListener) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params on the layout's root are not resolved
        // against a container.
        View v = inflater.inflate(R.layout.fragment_active_product_portrait, null);
        mActiveListView = (ListView) v.findViewById(R.id.active_product_list);
        mActiveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // bindView sets a ViewHolder as the tag of every row, and its sale id is the one
                // last bound, so the tap opens that row's sale.
                ViewHolder vh = (ViewHolder) view.getTag();

                Intent newIntent = new Intent();
                newIntent.setClass(getActivity(), ProductStoryPagerActivity.class);
                // The extra key is the column name; the receiving activity must read it under the
                // same key.
                newIntent.putExtra("sale._id", vh.getSaleId());
                startActivity(newIntent);
            }
        });
        return v;
    }


    /**
     * initLoader reuses an existing loader with this id and its last result instead of querying
     * again; the refresh path destroys the loader first to force a new query.
     */
    public void startListCursor() {
        getLoaderManager().initLoader(LOADER_ACTIVE_PRODUCTS, null, activeSaleLoader);
        getLoaderManager().getLoader(LOADER_ACTIVE_PRODUCTS);
    }


    private PullToRefreshAttacher mPullToRefreshAttacher;

    @Override
    public void onResume() {
        super.onResume();
        //setup our view dimensions
        Point size = UIUtil.getScreenSize(getActivity());
        // imageHeight below divides before it multiplies, so it truncates early: a 1080-pixel
        // width gives 1080/16 = 67, then 67*9 = 603 rather than 607.
        width = size.x;
        height = size.y;
        // 16:9 image area
        imageHeight = width / 16 * 9;

        setLightsOut(mActiveListView);

        // Registered again on each resume, with this fragment as the refresh listener.
        mPullToRefreshAttacher = ((PullToRefreshProvider) getActivity()).get();
        mPullToRefreshAttacher.addRefreshableView(mActiveListView, this);
    }

    @Override
    public void onRefreshStarted(View view) {
        // The sync runs off the main thread; doInBackground returns whether it finished without an
        // exception.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    SyncSales.syncFirst5("medium", null, getActivity());
                } catch (Exception exc) {
                    exc.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean synced) {
                super.onPostExecute(synced);
                // The indicator stops whether or not the sync worked; only a successful sync
                // reloads the list.
                mPullToRefreshAttacher.setRefreshComplete();
                // A fragment the user has left has no loader manager to reload with.
                if (synced && isAdded()) {
                    // Destroying the loader before starting makes initLoader build a fresh
                    // CursorLoader, so the newly synced rows are queried.
                    getLoaderManager().destroyLoader(LOADER_ACTIVE_PRODUCTS);
                    startListCursor();
                }
            }
        }.execute();
    }


    LoaderManager.LoaderCallbacks<Cursor> activeSaleLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // bindView reads these by position: 0 _id, 3 long_headline, 5 short_headline, 7
            // feature_photo, 11 producer.name and 13 end_time as epoch milliseconds.
            String[] projection = new String[]{
                    "sale._id",
                    "sale.server_id",
                    "sale.identifier",
                    "sale.long_headline",
                    "sale.long_blurb",
                    "sale.short_headline",
                    "sale.short_blurb",
                    "sale.feature_photo",
                    "sale.share_photo",
                    "sale.share_text",
                    "sale.producer_id",
                    "producer.name",
                    "sale.top_level_price",
                    "sale.end_time"
            };
            // Each of the three placeholders is bound to one sale type value, so a row matches any
            // of them. LIMIT 10 travels inside the sort order string and caps the rows only if the
            // provider places that string in its ORDER BY clause.
            return new CursorLoader(getActivity(), DbSale.CONTENT_URI, projection,
                    String.format(" ( %s = ? OR %s = ? OR %s = ? )  ",
                            "sale.sale_type", "sale.sale_type", "sale.sale_type"),
                    new String[]{SaleProductType.COLLECTION.valueOf(),
                            SaleProductType.FEATURE.valueOf(),
                            SaleProductType.PAST_FEATURE_SALE.valueOf()
                    }, "sale.end_time DESC LIMIT 10");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
            // An empty result is reported to the activity, but the adapter is still created or
            // updated with the empty cursor.
            if (c.getCount() == 0)
                mSaleInformationListener.noSaleData();
            // The adapter is built on the first load and reused after that; changeCursor closes
            // the cursor it replaces.
            if (mActiveSaleCursorAdapter != null) {
                mActiveSaleCursorAdapter.changeCursor(c);
                mActiveSaleCursorAdapter.notifyDataSetChanged();
            } else {
                mActiveSaleCursorAdapter = new ActiveSaleCursorAdapter(getActivity(), c, false);
                mActiveListView.setAdapter(mActiveSaleCursorAdapter);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The loader closes its cursor, so the list lets go of it until the new load comes.
            mActiveSaleCursorAdapter.changeCursor(null);
        }
    };


    class ActiveSaleCursorAdapter extends CursorAdapter {

        ActiveSaleCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return LayoutInflater.from(context).inflate(R.layout.component_active_product_list_item, null);
        }

        @Override
        public int getViewTypeCount() {
            // All rows use the single list-item layout, so any recycled view fits any row.
            return 1;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Recycled rows carry their ViewHolder in the tag. If the holder already shows this
            // row's sale id, the whole bind is skipped; otherwise the id is updated and the row is
            // rebound below. A fresh row looks up its views once and stores a new holder.
            ViewHolder vh = null;
            if (view.getTag() != null) {
                vh = (ViewHolder) view.getTag();
                if (vh.getSaleId() == cursor.getLong(0))
                    return;
                else
                    vh.setSaleId(cursor.getLong(0));
            } else {
                CacheableImageView productPhoto = (CacheableImageView) view.findViewById(R.id.image_bg);
                CacheableImageView imageGradient = (CacheableImageView) view.findViewById(R.id.image_gradient);
                TextView productText = (TextView) view.findViewById(R.id.sale_title);
                TextView producerText = (TextView) view.findViewById(R.id.sale_producer);
                vh = new ViewHolder(cursor.getLong(0), productPhoto, imageGradient, productText, producerText);
                view.setTag(vh);
            }
            // The URL goes into the photo's tag and a load for it is queued with the
            // DrawableManager; the holder keeps its own UIDrawableToLoad for the same URL, which
            // ScrollingAsyncTask reads.
            String url = cursor.getString(7);
            vh.getProductPhoto().setTag(url);
            vh.getProductPhoto().getLayoutParams().height = imageHeight;
            vh.getImageGradient().getLayoutParams().height = imageHeight;
            vh.setUiDrawableToLoad(new UIDrawableToLoad(url, vh.getProductPhoto(), false));
            ActiveProductPortraitFragment.this.mDrawableManager.queue(new UIDrawableToLoad(url, vh.getProductPhoto(), false), context);

            vh.getProductText().setTypeface(prentonRpCondBlack);
            // Joins the producer name and the days-left text for the sale's end time as "name |
            // text", and the designed-by string is then put in front of it.
            String producerName = String.format("%s | %s", cursor.getString(11),
                    DordaNorUtil.getDaysLeftString(new Date(cursor.getLong(13)), getActivity()));
            cursor.getString(3);
            String shortHeadline = cursor.getString(5);
            if (producerName != null && !TextUtils.isEmpty(producerName)) {
                vh.getProducerText().setText(String.format("%s %s", getString(R.string.designed_by), producerName));
            } else {
                vh.getProducerText().setText("");
            }
            vh.getProductText().setText(shortHeadline);
        }
    }

    /**
     * Asynchronously loads the product image for the scrolling state
     */
    class ScrollingAsyncTask extends AsyncTask<ViewHolder, Void, CacheableBitmapDrawable> {

        private final BitmapLruCache mCache;
        private ViewHolder mViewHolder;

        /**
         * Works on the holder given here; doInBackground ignores its varargs and reads this
         * holder's UIDrawableToLoad, so setUiDrawableToLoad must be called first.
         */
        ScrollingAsyncTask(Context ctx, ViewHolder vh) {
            mCache = DordaNorApp.getApplication(ctx).getBitmapCache();
            mViewHolder = vh;
        }

        @Override
        protected void onPreExecute() {
            mViewHolder.getProductPhoto().setImageResource(R.drawable.bg_loading_image_watermark);
        }

        @Override
        protected CacheableBitmapDrawable doInBackground(ViewHolder... holders) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores each pixel in two bytes instead of four and drops alpha; a sample
            // size of 1 keeps full resolution.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            options.inSampleSize = 1;
            return mCache.get(mViewHolder.getUiDrawableToLoad().getUrl(), options);
        }

        @Override
        protected void onPostExecute(CacheableBitmapDrawable cacheableBitmapDrawable) {
            // Runs back on the main thread; whatever the cache returned, null included, replaces
            // the loading watermark.
            mViewHolder.getProductPhoto().setImageDrawable(cacheableBitmapDrawable);
        }
    }

    /**
     * View Holder used when recycling views in a list view
     */
    class ViewHolder {
        /**
         * The sale id last bound to this row; bindView compares it to skip rebinding the same
         * sale.
         */
        private Long saleId;
        /**
         * The id the holder was created with; setSaleId leaves it unchanged.
         */
        private Long originalSaleId;
        private CacheableImageView productPhoto, imageGradient;
        private TextView productText, producerText;
        private Integer randomId;
        /**
         * Set by bindView for the row's photo URL and read by ScrollingAsyncTask.
         */
        private UIDrawableToLoad uiDrawableToLoad;

        ViewHolder(Long sale, CacheableImageView prod, CacheableImageView imgGrad
                , TextView prodCaption, TextView producerText) {
            this.saleId = sale;
            this.productPhoto = prod;
            this.imageGradient = imgGrad;
            this.productText = prodCaption;
            this.producerText = producerText;
            this.originalSaleId = sale;
            this.randomId = new Random().nextInt(5000);
        }

        Long getSaleId() {
            return saleId;
        }

        Long getOriginalSaleId() {
            return originalSaleId;
        }

        void setSaleId(Long saleId) {
            this.saleId = saleId;
        }

        CacheableImageView getProductPhoto() {
            return productPhoto;
        }

        CacheableImageView getImageGradient() {
            return imageGradient;
        }

        TextView getProductText() {
            return productText;
        }

        TextView getProducerText() {
            return producerText;
        }

        Integer getRandomId() {
            return randomId;
        }

        UIDrawableToLoad getUiDrawableToLoad() {
            return uiDrawableToLoad;
        }

        void setUiDrawableToLoad(UIDrawableToLoad uiDrawableToLoad) {
            this.uiDrawableToLoad = uiDrawableToLoad;
        }
    }
}
