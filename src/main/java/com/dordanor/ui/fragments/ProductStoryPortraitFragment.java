/*
 * Shows a sale's product story in portrait: a list whose header carries the sale title, producer
 * credit and blurb, a 16:9 image pager with one status indicator per page, and a row of section
 * jump icons. onCreate reads the sale id and starts a first loader. Its callback stores the Sale
 * and starts a second loader, whose callback builds the jump icons, header, indicators and pager
 * adapter. The sale and section list are shared fields read later by the adapter, the scroll
 * listener and the click handlers, so those only act once both loads have finished.
 */
package com.dordanor.ui.fragments;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordanor.Constants;
import com.dordanor.R;
import com.dordanor.beans.Sale;
import com.dordanor.beans.SaleSection;
import com.dordanor.core.UIUtil;
import com.dordanor.core.util.Event;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;
import com.dordanor.ui.DordaNorUtil;
import com.dordanor.ui.activities.BaseFragmentActivity;
import com.dordanor.ui.activities.ProductGalleryActivity;
import com.dordanor.ui.cursorloaders.ProductStoryCursorLoader;
import com.dordanor.ui.cursorloaders.SaleCursorLoader;
import com.dordanor.ui.cursorloaders.interfaces.OnLoadedSaleListener;
import com.dordanor.ui.cursorloaders.interfaces.OnLoadedSaleSectionsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import uk.co.senab.bitmapcache.CacheableImageView;

public class ProductStoryPortraitFragment extends BaseFragment {

	private final String TAG = ProductStoryPortraitFragment.class.getName();

	protected ListView mProductStoryListView;
	protected ViewPager mProductStoryCacheableImageViewPager;

	protected Sale mSale;
	protected ArrayList<SaleSection> mSaleSections;
	/**
	 * Local id of the sale to show, read from the intent in onCreate and also passed to the
	 * gallery when a pager page is tapped.
	 */
	protected Long currentLocalSaleId;
	protected DrawableManager mDrawableManager;

	protected CacheableImageViewPagerAdapter mCacheableImageViewPagerAdapter;
	protected LinearLayout mCacheableImageViewPagerStatusDisplay;
	protected LinearLayout mSectionJumpsContainer;
	protected View mHeaderSection;
	/**
	 * Pager status indicators keyed by page position, filled when sections load and read by
	 * onPageSelected to highlight the current page.
	 */
	protected HashMap<Integer, View> mImagePageViewIndicators;

