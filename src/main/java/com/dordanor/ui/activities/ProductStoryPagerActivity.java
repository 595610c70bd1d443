/*
 * Presents a sale's product story. In landscape it is a vertical pager of section pages over two
 * stacked background images, beside a left table of contents. In portrait it hands the local sale
 * id to an embedded fragment. Each resume resolves that id from the intent, or from an identifier
 * looked up in the local database and the sales API, and setup runs only once a positive id
 * exists. onSectionAddComplete builds the contents list from sections filled through addSection. A
 * one-shot cursor loader sets the action bar price or wait-list option, and page callbacks swap
 * backgrounds, overlays and fade alphas by page parity.
 */
package com.dordanor.ui.activities;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordanor.Constants;
import com.dordanor.MainActivity;
import com.dordanor.R;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.Sale;
import com.dordanor.beans.SaleDisplaySection;
import com.dordanor.beans.SaleImageSection;
import com.dordanor.beans.SaleSection;
import com.dordanor.core.UIUtil;
import com.dordanor.core.util.BaseUtil;
import com.dordanor.core.util.Event;
import com.dordanor.core.util.sql.DordaNorDB;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;
import com.dordanor.data.api.SalesApiHandler;
import com.dordanor.data.provider.model.DbSale;
import com.dordanor.enums.SaleProductType;
import com.dordanor.enums.SaleSectionType;
import com.dordanor.ui.DordaNorUtil;
import com.dordanor.ui.activities.helpers.bean.ScrollSectionView;
import com.dordanor.ui.activities.interfaces.GetShareTextInterface;
import com.dordanor.ui.activities.interfaces.ScrollComponentsManagerInterface;
import com.dordanor.ui.activities.interfaces.SetViewPagerScrollableInterface;
import com.dordanor.ui.activities.interfaces.ShouldHideImageViewInterface;
import com.dordanor.ui.activities.interfaces.TrackPageSectionInterface;
import com.dordanor.ui.activities.interfaces.UpdateBackgroundImageListener;
import com.dordanor.ui.fragments.ProductStoryPortraitFragment;
import com.dordanor.ui.fragments.adapters.ProductStorySectionFragmentAdapter;
import com.dordanor.ui.st.PageDirectionTracker;
import com.dordanor.ui.views.PausableDirectionalViewPager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import uk.co.senab.bitmapcache.CacheableImageView;

