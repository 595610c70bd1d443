/*
 * Shows a swipeable image gallery for one sale. `onCreate` reads the sale id and starting index
 * from the activity intent and starts loader 100 to fetch the sale. When the sale arrives, it
 * starts loader 101 to fetch the sale's sections. That callback builds the indicator row and the
 * `ViewPager` adapter, then jumps to the requested index. The pager is sized to the screen width
 * with a 16:9 height, and loader 101 is destroyed on every pause.
 */
package com.dordanor.ui.fragments;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.beans.Sale;
import com.dordanor.beans.SaleSection;
import com.dordanor.core.UIUtil;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;
import com.dordanor.ui.cursorloaders.ProductStoryCursorLoader;
import com.dordanor.ui.cursorloaders.SaleCursorLoader;
import com.dordanor.ui.cursorloaders.interfaces.OnLoadedSaleListener;
import com.dordanor.ui.cursorloaders.interfaces.OnLoadedSaleSectionsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.senab.bitmapcache.CacheableImageView;

public class ProductGalleryFragment extends BaseFragment {
    private final String TAG = ProductGalleryFragment.class.getName();
    protected Sale mSale;
    protected Long currentLocalSaleId;
    protected ArrayList<SaleSection> mSaleSections;
    /**
     * Maps each page position to its indicator view, one per page. It is created in `onCreateView`
     * and filled when the sections load.
     */
    protected HashMap<Integer, View> mImagePageViewIndicators;
    /**
     * The page to select once the pager is built. It comes from the intent's `"index"` extra and
     * defaults to 0.
     */
    protected Integer photoIndex;
    protected CacheableImageViewPagerAdapter mCacheableImageViewPagerAdapter;
    protected DrawableManager mDrawableManager;
    protected ViewPager mProductStoryCacheableImageViewPager;
    protected LinearLayout mCacheableImageViewPagerStatusDisplay;
    protected Typeface prentonRpCondBlack;

    protected int topImageHeight = 0;
    protected int topImageWidth = 0;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this must stay.
     */
    public ProductGalleryFragment(){}

    public Sale getSale(){
        return mSale;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_gallery, null);
        mProductStoryCacheableImageViewPager = (ViewPager) v.findViewById(R.id.product_gallery_image_view_pager);
        mCacheableImageViewPagerStatusDisplay = (LinearLayout) v.findViewById(R.id.pager_status_display);
        mImagePageViewIndicators = new HashMap<Integer, View>();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras. If `"sale._id"` is absent, `getLong` returns 0.
        currentLocalSaleId = getActivity().getIntent().getExtras().getLong("sale._id");
        photoIndex = getActivity().getIntent().getExtras().getInt("index", 0);
        prentonRpCondBlack = Typeface.createFromAsset(
                getActivity().getAssets(),
                "fonts/Prenton-RP-Cond-Black.otf"
        );
        mDrawableManager = new DrawableManager(getActivity());
        startSaleLoader();