	protected Typeface prentonRpCondBlack;
	/**
	 * Pager size in pixels, set in onCreate from the screen width; both stay 0 until then.
	 */
	protected int topImageHeight = 0;
	protected int topImageWidth = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_product_story_portrait,
				null);

		mProductStoryListView = (ListView) v
				.findViewById(R.id.product_story_list_view);
		mProductStoryCacheableImageViewPager = (ViewPager) v
				.findViewById(R.id.product_story_image_view_pager);
		mSectionJumpsContainer = (LinearLayout) v
				.findViewById(R.id.section_jumps);
		mCacheableImageViewPagerStatusDisplay = (LinearLayout) v
				.findViewById(R.id.pager_status_display);
		mImagePageViewIndicators = new HashMap<Integer, View>();

		mProductStoryListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					// Last first-visible row seen, so the jump icons are redrawn only when the top
					// row changes; it starts at 0, the header row.
					private int lastSection = 0;

					@Override
					public void onScrollStateChanged(AbsListView absListView,
							int scrollState) {

					}

					@Override
					public void onScroll(AbsListView absListView,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// The adapter is created at the end of the sections callback, so a
						// non-null adapter means the jump icons exist to be updated.
						if (mCacheableImageViewPagerAdapter != null
								&& lastSection != firstVisibleItem) {
							setLeftTOCIcons(firstVisibleItem);
						}

						// Recorded even before the adapter exists, so a scroll during loading does
						// not trigger a later redraw for the same row.
						lastSection = firstVisibleItem;
					}
				});

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getLongExtra yields 0 when the extra is absent, and the check below then skips loading.
		currentLocalSaleId = getActivity().getIntent().getLongExtra("sale._id", 0);

		// Loaded once here and reused for the sale title in the header.
		prentonRpCondBlack = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/Prenton-RP-Cond-Black.otf");
		mDrawableManager = new DrawableManager(getActivity());

		if (currentLocalSaleId > 0) {
			startSaleLoader();
		}

		Point pageSize = UIUtil.getScreenSize(getActivity());
		topImageWidth = pageSize.x;
		// The pager is full screen width at 16:9; with integer division a 1080-pixel width gives
		// 9720 / 16 = 607 pixels of height.
		topImageHeight = (pageSize.x * 9) / 16;
	}

	@Override
	public void onResume() {
		super.onResume();
		setLightsOut(mProductStoryListView);
	}

	/**
	 * Only stores the id; it takes effect when startSaleLoader is next called.
	 */
	public void setCurrentLocalSaleId(Long id) {
		this.currentLocalSaleId = id;
	}

	public Sale getSale() {
		return this.mSale;
	}

	/**
	 * Before sections have loaded the adapter is null, so this starts loader 100; once the adapter
	 * exists, a second call only asks the pager to refresh its pages.
	 */
	public void startSaleLoader() {
		if (mCacheableImageViewPagerAdapter == null) {
			SaleCursorLoader scl = new SaleCursorLoader(getActivity(),
					currentLocalSaleId, new OnLoadedSaleListener() {
				@Override
				public void onLoad(Sale cSale) {
					// The sale must be set before the section loader starts, because that loader
					// is built with mSale and its callback reads it for the header.
					ProductStoryPortraitFragment.this.mSale = cSale;
					startSectionLoader();
				}
			});
			// LoaderManager's initLoader reuses a loader already registered under id 100 instead
			// of creating another.
			this.getLoaderManager().initLoader(100, null, scl);
			this.getLoaderManager().getLoader(100);
		} else {
			mCacheableImageViewPagerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Lights the jump icon whose list index equals sectionNum, the first visible list row, and
	 * grays all others. Top carries index -1 and fails the index check, so it always stays gray;
	 * row 0, the header, matches no icon, so all go gray. Example: first visible row 2 lights the
	 * second section's icon. Children without a SectionJumpDetail tag are left unchanged.
	 */
	private void setLeftTOCIcons(int sectionNum) {
		for (int i = 0; i < mSectionJumpsContainer.getChildCount(); i++) {
			View v2 = mSectionJumpsContainer.getChildAt(i);
			SectionJumpDetail sjd = (SectionJumpDetail) v2.getTag();
			if (sjd == null) {
				continue;
			}

			if (sjd.getCacheableImageView() != null) {
				if (sjd.getIndex() >= 0 && sjd.getIndex() == sectionNum) {
					sjd.getCacheableImageView().setImageResource(
							sjd.getActiveResourceId());
				} else {
					sjd.getCacheableImageView().setImageResource(
							sjd.getInactiveResourceId());
				}
			}
		}
	}

	/**
	 * Any exception inside the callback is caught, leaving the remaining steps undone, and is
	 * logged only when Constants.THROW_CAUGHT_EXCEPTIONS is set.
	 */
	private void startSectionLoader() {

		ProductStoryCursorLoader pscl = new ProductStoryCursorLoader(
				getActivity(), mProductStoryListView, mSale,
				new OnLoadedSaleSectionsListener() {

					@Override
					public void onLoad(ArrayList<SaleSection> cSaleSections) {
						try {
							mSaleSections = cSaleSections;

							// Clears the jump icons of an earlier load so a repeat callback does
							// not duplicate them.
							mSectionJumpsContainer.removeAllViews();
							LayoutInflater mInflater = getLayoutInflater(null);
							// Running list index for the section jump icons, advanced once per
							// section.
							int i = 1;

							View vTop = mInflater.inflate(
									R.layout.component_sale_quick_jump_item,
									null);
							final CacheableImageView topCacheableImageView = (CacheableImageView) vTop
									.findViewById(R.id.jump_image);
							topCacheableImageView.setImageResource(DordaNorUtil
									.getResourceIdForSectionName("top",
											DordaNorUtil.GRAY_ICON));
							vTop.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Top jumps straight to list row 0, the header, instead of
									// using its SectionJumpDetail index of -1.
									mProductStoryListView.setSelection(0);

									try {
										// The activity's load data gets index 0 and is saved as a
										// TOC touch event; a logging failure is caught after the
										// jump has already happened.
										JSONObject data = ((BaseFragmentActivity) getActivity()).getLoadData();
										data.put("index", 0);
										Event.save("story_portrait_toc_touch", data);
									} catch(Exception ex) {
										if(Constants.THROW_CAUGHT_EXCEPTIONS)
											Log.e(TAG, "event logging", ex);
									}
								}
							});
							// Orange is the active icon and gray the inactive one; index -1 keeps
							// Top out of scroll highlighting.
							SectionJumpDetail sjd = new SectionJumpDetail(-1,
									"Top", DordaNorUtil.getResourceIdForSectionName(
											"top", DordaNorUtil.ORANGE_ICON),
									DordaNorUtil.getResourceIdForSectionName(
											"top", DordaNorUtil.GRAY_ICON),
									topCacheableImageView);
							vTop.setTag(sjd);
							mSectionJumpsContainer.addView(vTop);

							View headerSection = mInflater.inflate(
									R.layout.component_sale_section, null);
							TextView saleTitle = (TextView) headerSection
									.findViewById(R.id.sale_title);
							TextView saleProducerCredit = (TextView) headerSection
									.findViewById(R.id.sale_producer_credit);
							TextView saleShortBlurb = (TextView) headerSection
									.findViewById(R.id.sale_short_blurb);
							TextView sectionTitle = (TextView) headerSection
									.findViewById(R.id.section_title);
							CacheableImageView sectionLogo = (CacheableImageView) headerSection
									.findViewById(R.id.section_logo);
							TextView sectionContent = (TextView) headerSection
									.findViewById(R.id.section_text);
							TextView extraPadding = (TextView) headerSection
									.findViewById(R.id.extra_padding_bottom_2);

							// The section layout is reused as the sale header by showing the sale
							// fields and hiding the per-section title, text and logo.
							saleTitle.setVisibility(View.VISIBLE);
							saleTitle.setTypeface(prentonRpCondBlack);
							saleProducerCredit.setVisibility(View.VISIBLE);
							saleShortBlurb.setVisibility(View.VISIBLE);
							sectionTitle.setVisibility(View.GONE);
							sectionContent.setVisibility(View.GONE);
							sectionLogo.setVisibility(View.GONE);
							extraPadding.setVisibility(View.VISIBLE);

							saleTitle.setText(mSale
									.getShortHeadline());
							String daysLeftStr = DordaNorUtil
									.getDaysLeftString(
											mSale.getEndTime(),
											getActivity());
							// The days-left part and its separator are added only when the helper
							// returns a non-empty string; otherwise the credit is just the
							// designed-by label and the producer name.
							if (daysLeftStr != null
									&& !TextUtils.isEmpty(daysLeftStr)) {
								saleProducerCredit.setText(String.format(
										"%s %s | %s",
										getString(R.string.designed_by),
										mSale.getProducer().getName(),
										daysLeftStr));
							} else {
								saleProducerCredit.setText(String.format("%s %s",
										getString(R.string.designed_by),
										mSale.getProducer().getName()));
							}
							// The blurb is parsed as HTML, so its markup shows as styled text.
							saleShortBlurb.setText(Html
									.fromHtml(mSale.getShortBlurb()));

							// The header takes list position 0, so section k sits at list row k.
							// That is why the section jump indices start at 1. A later load
							// replaces the header an earlier one added.
							if (mHeaderSection != null)
								mProductStoryListView.removeHeaderView(mHeaderSection);
							mHeaderSection = headerSection;
							mProductStoryListView.addHeaderView(headerSection);

							for (SaleSection ss : mSaleSections) {
								final View v = mInflater
										.inflate(
												R.layout.component_sale_quick_jump_item,
												null);

								final CacheableImageView iconCacheableImageView = (CacheableImageView) v
										.findViewById(R.id.jump_image);
								// Each icon records its list row, its title, and the orange active
								// and gray inactive icons looked up from the section title.
								SectionJumpDetail sjd2 = new SectionJumpDetail(
										i,
										ss.getTitle(),
										DordaNorUtil
												.getResourceIdForSectionName(
														ss.getTitle(),
														DordaNorUtil.ORANGE_ICON),
										DordaNorUtil
												.getResourceIdForSectionName(
														ss.getTitle(),
														DordaNorUtil.GRAY_ICON),
										iconCacheableImageView);
								// Icons start gray; setLeftTOCIcons switches them as the list
								// scrolls.
								iconCacheableImageView
										.setImageResource(DordaNorUtil
												.getResourceIdForSectionName(
														ss.getTitle(),
														DordaNorUtil.GRAY_ICON));
								v.setTag(sjd2);
								mSectionJumpsContainer.addView(v);

								v.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// The index is read back from the clicked view's tag, so
										// the jump follows whatever detail that view carries.
										SectionJumpDetail sjd = (SectionJumpDetail) view
												.getTag();
										mProductStoryListView.setSelection(sjd
												.getIndex());

										try {
											JSONObject data = ((BaseFragmentActivity) getActivity()).getLoadData();
											data.put("index", sjd.getIndex());
											Event.save("story_portrait_toc_touch", data);
										} catch(Exception ex) {
											if(Constants.THROW_CAUGHT_EXCEPTIONS)
												Log.e(TAG, "event logging", ex);
										}
									}
								});

								i++;
							}

							// After the section loop, i equals the section count plus one, which
							// is the adapter's page count. So keys 0..i-1 cover every pager
							// position that onPageSelected looks up. The indicators of an earlier
							// load are removed first.
							mCacheableImageViewPagerStatusDisplay.removeAllViews();
							for (int j = 0; j < i; j++) {
								View v = mInflater
										.inflate(
												R.layout.component_image_view_pager_status,
												null);

								// Each indicator is stored under its page position so
								// onPageSelected can find it.
								mImagePageViewIndicators.put(j, v);
								mCacheableImageViewPagerStatusDisplay.addView(v);

								// Page 0 is shown first, so its indicator starts active.
								if (j == 0) {
									CacheableImageView iv = (CacheableImageView) v
											.findViewById(R.id.view_pager_status_image);
									iv.setImageResource(R.drawable.bg_view_pager_rectangle_active);
								}
							}
							// Raised above its siblings so the indicators draw on top.
							mCacheableImageViewPagerStatusDisplay.bringToFront();

							View vShare = mInflater.inflate(
									R.layout.component_sale_quick_jump_item,
									null);
							CacheableImageView iconCacheableImageView = (CacheableImageView) vShare
									.findViewById(R.id.jump_image);
							iconCacheableImageView.setImageResource(DordaNorUtil
									.getResourceIdForSectionName("share",
											DordaNorUtil.GRAY_ICON));

							// The pager's layout params are sized to the 16:9 box computed in
							// onCreate before the adapter is attached.
							ViewGroup.LayoutParams productStoryCacheableImageViewPagerLayoutParams = mProductStoryCacheableImageViewPager
									.getLayoutParams();
							productStoryCacheableImageViewPagerLayoutParams.height = topImageHeight;
							productStoryCacheableImageViewPagerLayoutParams.width = topImageWidth;

							// Created last, so the scroll listener and startSaleLoader treat a
							// non-null adapter as the sign that everything above is in place.
							mCacheableImageViewPagerAdapter = new CacheableImageViewPagerAdapter();
							mProductStoryCacheableImageViewPager
									.setAdapter(mCacheableImageViewPagerAdapter);
							mProductStoryCacheableImageViewPager
									.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
										@Override
										public void onPageScrolled(
												int position,
												float positionOffset,
												int positionOffsetPixels) {
										}

										@Override
										public void onPageSelected(int position) {
											// Every indicator is reset to the plain rectangle,
											// then the one for the selected position is set
											// active. The lookup needs the map to hold a key for
											// each page position.
											for (Map.Entry<Integer, View> v : mImagePageViewIndicators
													.entrySet()) {
												CacheableImageView iv = (CacheableImageView) v
														.getValue()
														.findViewById(
																R.id.view_pager_status_image);
												iv.setImageResource(R.drawable.bg_view_pager_rectangle);
											}

											CacheableImageView iv = (CacheableImageView) mImagePageViewIndicators
													.get(position)
													.findViewById(
															R.id.view_pager_status_image);
											iv.setImageResource(R.drawable.bg_view_pager_rectangle_active);
										}

										@Override
										public void onPageScrollStateChanged(
												int i) {
										}
									});
						} catch(Exception ex) {
							if(Constants.THROW_CAUGHT_EXCEPTIONS)
								Log.e(getTag(), "Product Story Error", ex);
						}
					}
				});

		// Id 101 differs from the sale loader's 100, so both loaders live side by side in the same
		// LoaderManager.
		getLoaderManager().initLoader(101, null, pscl);
		getLoaderManager().getLoader(101);

	}

	/**
	 * Tag attached to each jump icon view. It links the icon to the list row it scrolls to and to
	 * the two icon resources it switches between.
	 */
	class SectionJumpDetail {
		private int index;
		private String title;
		private int activeResourceId;
		private int inactiveResourceId;
		private CacheableImageView CacheableImageView;

		SectionJumpDetail(int index, String title, int activeResourceId,
				int inactiveResourceId, CacheableImageView cacheableImageView) {
			this.index = index;
			this.title = title;
			this.activeResourceId = activeResourceId;
			this.inactiveResourceId = inactiveResourceId;
			this.CacheableImageView = cacheableImageView;
		}

		int getIndex() {
			return index;
		}

		void setIndex(int index) {
			this.index = index;
		}

		String getTitle() {
			return title;
		}

		void setTitle(String title) {
			this.title = title;
		}

		int getActiveResourceId() {
			return activeResourceId;
		}

		void setActiveResourceId(int activeResourceId) {
			this.activeResourceId = activeResourceId;
		}

		int getInactiveResourceId() {
			return inactiveResourceId;
		}

		void setInactiveResourceId(int inactiveResourceId) {
			this.inactiveResourceId = inactiveResourceId;
		}

		CacheableImageView getCacheableImageView() {
			return CacheableImageView;
		}

		void setCacheableImageView(
				CacheableImageView CacheableImageView) {
			this.CacheableImageView = CacheableImageView;
		}
	}

	/**
	 * There is one more page than sections. Page 0 shows the first section's banner, page p above
	 * 0 shows section p-1's image. With 3 sections the count is 4, and pages 0, 1, 2, 3 map to
	 * sections 0, 0, 1, 2.
	 */
	class CacheableImageViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mSaleSections.size() + 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// instantiateItem returns the page view itself as its key, so identity comparison
			// matches them.
			return view == (View) o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			int actualPosition = -1;
			if (position == 0) {
				actualPosition = position;
			} else {
				actualPosition = position - 1;
			}

			View v = null;
			// With no sections the hosting activity is finished and null is returned, since there
			// is nothing to show.
			if (mSaleSections == null || mSaleSections.size() == 0) {
				getActivity().finish();
			} else {
				SaleSection ss = mSaleSections.get(actualPosition);
				v = LayoutInflater.from(getActivity()).inflate(
						R.layout.component_sale_image_pager_item, null);
				// The raw page position, not the section index, is tagged and sent to the gallery
				// as its index. So pages 0 and 1 open different gallery indices though both show
				// section 0.
				v.setTag(Integer.valueOf(position));
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent newIntent = new Intent();
						newIntent.setClass(getActivity(),
								ProductGalleryActivity.class);
						newIntent.putExtra("sale._id", currentLocalSaleId);
						newIntent.putExtra("index", (Integer) view.getTag());
						startActivity(newIntent);
					}
				});
				CacheableImageView productImage = (CacheableImageView) v
						.findViewById(R.id.sale_image);

				String path = null;
				// The banner is used only on page 0 and only when its path is non-empty; a null
				// banner or empty path falls back to the section image.
				if (position == 0 && ss.getBanner() != null
						&& !TextUtils.isEmpty(ss.getBanner().getPath())) {
					path = ss.getBanner().getPath();
				} else {
					path = ss.getImage().getPath();
				}

				productImage.setTag(path);
				mDrawableManager.queue(new UIDrawableToLoad(path, productImage),
						getActivity());
				((ViewPager) container).addView(v, 0);
			}

			return v;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}
	}
}
