/*
 * Builds one page of a sale's story for a view pager and picks a layout by the section's type: a
 * title page, a text section over a background image, or a full-screen image. onCreate casts the
 * host activity to three callback interfaces, so the activity must implement all of them. Each
 * built page registers its views with the scroll manager under its pager index, and the two image
 * layouts ask the activity whether their background should start hidden. Screen width and height
 * are recorded in onCreate and again in onResume, and the two image layouts queue their background
 * loads through a DrawableManager at those sizes.
 */
package com.dordanor.ui.fragments;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordanor.R;
import com.dordanor.beans.Sale;
import com.dordanor.beans.SaleDisplaySection;
import com.dordanor.beans.SaleImageSection;
import com.dordanor.beans.SaleSection;
import com.dordanor.core.UIUtil;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;
import com.dordanor.enums.SaleSectionType;
import com.dordanor.ui.DordaNorUtil;
import com.dordanor.ui.activities.helpers.bean.ScrollSectionView;
import com.dordanor.ui.activities.interfaces.ScrollComponentsManagerInterface;
import com.dordanor.ui.activities.interfaces.SetViewPagerScrollableInterface;
import com.dordanor.ui.activities.interfaces.ShouldHideImageViewInterface;
import com.dordanor.ui.views.PausableScollView;

import uk.co.senab.bitmapcache.CacheableImageView;

public class ProductStorySectionFragment extends BaseFragment {
    /**
     * One key is used to read both the section and the pager index back from saved state.
     */
    private final static String KEY_CONTENT  = "ProductStorySectionFragment:Content";
    private SaleDisplaySection       mSaleSection;
    /**
     * Boxed, so it stays null unless newInstance or the saved-state branch sets it.
     */
    private Integer                  mViewPagerIndex;
    private ShouldHideImageViewInterface mShouldHideCacheableImageViewInterface;
    private ScrollComponentsManagerInterface mSrollComponentsManager;
    private SetViewPagerScrollableInterface mSetViewPagerScrollableInterface;
    private DrawableManager dManager;
    protected Typeface prentonRpCondBlack;
    /**
     * Both stay zero until onCreate records the screen size, and they are used as pixel sizes for
     * image layout and loading.
     */
    private int width = 0;
    private int height = 0;
    private boolean hasAnimatedIn = false;

