/*
 * Pages through sale images in a ViewPager, with one page per section plus a leading page. Each
 * page is inflated on demand, its image path is picked from the matching section, and the image is
 * queued on the DrawableManager to load into that page's view. destroyItem removes the same view
 * that instantiateItem added to the container and returned.
 */
package com.dordanor.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordanor.R;
import com.dordanor.beans.SaleSection;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;

import java.util.ArrayList;

import uk.co.senab.bitmapcache.CacheableImageView;

public class CacheableImageViewGalleryPagerAdapter extends PagerAdapter {

	protected Context mContext;
    protected ArrayList<SaleSection> mSaleSections;
	protected DrawableManager mDrawableManager;
	
	public CacheableImageViewGalleryPagerAdapter(Context context, Cursor c, ArrayList<SaleSection> ss, DrawableManager dm) {
		mContext = context;
		this.mDrawableManager = dm;
		mSaleSections = ss;
	}
	
	@Override
	public int getCount() {
        // The extra page is the leading banner page, so 3 sections give 4 pages.
        return mSaleSections.size() + 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page is identified by its root view itself, which is the object instantiateItem
		// returns.
		return view == (View) object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = null;
        int actualPosition = 0;
        // the first page shows the first section's banner, the rest show each section's image
        if(position == 0) {
            actualPosition = position;
        } else {
            // Pages after the first shift back by one, so pages 0 and 1 both use section 0, and
            // page 3 uses section 2.
            actualPosition = position-1;
        }
        SaleSection ss = mSaleSections.get(actualPosition);
		v = LayoutInflater.from(mContext).inflate(R.layout.component_sale_image_pager_item, null);
        CacheableImageView productImage = (CacheableImageView) v.findViewById(R.id.sale_image);
        String path;

        if(position == 0) {
            // Falls back to the section image when the banner is null or its path is empty.
            if (ss.getBanner() != null && !TextUtils.isEmpty(ss.getBanner().getPath())) {
                path = ss.getBanner().getPath();
            } else {
                path = ss.getImage().getPath();
            }
        } else {
            path = ss.getImage().getPath();
        }
        // The view is tagged with its path before the load is queued with that same view as the
        // target.
        productImage.setTag(path);
        mDrawableManager.queue(new UIDrawableToLoad(path, productImage), mContext);
		((ViewPager)container).addView(v, 0);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object view) {
	    ((ViewPager)collection).removeView((View) view);
	}
}