public class ProductStoryPagerActivity extends BaseFragmentActivity implements UpdateBackgroundImageListener,
		ShouldHideImageViewInterface, SetViewPagerScrollableInterface, TrackPageSectionInterface,
		ScrollComponentsManagerInterface {

	private final String TAG = ProductStoryPagerActivity.class.getName();

	/**
	 * Section ids in the order addSectionId receives them; onPageScrolled uses their count as a
	 * page bound, and shouldHideBackgroundImage reads entries by page index.
	 */
	protected ArrayList<String> sectionIds;
	/**
	 * Scroll views indexed by pager page; may hold null placeholders for pages not yet registered
	 * (see addScrollComponents).
	 */
	protected ArrayList<ScrollSectionView> sectionViews;
	/**
	 * Page selected before the current one; written at the end of onPageSelected and read by
	 * shouldHideBackgroundImage to tell forward from backward moves.
	 */
	private int previousPageIndex = 0;
	protected PausableDirectionalViewPager mPager;
	protected ProductStorySectionFragmentAdapter mFragmentAdapter;

	/**
	 * Section-id label and image_bg overlay of the most recently selected page; onPageSelected
	 * shifts them into mPrevSectionId and mPrevVariableOverlayBg before replacing them.
	 */
	protected TextView mSectionId;
	protected CacheableImageView mVariableOverlayBg;
	/**
	 * Two stacked backgrounds. mBackgroundImage follows the selected section's image through
	 * update. mBackgroundImage2 shows the preceding page's image and is shown or hidden by page
	 * parity while scrolling.
	 */
	protected CacheableImageView mBackgroundImage;
	protected CacheableImageView mBackgroundImage2;
	protected DrawableManager mDrawableManger;

	/**
	 * Display sections in the order addSection receives them; read by the share text and by the
	 * table of contents.
	 */
	protected ArrayList<SaleDisplaySection> sections;

	protected TextView mPrevSectionId;
	protected CacheableImageView mPrevVariableOverlayBg;

	protected LinearLayout mLeftTableOfContents;

	/**
	 * Set only when the price loader takes the wait-list branch; UpdateLocalSaleTask reuses it if
	 * the refreshed sale is sold out.
	 */
	private boolean alreadyInWaitlist = false;
	private final int PRICE_LOADER = 11;
	/**
	 * Screen size in pixels, passed as the decode size for background images.
	 */
	private int screenHeight = 0;
	private int screenWidth = 0;

	/**
	 * One-shot flags: the first lets mHideOverLayBgTimer copy an overlay into the main background
	 * once, the second lets onPageSelected seed mBackgroundImage2 with the previous overlay once.
	 */
	private boolean firstTimeThrough = true;
	private boolean firstTimeThroughTwo = true;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_product_story_pager);
		mDrawableManger = new DrawableManager(this);

		mShoppingCartHelper.setup((RelativeLayout) findViewById(R.id.add_to_cart_modal),
				(TextView) findViewById(R.id.cart_count_pill));

		mFloatingActionBarHelper.setup((RelativeLayout) findViewById(R.id.action_bar_container));

		mFloatingActionBarHelper.setCartTextVisibility();

		// Stored before any image is queued, since update and the page listener pass these sizes
		// to the drawable manager.
		final Point p = UIUtil.getScreenSize(this);
		screenHeight = p.y;
		screenWidth = p.x;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the share interface, price loader and portrait loader start are
		// set up again each time; setupLandscapeMode guards itself against rebuilding the pager.
		determineCurrentLocalSaleId();
	}

	private void performSetupPostSaledId() {

		// The share text is three strings: the sale's share text, a product URL built from its
		// identifier, and its short headline.
		mFloatingActionBarHelper.setGetShareTextInterface(new GetShareTextInterface() {
			@Override
			public String[] getShareText() {
				try {
					// With landscape sections registered, the first TITLE section supplies the
					// Sale; with none registered, the portrait fragment's sale is used. Null comes
					// back when no TITLE section exists or any step throws, for example when there
					// is no portrait fragment.
					if (sections != null && sections.size() > 0) {
						for (SaleDisplaySection sect : sections) {
							if (sect.getSectionType().equals(SaleSectionType.TITLE)) {
								Sale s = (Sale) sect;
								return new String[] {
										s.getShareText(),
										String.format("https://store.example/p/%s", s.getIdentifier()),
										s.getShortHeadline()
								};
							}
						}
						return null;
					}
					else {
						final ProductStoryPortraitFragment frag = (ProductStoryPortraitFragment) getSupportFragmentManager()
								.findFragmentById(R.id.fr_active_product_portrait);
						final Sale s = frag.getSale();
						return new String[] {
								s.getShareText(),
								String.format("https://store.example/p/%s", s.getIdentifier()),
								s.getShortHeadline()
						};
					}
				} catch (Exception ex) {
					if (Constants.THROW_CAUGHT_EXCEPTIONS)
						Log.e(TAG, "product story pager", ex);
				}
				return null;
			}
		});

			/*
			 * Create the loader that will get the current price for the sale, in order to properly update the floating
			 * action bar with the current price
			 */
		getSupportLoaderManager().initLoader(PRICE_LOADER, null, priceOfSaleLoader);
		getSupportLoaderManager().getLoader(PRICE_LOADER);

		// Both setups are attempted; each does its main work only when its own views or fragment
		// exist in the inflated layout.
		setupLandscapeMode();

		setupPortraitMode();

	}

	@Override
	protected String getBaseEventName() {
		return "product_story";
	}

	/**
	 * getLongExtra gives 0 when "sale._id" is missing (also for a link with no extras), which
	 * starts the identifier lookups.
	 */
	private void determineCurrentLocalSaleId() {

		// Assigned to currentLocalSaleId, which is not declared in this class; the adapter, the
		// portrait fragment and the price loader query read it later.
		currentLocalSaleId = getIntent().getLongExtra("sale._id", 0);
		if (currentLocalSaleId > 0) {
			performSetupPostSaledId();
		}
		else {
			// The lookup is asynchronous; setup continues, or the activity leaves, in
			// GetLocalSaleIdTask.onPostExecute.
			if (getIntent().getStringExtra("sale.identifier") != null)
				new GetLocalSaleIdTask(this).execute(getIntent().getStringExtra("sale.identifier"));
			/*
			 * Also try the identifier from the last path segment of the intent's URI.
			 */

			Intent intent = getIntent();
			if (intent != null) {
				final Uri uri = intent.getData();

				if (uri != null) {
					final String lastPath = uri.getLastPathSegment();
					if (lastPath != null && !TextUtils.isEmpty(lastPath)) {
						new GetLocalSaleIdTask(this).execute(lastPath);
					}
				}

			}
		}
	}

	private void setupLandscapeMode() {
		// A non-null image_bg marks the landscape layout, and the null check on mBackgroundImage
		// makes this body run once per activity instance even though setup repeats on each resume.
		if (findViewById(R.id.image_bg) != null && mBackgroundImage == null) {
			mBackgroundImage = (CacheableImageView) findViewById(R.id.image_bg);
			mBackgroundImage2 = (CacheableImageView) findViewById(R.id.image_bg_2);
			mLeftTableOfContents = (LinearLayout) findViewById(R.id.left_table_of_contents_container);

			sectionIds = new ArrayList<String>();
			sectionViews = new ArrayList<ScrollSectionView>();
			sections = new ArrayList<SaleDisplaySection>();
			mTocLayouts = new ArrayList<LinearLayout>();

			mFloatingActionBarHelper.hideFeatureSpinner();

			mPager = (PausableDirectionalViewPager) findViewById(R.id.pager);
			// The adapter gets the resolved local sale id and this activity as its callback
			// target.
			mFragmentAdapter = new ProductStorySectionFragmentAdapter(getSupportFragmentManager(), this.currentLocalSaleId,
					this);
			mPager.setAdapter(mFragmentAdapter);

			mPager.setOnPageChangeListener(mCorePageChangeListener);

			// Shows the title section's banner before any page has been selected.
			if (mFragmentAdapter.getSection(0).getSectionType().equals(SaleSectionType.TITLE)) {
				update((((Sale) mFragmentAdapter.getSection(0)).getBannerPhoto().getPath()));
			}

			mPager.setOrientation(LinearLayout.VERTICAL);

			mPager.bringToFront();

			mFragmentAdapter.notifyDataSetChanged();

			mLeftTableOfContents.bringToFront();

			mFloatingActionBarHelper.bringNavToTop();

			startScaleBgAnimation();

		}
	}

	private void setupPortraitMode() {
		final ProductStoryPortraitFragment frag = (ProductStoryPortraitFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fr_active_product_portrait);
		// When the layout has no added portrait fragment, only the feature spinner is hidden.
		if (frag != null && frag.isAdded()) {
			frag.setCurrentLocalSaleId(this.currentLocalSaleId);
			frag.startSaleLoader();
		}
		mFloatingActionBarHelper.hideFeatureSpinner();
	}

	/**
	 * Left empty; the id is resolved in determineCurrentLocalSaleId instead.
	 */
	@Override
	protected void setupLocalSaleId() {
		/*
		 * do nothing
		 */
	}

	@Override
	public void update(String imageUrl) {

		// The view's tag remembers the last requested URL, so repeated selections of the same
		// section skip reloading unless the drawable is gone. A new URL clears the image first so
		// the old picture is not shown during the load.
		if (mBackgroundImage.getTag() == null || !mBackgroundImage.getTag().toString().equals(imageUrl)
				|| mBackgroundImage.getDrawable() == null) {
			mBackgroundImage.setImageDrawable(null);

			mBackgroundImage.setTag(imageUrl);
			UIDrawableToLoad uid = new UIDrawableToLoad(imageUrl, mBackgroundImage, screenHeight, screenWidth, false);
			mDrawableManger.queue(uid, this);
		}

	}

	private boolean isNextSame(int index) {

		// Even indices count as "same"; onPageScrolled fades odd positions in with the offset and
		// even ones out.
		return index % 2 == 0;
	}

	@Override
	public boolean shouldHideBackgroundImage(int index) {

		String s = sectionIds.get(index);
		boolean hide = true;
		// Shows the background (returns false) for an even page reached moving forward or an odd
		// page reached moving backward. Example: previous 2, index 4 gives false; previous 2,
		// index 3 gives true; previous 4, index 3 gives false. sectionIds.get throws for an index
		// outside the registered ids.
		if (index % 2 == 0 && previousPageIndex < index) {
			hide = false;
		}
		else if (index % 2 == 1 && previousPageIndex > index) {
			hide = false;
		}

		return hide;
	}

	@Override
	public void updateViewPagerScrollable(boolean isScrollable) {
		mPager.setPagingEnabled(isScrollable);
	}

	@Override
	public void setViewPagerContainsScrollView(Boolean containsScrollView) {
		mPager.setViewContainsScrollViewChild(containsScrollView);
	}

	@Override
	public PausableDirectionalViewPager getViewPager() {
		return mPager;
	}

	@Override
	public void startScaleBgAnimation() {

		// Grows the main background from 85% to full size on both axes over 1200 ms; the two
		// animators run side by side.
		ObjectAnimator anim = ObjectAnimator.ofFloat(mBackgroundImage, "scaleX", 0.85f, 1f);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(mBackgroundImage, "scaleY", 0.85f, 1f);

		anim.setDuration(1200);
		anim2.setDuration(1200);
		anim.start();
		anim2.start();

	}

	@Override
	public void addSectionId(String sectionId) {

		sectionIds.add(sectionId);

	}

	@Override
	public void addScrollComponents(ScrollSectionView sv, int index) {

		// An index equal to the size appends and a smaller one replaces. Pages created out of
		// order (a table-of-contents jump) first pad the gap with nulls.
		while (index > sectionViews.size()) {
			sectionViews.add(null);
		}
		if (index == sectionViews.size()) {
			sectionViews.add(index, sv);
		}
		else if (index < sectionViews.size()) {
			sectionViews.set(index, sv);
		}

	}

	@Override
	public void addSection(SaleDisplaySection sds) {

		sections.add(sds);
	}

	/**
	 * Shared listener; the contents click handlers also call its methods directly after jumping
	 * pages.
	 */
	protected ViewPager.OnPageChangeListener mCorePageChangeListener = new ViewPager.OnPageChangeListener() {

		// Last position seen by onPageScrolled, so visibility switches and the overlay timer fire
		// only when the position changes, not on every scroll frame.
		private int previousOnScrolledPosition = 0;

		@Override
		public void onPageScrollStateChanged(int paramInt) {

		}

		@Override
		public void onPageSelected(int pageIndex) {

			try {
				// Logging failures are caught on their own so they never stop the page state
				// update below.
				JSONObject data = getLoadData();
				data.put("index", pageIndex);
				Event.save("story_landscape_page_turn", data);
			} catch (Exception ex) {
				if (Constants.THROW_CAUGHT_EXCEPTIONS)
					Log.e(TAG, "event logging", ex);
			}

			try {

				// Static previous and current page indices, updated before anything below can
				// throw.
				PageDirectionTracker.PREVIOUS_PAGE = PageDirectionTracker.CURRENT_PAGE;
				PageDirectionTracker.CURRENT_PAGE = pageIndex;

				setTOCStateByPagerIndex(pageIndex);

				View v = mFragmentAdapter.getFragmentAtIndex(pageIndex).getView();
				CacheableImageView nextOverlayBg = null;
				String tag;

				if (v != null) {

					if (v.findViewById(R.id.image_bg) != null) {

						mPrevVariableOverlayBg = mVariableOverlayBg;

						mVariableOverlayBg = ((CacheableImageView) v.findViewById(R.id.image_bg));
						mPrevSectionId = mSectionId;
						mSectionId = (TextView) v.findViewById(R.id.section_id);
						// A page with a scroll view child disables pager swiping and flags the
						// pager as containing a scroll view; other pages with image_bg re-enable
						// paging.
						if (v.findViewById(R.id.sale_section_scrollview_child) != null) {

							updateViewPagerScrollable(false);
							setViewPagerContainsScrollView(true);

						}
						else {
							updateViewPagerScrollable(true);
							setViewPagerContainsScrollView(false);
						}
					}
				}

				// mSectionId is still null if no page with image_bg has been selected; the
				// exception drops to the outer catch and skips the rest, including the
				// previousPageIndex update.
				tag = (String)mSectionId.getTag();
				String tag1 = null;

				if (mPrevSectionId != null) {
					tag1 = (String)mPrevSectionId.getTag();
				}

				// Looks one page ahead for its overlay so an odd page can reveal the next page's
				// overlay below.
				Fragment f = mFragmentAdapter.getFragmentAtIndex(pageIndex + 1);
				if (f != null) {
					View v2 = f.getView();
					if (v2 != null) {

						nextOverlayBg = ((CacheableImageView) v2.findViewById(R.id.image_bg));

						TextView nextSectionId = (TextView) v2.findViewById(R.id.section_id);
						tag1 = (String)nextSectionId.getTag();
					}
					else if (v.findViewById(R.id.is_just_image) == null) {

					}

				}

				// Each section type holds its image differently: TITLE a banner photo, SECTION an
				// image, IMAGE a plain URL. Other types leave the background unchanged.
				SaleDisplaySection sds = mFragmentAdapter.getSection(pageIndex);
				if (sds.getSectionType().equals(SaleSectionType.TITLE)) {
					Sale tmpSection = (Sale) sds;
					update(tmpSection.getBannerPhoto().getPath());
				}
				else if (sds.getSectionType().equals(SaleSectionType.SECTION)) {
					SaleSection tmpSection = (SaleSection) sds;
					update(tmpSection.getImage().getPath());
				}
				else if (sds.getSectionType().equals(SaleSectionType.IMAGE)) {
					SaleImageSection tmpSection = (SaleImageSection) sds;
					update(tmpSection.getImageUrl());
				}
				// Even pages reveal the previous page's overlay and odd pages the next one's; for
				// example, selecting page 3 shows page 4's image_bg if that view exists.
				if (pageIndex % 2 == 0) {
					if (mPrevVariableOverlayBg != null) {
						mPrevVariableOverlayBg.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(nextOverlayBg != null) {
						nextOverlayBg.setVisibility(View.VISIBLE);
					}

				}

				try {

					// mBackgroundImage2 takes the image of the preceding page, while page 0 uses
					// its own, with the same tag check as update; page 5 loads sectionViews entry
					// 4. A null placeholder in sectionViews throws here and is caught just below.
					if (pageIndex == 0) {
						ScrollSectionView ssv = sectionViews.get(pageIndex);
						if (mBackgroundImage2.getTag() == null
								|| !mBackgroundImage2.getTag().toString().equals(ssv.getImageUrl())) {

							mBackgroundImage2.setTag(ssv.getImageUrl());
							mDrawableManger.queue(
									new UIDrawableToLoad(ssv.getImageUrl(), mBackgroundImage2, screenHeight, screenWidth,
											false), ProductStoryPagerActivity.this);

						}
					}
					else if (pageIndex >= 1) {
						ScrollSectionView ssv = sectionViews.get(pageIndex - 1);
						if (mBackgroundImage2.getTag() == null
								|| !mBackgroundImage2.getTag().toString().equals(ssv.getImageUrl())) {
							mBackgroundImage2.setTag(ssv.getImageUrl());
							mDrawableManger.queue(
									new UIDrawableToLoad(ssv.getImageUrl(), mBackgroundImage2, screenHeight, screenWidth,
											false), ProductStoryPagerActivity.this);

							// On the first such change only, the previous overlay's drawable is
							// shown at once while the new image loads.
							if (firstTimeThroughTwo) {
								mBackgroundImage2.setImageDrawable(mPrevVariableOverlayBg.getDrawable());
								firstTimeThroughTwo = false;
							}
						}

					}

					else {
						// Reached only for a negative page index.
						mBackgroundImage2.setVisibility(View.GONE);
					}
				}
				catch (Exception ex2) {
					if (Constants.THROW_CAUGHT_EXCEPTIONS)
						Log.e(TAG, "onPageSelected error", ex2);
				}

				// Recorded last, so shouldHideBackgroundImage compares against the page just left.
				previousPageIndex = pageIndex;

			} catch (Exception ex) {
				if (Constants.THROW_CAUGHT_EXCEPTIONS)
					Log.e(TAG, "onPageSelected error", ex);
			}

		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {

			//Gets called during the fling

			try {

				// Odd positions show the second background and even ones hide it, switching only
				// when the position changes.
				if (previousOnScrolledPosition != position) {

					if (position % 2 == 1) {
						mBackgroundImage2.setVisibility(View.VISIBLE);
					}
					else {
						mBackgroundImage2.setVisibility(View.GONE);
					}
				}

				// The timer hides the current overlay after 300 ms. sectionViews.get gives null for a
				// padded position and throws past the registered views; the catch below then skips
				// the fades for this frame.
				if (position % 2 == 0 && previousOnScrolledPosition != position) {
					ScrollSectionView view = sectionViews.get(position);
					mHideOverLayBgTimer.start();
				}
				else if (previousOnScrolledPosition != position && sectionViews.size() > (position + 1)) {
					// On a change to an odd position, the following page's overlay image is made
					// visible.
					ScrollSectionView hd = sectionViews.get(position + 1);
					if (hd.getOverlayImage() != null)
						hd.getOverlayImage().setVisibility(View.VISIBLE);
				}

				previousOnScrolledPosition = position;

				// Fade alpha peaks at 204 of 255, applied to both the black and the white colour
				// of both views. Odd positions darken with the offset: offset 0.5 gives
				// floor(102.0) = 102.
				if (!isNextSame(position) && sectionViews.size() > (position + 1)) {
					ScrollSectionView top = sectionViews.get(position);
					ScrollSectionView bottom = sectionViews.get(position + 1);
					int alpha = (int) Math.floor(204 * offset);

					top.setBackgroundColor(Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255));
					bottom.setBackgroundColor(Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255));
				}
				else if (position == 0 && sectionViews.size() > 1) {

					// Position 0 fades out as the offset grows: offset 0 gives the full 204,
					// offset 0.25 gives floor(204 * 0.75) = 153.
					ScrollSectionView top = sectionViews.get(0);
					ScrollSectionView bottom = sectionViews.get(1);
					int alpha = (int) Math.floor(204 * (1 - offset));

					top.setBackgroundColor(Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255));
					bottom.setBackgroundColor(Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255));
				}
				else if (sectionIds.size() > position + 2) {

					// Even positions with at least two more section ids after them fade out the
					// same way.
					if (isNextSame(position) && sectionViews.size() > (position + 1)) {
						ScrollSectionView top = sectionViews.get(position);
						ScrollSectionView bottom = sectionViews.get(position + 1);
						int alpha = (int) Math.floor(204 * (1 - offset));

						top.setBackgroundColor(Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255));
						bottom.setBackgroundColor(Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255));
					}

				}

				else if (sectionIds.size() > position + 1 && sectionViews.size() > (position + 1)) {
					// Reached only for an even position above 0 with exactly one section id after
					// it (sectionIds.size() == position + 2), which gets the same fade out.
					ScrollSectionView top = sectionViews.get(position);
					ScrollSectionView bottom = sectionViews.get(position + 1);
					int alpha = (int) Math.floor(204 * (1 - offset));

					top.setBackgroundColor(Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255));
					bottom.setBackgroundColor(Color.argb(alpha, 0, 0, 0), Color.argb(alpha, 255, 255, 255));
				}

			}
			catch (Exception ex) {
				if (Constants.THROW_CAUGHT_EXCEPTIONS)
					Log.e(TAG, "ProductStoryPagerActivity error", ex);
			}

		}
	};

	/**
	 * Pages 0 and 1 light the back-to-top entry orange, and later pages turn it white. A contents
	 * entry is orange when its tag equals the page or the page minus one, so page 4 highlights
	 * entries tagged 3 and 4. Before onSectionAddComplete has run, mGoToTopTOCLayout is null and
	 * the outer catch ends the call.
	 */
	private void setTOCStateByPagerIndex(int position) {

		try {
			final CacheableImageView topCacheableImageView = (CacheableImageView) mGoToTopTOCLayout
					.findViewById(R.id.toc_logo_item);
			final TextView topTextView = (TextView) mGoToTopTOCLayout.findViewById(R.id.toc_logo_text);

			if (position >= 0 && position < 2) {
				topCacheableImageView.setImageResource(R.drawable.icon_go_to_top_orange);
				topTextView.setTextColor(getResources().getColor(R.color.DordaNor_Orange));
			}
			else {
				topCacheableImageView.setImageResource(R.drawable.icon_go_to_top_white);
				topTextView.setTextColor(Color.parseColor("#FFFFFF"));
			}

			for (LinearLayout ll : mTocLayouts) {

				try {
					// The layout's tag is the section's index in sections, and the label's tag
					// picks the icon.
					final int index = (Integer) ll.getTag();
					final TextView mTextView = (TextView) ll.findViewById(R.id.toc_logo_text);
					final CacheableImageView mCacheableImageView = (CacheableImageView) ll
							.findViewById(R.id.toc_logo_item);

					if (index == (position - 1) || index == position) {
						mTextView.setTextColor(getResources().getColor(R.color.DordaNor_Orange));
						mCacheableImageView.setImageResource(DordaNorUtil.getResourceIdForSectionName(
								(String) mTextView.getTag(), DordaNorUtil.ORANGE_ICON));
					}
					else {
						mTextView.setTextColor(Color.parseColor("#FFFFFF"));
						mCacheableImageView.setImageResource(DordaNorUtil.getResourceIdForSectionName(
								(String) mTextView.getTag(), DordaNorUtil.WHITE_ICON));
					}
				} catch (Exception ex) {
					/*
					 * This one failing won't hold anything up, we should still try to loop over all the layouts...
					 */
					if (Constants.THROW_CAUGHT_EXCEPTIONS)
						Log.e(TAG, "setTOCStatePagerProblems", ex);
				}

			}
		} catch (Exception ex) {
			if (Constants.THROW_CAUGHT_EXCEPTIONS)
				Log.e(TAG, "setTOCStatePagerProblems", ex);
		}
	}


	@Override
	public  void showTableOfContentsWithText(){
		doShowPagerHints();
	}

	private void doShowPagerHints() {

		// Cancelling first restarts the full 3 s window on every call, so an earlier countdown
		// cannot hide the labels early.
		mHideTextCountdown.cancel();

		for (int i = 0; i < mLeftTableOfContents.getChildCount(); i++) {

			TextView tx = (TextView) mLeftTableOfContents.getChildAt(i).findViewById(R.id.toc_logo_text);

			// Only fully hidden labels are animated, so a label already showing is not restarted
			// from 0.
			if (tx.getAlpha() == 0) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(tx, "alpha", 0.0f, 1.0f);
				anim.setDuration(300);
				anim.start();
			}

		}

		mHideTextCountdown.start();

	}

	private LinearLayout mGoToTopTOCLayout;
	private ArrayList<LinearLayout> mTocLayouts;

	/**
	 * Rebuilds the contents list: a back-to-top entry first, then one entry per SECTION, while
	 * queuing background and section images. The counter advances for every section, so an entry's
	 * tag is its index in sections, which the click handler uses as a page index.
	 */
	@Override
	public void onSectionAddComplete() {

		mLeftTableOfContents.removeAllViews();

		final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = vi.inflate(R.layout.component_table_of_contents_item, null);
		CacheableImageView lg = (CacheableImageView) v.findViewById(R.id.toc_logo_item);
		TextView tx = (TextView) v.findViewById(R.id.toc_logo_text);
		tx.setText("Back to Top");
		tx.setTextColor(Color.parseColor("#F15824"));
		lg.setImageResource(R.drawable.icon_go_to_top_orange);

		mGoToTopTOCLayout = (LinearLayout) v;

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Jumps without animation and drives the listener by hand; onPageScrolled(0, 0, 0)
				// then applies the position-0 fade at the full alpha of 204.
				mPager.setCurrentItem(0, false);
				mCorePageChangeListener.onPageSelected(0);
				mCorePageChangeListener.onPageScrolled(0, 0, 0);

				try {
					JSONObject t = getLoadData();
					t.put("index", 0);
					Event.save("story_landscape_toc_touch", t);


				} catch (Exception ex) {
					if (Constants.THROW_CAUGHT_EXCEPTIONS)
						Log.e(TAG, "event logging", ex);
				}

			}
		});

		mLeftTableOfContents.addView(v);

		int section = 0;

		for (SaleDisplaySection sect : sections) {

			if (sect.getSectionType().equals(SaleSectionType.TITLE)) {

				Sale s = (Sale) sect;

				// The banner goes into both backgrounds so each starts on the title image.
				mDrawableManger.queue(new UIDrawableToLoad(s.getBannerPhoto().getPath(), mBackgroundImage), this);
				mDrawableManger.queue(new UIDrawableToLoad(s.getBannerPhoto().getPath(), mBackgroundImage2), this);

			}
			else if (sect.getSectionType().equals(SaleSectionType.SECTION)) {
				SaleSection ss = (SaleSection) sect;

				View v3 = vi.inflate(R.layout.component_table_of_contents_item, null);

				mTocLayouts.add((LinearLayout) v3);

				// Read back as the target page on click and by setTOCStateByPagerIndex.
				v3.setTag(section);
				v3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {

							int currentPage = (Integer) v.getTag();

							try {

								JSONObject t = getLoadData();
								t.put("index", currentPage);
								Event.save("story_landscape_toc_touch", t);


							} catch (Exception ex) {
								if (Constants.THROW_CAUGHT_EXCEPTIONS)
									Log.e(TAG, "event logging", ex);
							}

							//Select the previous page first, then the tapped one
							mPager.setCurrentItem(currentPage - 1, false);
							// Selecting the page before first makes it the previous page. The
							// tapped page's onPageSelected then sees previousPageIndex one below
							// it and the neighbour's overlay as the previous one, as after a
							// forward swipe. A tap on an entry tagged 3 selects page 2, then page
							// 3.
							mCorePageChangeListener.onPageSelected(currentPage - 1);
							mPager.setCurrentItem(currentPage, false);
							mCorePageChangeListener.onPageSelected(currentPage);

							doShowPagerHints();

						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				});

				CacheableImageView lg3 = (CacheableImageView) v3.findViewById(R.id.toc_logo_item);
				TextView tx3 = (TextView) v3.findViewById(R.id.toc_logo_text);

				// Titles match case-insensitively by substring. The three known ones get a
				// localized label and a short tag, and others keep the raw title as both. The
				// label's tag later picks the orange or white icon.
				if (ss.getTitle().toLowerCase().contains("design")) {
					lg3.setImageResource(DordaNorUtil.getResourceIdForSectionName(ss.getTitle().toLowerCase(),
							DordaNorUtil.WHITE_ICON));
					tx3.setText(getString(R.string.design));
					tx3.setTag("design");
				}
				else if (ss.getTitle().toLowerCase().contains("in the box")) {
					lg3.setImageResource(DordaNorUtil.getResourceIdForSectionName(ss.getTitle().toLowerCase(),
							DordaNorUtil.WHITE_ICON));
					tx3.setText(getString(R.string.in_the_box));
					tx3.setTag("itb");
				}
				else if (ss.getTitle().toLowerCase().contains("why we love it")) {
					lg3.setImageResource(DordaNorUtil.getResourceIdForSectionName(ss.getTitle().toLowerCase(),
							DordaNorUtil.WHITE_ICON));
					tx3.setText(getString(R.string.why_we_love_it));
					tx3.setTag("wwli");
				}
				else {
					lg3.setImageResource(DordaNorUtil.getResourceIdForSectionName(ss.getTitle().toLowerCase(),
							DordaNorUtil.WHITE_ICON));
					tx3.setText(ss.getTitle());
					tx3.setTag(ss.getTitle());
				}

				mLeftTableOfContents.addView(v3);

				mDrawableManger.queue(new UIDrawableToLoad(ss.getImage().getPath()), this);
			}
			section++;
		}

		mLeftTableOfContents.bringToFront();
		// Labels start visible and fade out when this 3 s countdown finishes.
		mHideTextCountdown.start();
		mFloatingActionBarHelper.bringNavToTop();

	}

	LoaderManager.LoaderCallbacks<Cursor> priceOfSaleLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle savedInstance) {
			// Reads the sale row for the local id. The projection order fixes the column indexes
			// used below: 0 price, 2 sticker price, 4 end time, 5 wait-list title, 6 sale type, 7
			// sold out, 8 server id, 9 identifier.
			return new CursorLoader(ProductStoryPagerActivity.this, DbSale.CONTENT_URI, new String[] {
					"sale.top_level_price",
					"sale.sale_is_active",
					"sale.top_level_sticker_price",
					"sale.start_time",
					"sale.end_time",
					"wait_list.title", "sale.sale_type", "sale.sold_out", "sale.server_id",
					"sale.identifier" }, "sale._id = ? ",
					new String[] { currentLocalSaleId.toString() }, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

			// With no row there is no price, no refresh and no event, but the loader is still
			// destroyed.
			if (cursor.moveToFirst()) {

				// Times are epoch milliseconds, and only the end time enters the check. Example:
				// sold_out 0 with an end time an hour ago and an ordinary type falls to the
				// wait-list branch; the same row with type COLLECTION shows the price.
				Date dStart = new Date(cursor.getLong(3));
				Date dEnd = new Date(cursor.getLong(4));
				Date now = new Date();
				// not sold out and still running, or a collection / past feature sale: show the price
				if (cursor.getInt(7) == 0
						&& (now.getTime() < dEnd.getTime()
								|| SaleProductType.get(cursor.getString(6)).equals(SaleProductType.COLLECTION) || SaleProductType
								.get(cursor.getString(6)).equals(SaleProductType.PAST_FEATURE_SALE))) {

					// Passes the current price and the sticker price.
					mFloatingActionBarHelper.setPrice(cursor.getDouble(0), cursor.getDouble(2));

				}
				// otherwise show the wait list option
				else {
					// Exactly 1 in the wait-list column counts as already in the wait list.
					alreadyInWaitlist = (cursor.getInt(5) == 1);
					mFloatingActionBarHelper.showWaitListOption(cursor.getInt(5) == 1);
				}

				// Refreshes the sale from the server by its server id; that task can still switch
				// the bar to the wait list.
				new UpdateLocalSaleTask().execute(cursor.getLong(8));

				Event.save("load_product", cursor.getString(9));
			}
			// Destroyed after the first delivery, so later changes to the sale row, such as the
			// refresh just started, do not reach onLoadFinished.
			getSupportLoaderManager().destroyLoader(PRICE_LOADER);

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	/**
	 * Fetches the sale by server id, stores it locally and reports whether it is sold out. No
	 * network, an unsuccessful response or any exception yields false, which leaves the action bar
	 * unchanged.
	 */
	class UpdateLocalSaleTask extends AsyncTask<Long, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Long... longs) {

			try {
				if (!BaseUtil.isNetworkAvailable(ProductStoryPagerActivity.this))
					return false;
				DordaNorResponse<Sale> sale = SalesApiHandler.getSaleById(longs[0], ProductStoryPagerActivity.this);
				if (sale.isSuccess()) {
					DordaNorDB db = new DordaNorDB(ProductStoryPagerActivity.this);
					db.insertOrUpdateSale(sale.getResult());
					return sale.getResult().isSoldOut();
				}
			} catch (Exception ex) {
				//Ignored
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isSoldOut) {

			if (isSoldOut) {
				// alreadyInWaitlist stays false unless the loader took the wait-list branch.
				mFloatingActionBarHelper.showWaitListOption(alreadyInWaitlist);
			}
		}
	}

	/**
	 * Runs 300 ms with ticks every 150 ms; onPageScrolled starts it whenever the position changes
	 * to an even one.
	 */
	CountDownTimer mHideOverLayBgTimer = new CountDownTimer(300, 150) {

		@Override
		public void onTick(long millisUntilFinished) {
			try {

				// Once only, and only while the main background is visible and the second one is
				// gone, the current overlay's drawable is copied into the main background.
				if (mVariableOverlayBg != null && mVariableOverlayBg != null && mBackgroundImage != null
						&& mBackgroundImage.getVisibility() == View.VISIBLE && mBackgroundImage2.getVisibility() == View.GONE
						&& firstTimeThrough) {

					mBackgroundImage.setImageDrawable(mVariableOverlayBg.getDrawable());
					firstTimeThrough = false;

				}
			} catch (Exception ex) {
				if (Constants.THROW_CAUGHT_EXCEPTIONS)
					Log.e(TAG, "ticker", ex);
			}
		}

		@Override
		public void onFinish() {

			// At the end of the 300 ms the current page's overlay is hidden.
			if (mVariableOverlayBg != null) {
				mVariableOverlayBg.setVisibility(View.GONE);
			}

		}
	};

	/**
	 * A single 3 s countdown whose ticks do nothing; when it finishes, every contents label fades
	 * to alpha 0 over 300 ms.
	 */
	CountDownTimer mHideTextCountdown = new CountDownTimer(3000, 3000) {

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {

			for (int i = 0; i < mLeftTableOfContents.getChildCount(); i++) {
				TextView tx = (TextView) mLeftTableOfContents.getChildAt(i).findViewById(R.id.toc_logo_text);

				ObjectAnimator anim = ObjectAnimator.ofFloat(tx, "alpha", 1.0f, 0.0f);
				anim.setDuration(300);
				anim.start();
			}
		}
	};

	/**
	 * Resolves an identifier to a local sale id: the local database first, then the sales API,
	 * storing the fetched sale and querying the database again. Exceptions are swallowed, leaving
	 * whatever id was last assigned.
	 */
	class GetLocalSaleIdTask extends AsyncTask<String, Void, Void> {

		private Context mContext;

		GetLocalSaleIdTask(Context context) {
			mContext = context;
		}

		@Override
		protected Void doInBackground(String... strings) {

			try {
				DordaNorDB gsdb = new DordaNorDB(mContext);
				String identifier = strings[0];
				// Writes currentLocalSaleId directly; onPostExecute and later the price loader
				// read it.
				currentLocalSaleId = gsdb.getLocalSaleIdByIdentifier(identifier);
				if (currentLocalSaleId == null || currentLocalSaleId <= 0) {
					DordaNorResponse<Sale> saleResp = SalesApiHandler.getSaleByIdentifier(identifier, mContext);
					if (saleResp != null && saleResp.isSuccess()) {
						gsdb.insertOrUpdateSale(saleResp.getResult());
						currentLocalSaleId = gsdb.getLocalSaleIdByIdentifier(identifier);
					}
				}
			} catch (Exception ignore) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (currentLocalSaleId != null && currentLocalSaleId > 0) {
				/*
				 * Found locally or fetched from the server;
				 * start the sale processing
				 */
				performSetupPostSaledId();
				mFloatingActionBarHelper.setLaunchMainActivityOnUp(true); // so the up button goes to the main activity
			}
			else {
				/*
				 * No sale found for this identifier; go back to the main activity.
				 */
				Intent i = new Intent().setClass(getApplicationContext(), MainActivity.class);
				// CLEAR_TOP closes any activities above an existing MainActivity in the task
				// instead of stacking a new one on top.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}

		}
	}
}