        Point pageSize = UIUtil.getScreenSize(getActivity());
        topImageWidth = pageSize.x;
        // 16:9 image area
        topImageHeight = pageSize.x * 9 / 16;
    }


    @Override
    public void onResume() {
        super.onResume();
        setLightsOut(mProductStoryCacheableImageViewPager);
    }

    private void startSaleLoader() {
        // The adapter is only created inside the sections callback. So on the first call the sale
        // loader starts, and once a pager exists the adapter is just told to refresh.
        if (mCacheableImageViewPagerAdapter == null) {
            SaleCursorLoader scl = new SaleCursorLoader(
                    getActivity(),
                    currentLocalSaleId,
                    new OnLoadedSaleListener() {
                        @Override
                        public void onLoad(Sale cSale) {
                            mSale = cSale;
                            startPagerLoader();

                        }
                    }
            );

            getLoaderManager().initLoader(100, null, scl);

            getLoaderManager().getLoader(100);
        } else {
            mCacheableImageViewPagerAdapter.notifyDataSetChanged();
        }
    }

    private void startPagerLoader() {
        ProductStoryCursorLoader pscl = new ProductStoryCursorLoader(
                getActivity(),
                new ListView(getActivity()),
                mSale,
                new OnLoadedSaleSectionsListener() {
                    @Override
                    public void onLoad(ArrayList<SaleSection> cSaleSections) {
                        try {

                            mSaleSections = cSaleSections;
                            final LayoutInflater mInflater = getLayoutInflater(null);

                            mCacheableImageViewPagerStatusDisplay.removeAllViewsInLayout();
                            // Creates one indicator per page, which is `size() + 1` because the
                            // first section gets two pages. With 3 sections this makes 4
                            // indicators keyed 0 to 3, and the one at 0 starts active.
                            for (int j = 0; j < mSaleSections.size() + 1; j++) {
                                View v = mInflater.inflate(
                                        R.layout.component_image_view_pager_status,
                                        null
                                );
                                mImagePageViewIndicators.put(j, v);
                                mCacheableImageViewPagerStatusDisplay.addView(v);
                                if (j == 0) {
                                    ((CacheableImageView) v.findViewById(R.id.view_pager_status_image))
                                            .setImageResource(R.drawable.bg_view_pager_rectangle_active);
                                }

                            }
                            mCacheableImageViewPagerStatusDisplay.bringToFront();

                            // Applies the width and 16:9 height computed in `onCreate` to the
                            // pager's layout params.
                            mProductStoryCacheableImageViewPager.getLayoutParams().height = topImageHeight;
                            mProductStoryCacheableImageViewPager.getLayoutParams().width = topImageWidth;

                            mCacheableImageViewPagerAdapter = new CacheableImageViewPagerAdapter();
                            mProductStoryCacheableImageViewPager.setAdapter(mCacheableImageViewPagerAdapter);

                            mProductStoryCacheableImageViewPager.setOnPageChangeListener(
                                    new ViewPager.OnPageChangeListener() {
                                        @Override
                                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                        }

                                        @Override
                                        public void onPageSelected(int position) {
                                            // All indicators are reset to inactive and then the
                                            // selected one is marked active. This relies on the
                                            // map keys matching the pager positions.
                                            for (Map.Entry<Integer, View> entry : mImagePageViewIndicators.entrySet()) {
                                                ((CacheableImageView) entry.getValue().findViewById(R.id.view_pager_status_image))
                                                        .setImageResource(R.drawable.bg_view_pager_rectangle);
                                            }

                                            ((CacheableImageView) mImagePageViewIndicators.get(position).findViewById(R.id.view_pager_status_image))
                                                    .setImageResource(R.drawable.bg_view_pager_rectangle_active);
                                        }

                                        @Override
                                        public void onPageScrollStateChanged(int state) {
                                        }
                                    }
                            );

                            // The starting index comes from the intent. `ViewPager` clamps it to
                            // the range of existing pages, and the change to that page is
                            // animated.
                            mProductStoryCacheableImageViewPager.setCurrentItem(photoIndex, true);
                        }
                        catch (Exception ex) {
                            // If any step of building the pager fails, the error is only logged,
                            // and only when the flag is set. The gallery then stays empty.
                            if(Constants.THROW_CAUGHT_EXCEPTIONS)
                                Log.e(getTag(), "Product Story Error", ex);
                        }
                    }
                }
        );

        getLoaderManager().initLoader(101, null, pscl);
        getLoaderManager().getLoader(101);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Only the sections loader is torn down here; loader 100 for the sale is left in
            // place.
            getLoaderManager().destroyLoader(101);
        }
        catch (Exception ex) {
            if(Constants.THROW_CAUGHT_EXCEPTIONS)
                Log.e(TAG, "", ex);
        }
    }

    /**
     * Has one more page than there are sections. Positions 0 and 1 both use section 0: position 0
     * prefers its banner and position 1 shows its image. With 3 sections, the pages are section
     * 0's banner, then section 0's image, then sections 1 and 2.
     */
    class CacheableImageViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mSaleSections.size() + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is the view itself, because `instantiateItem` returns the
            // inflated view.
            return view == (View) o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            SaleSection ss;
            int actualPosition;
            // Shifts every position after 0 back by one, so that both 0 and 1 resolve to section
            // index 0.
            if (position == 0) {
                actualPosition = position;
            } else {
                actualPosition = position - 1;
            }
            // With no sections the gallery is closed, as the story's pager does, and null is
            // returned without adding any view to the pager.
            if (mSaleSections.size() == 0) {
                getActivity().finish();
                return null;
            }
            ss = mSaleSections.get(actualPosition);

            View v = LayoutInflater.from(getActivity()).inflate(
                    R.layout.component_sale_image_pager_item,
                    null
            );

            CacheableImageView productImage = (CacheableImageView) v.findViewById(R.id.sale_image);

            String path;
            // The banner is used only on page 0, and only when the section has a banner with a
            // non-empty path. Otherwise the section image path is used.
            if (position == 0 && ss.getBanner() != null && !TextUtils.isEmpty(ss.getBanner().getPath())) {
                path = ss.getBanner().getPath();
            } else {
                path = ss.getImage().getPath();
            }

            productImage.setTag(path);
            // The image is queued for asynchronous loading into the view, with the path stored as
            // the view's tag just before.
            mDrawableManager.queue(
                    new UIDrawableToLoad(
                            path,
                            productImage
                    ),
                    getActivity()
            );

            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }
    }
}