    /**
     * The section and index are written straight into fields, not into an arguments bundle. A
     * fragment the system rebuilds with its no-argument constructor therefore starts with both
     * null.
     */
    public static ProductStorySectionFragment newInstance(SaleDisplaySection ss, int index) {
        ProductStorySectionFragment pssf = new ProductStorySectionFragment();
        pssf.mSaleSection = ss;
        pssf.mViewPagerIndex = index;
        return pssf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dManager = new DrawableManager(getActivity());
        // These three casts throw ClassCastException if the host activity lacks any of the
        // interfaces.
        mShouldHideCacheableImageViewInterface = (ShouldHideImageViewInterface)this.getActivity();
        mSrollComponentsManager = (ScrollComponentsManagerInterface)this.getActivity();
        mSetViewPagerScrollableInterface = (SetViewPagerScrollableInterface)this.getActivity();
        // The font is loaded from assets on every onCreate and is applied only to the title page's
        // subtitle.
        prentonRpCondBlack = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Prenton-RP-Cond-Black.otf");
        // Fragments get onCreateView before onResume, so the screen size is recorded here first.
        Point size = UIUtil.getScreenSize(getActivity());
        width = size.x;
        height = size.y;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen size in pixels is recorded again on every resume.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the user has rotated the screen, or the system has killed our fragment
        // we want to restore our sale, so they don't have to re-download it
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT)) {
            mSaleSection = savedInstanceState.getParcelable(KEY_CONTENT);
            mViewPagerIndex = savedInstanceState.getInt(KEY_CONTENT);
        }

        // If there is no saleSection, we can just return null
        if (mSaleSection == null) {
            // Returning null leaves the page empty, and it skips scroll registration and
            // setLightsOut.
            return null;
        }

        View v = null;

        // inflate an appropriate layout depending on the sale section
        LayoutInflater li = getActivity().getLayoutInflater();
        // Exactly one of three branches runs. A section of any other type leaves v null, and that
        // null is passed on to setLightsOut and returned.
        if (mSaleSection.getSectionType().equals(SaleSectionType.TITLE)) {
            // A TITLE section must really be a Sale; otherwise this cast throws.
            Sale tmpSection = (Sale)mSaleSection;
            v = li.inflate(R.layout.component_sale_title_section, null);

            // get days left
            Integer daysLeft = tmpSection.getDaysLeft();

            CacheableImageView imgBg = (CacheableImageView)v.findViewById(R.id.image_bg);

            TextView sectionId = (TextView)v.findViewById(R.id.section_id);
            // In every layout the section_id view holds the section identifier as its tag, not as
            // its text.
            sectionId.setTag(tmpSection.getSaleSectionIdentifier());

            TextView overlay = (TextView)v.findViewById(R.id.overlay);

            LinearLayout sectionContentHolder = (LinearLayout)v.findViewById(R.id.title_section_content_holder);

            // The title page registers the overlay and the content holder with a null third view
            // and the banner photo path. No image load is queued for this page.
            mSrollComponentsManager.addScrollComponents(new ScrollSectionView(overlay, sectionContentHolder, null, ((Sale)mSaleSection).getBannerPhoto().getPath()), mViewPagerIndex);

            overlay.setVisibility(View.VISIBLE);

            TextView tv = (TextView)v.findViewById(R.id.image_title);
            // With 3 days left the text is "3" plus the days_left string, and with 1 day left it
            // is "1" plus day_left. With 0 it shows last_day, and a negative count leaves the text
            // empty.
            if (daysLeft >= 1) {
                if (daysLeft == 1) {
                    tv.setText(String.format("%s %s", daysLeft.toString(), getString(R.string.day_left)));
                } else {
                    tv.setText(String.format("%s %s", daysLeft.toString(), getString(R.string.days_left)));
                }
            } else if (daysLeft.equals(0)) {
                tv.setText(getString(R.string.last_day));
            } else {
                tv.setText("");
            }

            // Only layout variants that contain a long_blurb view get blurb text; the other
            // variants skip this step.
            if (v.findViewById(R.id.long_blurb) != null) {
                TextView lb = (TextView)v.findViewById(R.id.long_blurb);
                lb.setText(tmpSection.getShortBlurb());
            }

            TextView subTitle = (TextView)v.findViewById(R.id.image_subtitle);
            subTitle.setText(tmpSection.getLongHeadline());
            subTitle.setTypeface(prentonRpCondBlack);

            TextView producerCredit = (TextView)v.findViewById(R.id.image_producer_credit);
            producerCredit.setText("Designed by " + tmpSection.getProducer().getName());

            // The background image is always hidden on the title page, whatever the activity would
            // answer.
            imgBg.setVisibility(View.GONE);

        } else if (mSaleSection.getSectionType().equals(SaleSectionType.SECTION)) {
            SaleSection tmpSection = (SaleSection)mSaleSection;
            v = li.inflate(R.layout.component_sale_section, null);

            CacheableImageView iv = (CacheableImageView)v.findViewById(R.id.image_bg);

            TextView sectionId = (TextView)v.findViewById(R.id.section_id);
            sectionId.setTag(tmpSection.getSaleSectionIdentifier());

            TextView overlay = (TextView)v.findViewById(R.id.overlay);

            // The same image path is used as the view's tag, in the scroll registration and in the
            // queued load.
            iv.setTag(tmpSection.getImage().getPath());

            TextView title = (TextView)v.findViewById(R.id.section_title);
            TextView content = (TextView)v.findViewById(R.id.section_text);
            CacheableImageView img = (CacheableImageView)v.findViewById(R.id.section_image);
            // The icon is chosen from the content header text, in its white variant.
            img.setImageResource(DordaNorUtil.getResourceIdForSectionName(tmpSection.getContentHeader(), DordaNorUtil.WHITE_ICON));

            // The inner scroll view is handed the activity, the scroll-toggle interface and the
            // pager from the host.
            PausableScollView textScroll = (PausableScollView)v.findViewById(R.id.sale_section_scrollview);
            textScroll.setActivity(getActivity());
            textScroll.setScrollableViewPagerInterface(mSetViewPagerScrollableInterface);
            textScroll.setViewPager(mSetViewPagerScrollableInterface.getViewPager());

            // The section layout registers five items: overlay, title, text, background view and
            // image path.
            mSrollComponentsManager.addScrollComponents(new ScrollSectionView(overlay, title, content, iv, tmpSection.getImage().getPath()), mViewPagerIndex);

            // The background load is sized to the recorded screen height and width.
            dManager.queue(
                    new UIDrawableToLoad(tmpSection.getImage().getPath(), iv, height, width, false),
                    getActivity()
            );

            title.setText(tmpSection.getContentHeader());

            // Section content is HTML; fromHtml turns its tags into styled spans for the TextView.
            Spanned spn = Html.fromHtml(tmpSection.getContent());

            content.setText(spn);

            // Visibility is decided per pager index by the activity, after the load has been
            // queued, so a hidden view still has its image loading.
            if (mShouldHideCacheableImageViewInterface.shouldHideBackgroundImage(mViewPagerIndex)) {
                iv.setVisibility(View.GONE);
            } else {
                iv.setVisibility(View.VISIBLE);
            }

        } else if (mSaleSection.getSectionType().equals(SaleSectionType.IMAGE)) {
            SaleImageSection tmpSection = (SaleImageSection)mSaleSection;
            v = li.inflate(R.layout.component_sale_image_section, null);

            CacheableImageView iv = (CacheableImageView)v.findViewById(R.id.image_bg);

            TextView sectionId = (TextView)v.findViewById(R.id.section_id);
            sectionId.setTag(tmpSection.getSaleSectionIdentifier());
            iv.setTag(tmpSection.getImageUrl());

            // The image fills the recorded screen size.
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(width, height);
            iv.setLayoutParams(imgParams);

            // Height comes before width here, in the same order as the section branch.
            dManager.queue(
                    new UIDrawableToLoad(tmpSection.getImageUrl(), iv, height, width, false),
                    getActivity()
            );

            if (mShouldHideCacheableImageViewInterface.shouldHideBackgroundImage(mViewPagerIndex)) {
                iv.setVisibility(View.GONE);
            } else {
                iv.setVisibility(View.VISIBLE);
            }

            TextView overlay = (TextView)v.findViewById(R.id.overlay);
            // The overlay is hidden on image pages but is still registered below.
            overlay.setVisibility(View.GONE);

            mSrollComponentsManager.addScrollComponents(new ScrollSectionView(overlay, null, iv, tmpSection.getImageUrl()), mViewPagerIndex);
        }

        // This runs for every branch, including the case where v is null.
        setLightsOut(v);

        return v;
    }

    /**
     * Can be null when the fragment was created without newInstance.
     */
    public Integer getViewPagerIndex() {
        return mViewPagerIndex;
    }
}
