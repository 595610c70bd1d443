/*
 * Shows sales as a grid of cards whose column count and width come from the screen width, the
 * screen-size class and the orientation, and fills that grid from content-provider cursor loaders.
 * onCreate reads the login state and makes the drawable manager, onCreateView sizes the grid, and
 * onResume starts the primary loader on first run or redraws the rows. The first loader result
 * builds the adapter and restores a scroll position kept by the host activity; later results are
 * swapped in. Pull-to-refresh syncs sales in the background and then restarts the primary loader,
 * while the countdown timer restarts a secondary loader whose cursor replaces the shown one only
 * when it has more rows. The host activity must implement both
 * GetRetainCustomNonConfigurationInstanceInterface and PullToRefreshProvider, as both are cast
 * from getActivity().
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
import com.dordanor.ui.DordaNorUtil;
import com.dordanor.ui.activities.ProductStoryPagerActivity;
import com.dordanor.ui.activities.beans.ScrollState;
import com.dordanor.ui.activities.interfaces.GetRetainCustomNonConfigurationInstanceInterface;
import com.dordanor.ui.activities.interfaces.PullToRefreshProvider;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedList;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.bitmapcache.CacheableImageView;

public class AllProductsFragment extends BaseFragment implements
		AbsListView.OnScrollListener, PullToRefreshAttacher.OnRefreshListener {
	private final String TAG = AllProductsFragment.class.getName();
	/**
	 * Loader ids for the primary and secondary sale queries; they differ so both loaders can live
	 * in the same LoaderManager.
	 */
	protected final int LOADER_GET_ALL_SALES = 1;
	protected final int LOADER_GET_ALL_SALES_2 = 2;
	/**
	 * Minimum cell width in pixels used in the column-count formula in onCreateView.
	 */
	protected final int MINIMUM_GRID_ITEM_WIDTH = 350;
	/**
	 * Column width in pixels, set in onCreateView; bindView also uses it to size each card's image
	 * at 16:9.
	 */
	protected int gridViewWidth = 0;
	protected GridView mGridViewAllProducts;
	protected AllProductsAdapter mAllProductsAdapter;
	protected GetRetainCustomNonConfigurationInstanceInterface mMouthfulConfigInstance;
	protected boolean loggedIn = true;
	/**
	 * Row count of the cursor the adapter currently shows. The secondary loader compares against
	 * it before swapping.
	 */
	protected int numberOfSales = 0;
	private DrawableManager mDrawableManager;
	private int previousFirstVisibleItem = 0;
	private long previousEventTime = 0;
	private double speed = 0;
	/**
	 * Set in onResume; onPostExecute of the refresh task uses it to stop the refresh indicator.
	 */
	private PullToRefreshAttacher mPullToRefreshAttacher;
	/**
	 * Image load requests held while loading is paused; onScrollStateChanged pops them from the
	 * head and queues them once scrolling is idle.
	 */
	private LinkedList<UIDrawableToLoad> drawablesToLoad = new LinkedList<UIDrawableToLoad>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once per creation; bindView shows prices only when this is true.
		loggedIn = PreferencesManager.isLoggedIn(getActivity());
		mDrawableManager = new DrawableManager(getActivity());
		mMouthfulConfigInstance = (GetRetainCustomNonConfigurationInstanceInterface) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with a null parent, so the grid is attached to the container by the fragment
		// machinery, not here.
		View v = inflater.inflate(R.layout.fragment_all_products, null);
		mGridViewAllProducts = (GridView) v
				.findViewById(R.id.gridview_all_products);

		Point size = UIUtil.getScreenSize(getActivity());

		// Get padding size
		String stringDimensions = getResources().getString(
				R.dimen.half_standard_padding);
		// Drops the last five characters of the dimension's string form and parses the rest as an
		// int, e.g. a remainder of "8" gives padding 8; a remainder that is not an integer throws
		// NumberFormatException.
		int padding = Integer.parseInt(stringDimensions.substring(0,
				stringDimensions.length() - 5));
		// Integer division already truncates, so the floor adds nothing; e.g. width 1080 and
		// padding 8 give 1080 / (8 + 350 + 4) = 2 columns.
		int columns = (int) Math.floor(size.x
				/ (padding + MINIMUM_GRID_ITEM_WIDTH + padding / 2));

		WindowManager windowManager = (WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		int screenLayout = getResources().getConfiguration().screenLayout;
		// Keeps only the size-class bits; xlarge or undefined classes fall to default and keep the
		// cap of 3.
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
		int maxColumns = 3;

		switch (screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			maxColumns = 3;
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			// Normal-size screens allow 2 columns only when rotated 90 or 270 degrees, else 1.
			if (display.getRotation() == Surface.ROTATION_90
					|| display.getRotation() == Surface.ROTATION_270) {
				maxColumns = 2;
			} else {
				maxColumns = 1;
			}
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			maxColumns = 1;
			break;
		default:
			break;
		}

		// The orientation cap applies on top of the size-class cap, so columns ends up as the
		// smallest of the width formula, the orientation cap and maxColumns.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (columns > 3)
				columns = 3;
		} else {
			if (columns > 2)
				columns = 2;
		}
		// Set a maximum number of columns
		if (columns > maxColumns) {
			columns = maxColumns;
		}

		// A screen narrower than one cell makes the formula 0; forcing 1 keeps the width division
		// below from dividing by zero.
		if (columns == 0) {
			columns = 1;
		}

		// Takes out columns + 1 paddings and shares the rest, e.g. 1080 px, padding 8 and 2
		// columns give (1080 - 24) / 2 = 528.
		gridViewWidth = (size.x - ((columns + 1) * padding)) / columns;
		mGridViewAllProducts.setColumnWidth(gridViewWidth);
		mGridViewAllProducts.setNumColumns(columns);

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
		// Only the first resume starts the primary loader, as the adapter is made in its first
		// result; later resumes just rebind the rows so login and date changes show.
		if (mAllProductsAdapter == null) {
			getLoaderManager().initLoader(LOADER_GET_ALL_SALES, null,
					saleCursorLoader);
			getLoaderManager().getLoader(LOADER_GET_ALL_SALES);
		} else {
			mAllProductsAdapter.notifyDataSetChanged();
		}
		mGridViewAllProducts
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		// The grid is registered with the host's pull-to-refresh attacher on each resume;
		// onRefreshStarted is the callback.
		mPullToRefreshAttacher = ((PullToRefreshProvider) getActivity()).get();
		mPullToRefreshAttacher.addRefreshableView(mGridViewAllProducts, this);
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// The scroll listener is only attached once the adapter exists, so the adapter is non-null
		// here. When scrolling stops while loading is paused, loading is re-enabled, the manager's
		// queue is cleared, and the held requests are queued in order.
		if (scrollState == SCROLL_STATE_IDLE
				&& !mAllProductsAdapter.isAllowLoading()) {
			mAllProductsAdapter.setAllowLoading(true);
			mDrawableManager.clear();
			while (drawablesToLoad.size() > 0) {
				mDrawableManager.queue(drawablesToLoad.pop(), getActivity());
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	/**
	 * Binds one sale per row; the column indexes it reads follow the primary loader's projection
	 * order: 0 id, 5 short headline, 7 thumbnail, 12 start, 13 end, 14 price, 15 sale type.
	 */
	class AllProductsAdapter extends CursorAdapter {

		private boolean allowLoading = true;

		/**
		 * autoRequery is false because the loaders supply new cursors instead.
		 */
		AllProductsAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			return LayoutInflater.from(context).inflate(
					R.layout.component_all_products_grid_item, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			RelativeLayout mContentHolder = ((RelativeLayout) view
					.findViewById(R.id.content_holder));
			ImageView mClickableOverlay = (ImageView) mContentHolder
					.findViewById(R.id.clickable_all_product_item);
			// Reads the local sale id that this bind stored as the title's tag and opens the story
			// pager with it as the Long extra "sale._id".
			mContentHolder
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Long localSaleId = (Long) v
									.findViewById(R.id.product_title).getTag();
							Intent i = new Intent();
							i.setClass(getActivity(),
									ProductStoryPagerActivity.class);
							i.putExtra("sale._id", localSaleId);
							startActivity(i);
						}
					});

			TextView mProductName = ((TextView) view
					.findViewById(R.id.product_title));
			View darkSpacer = view.findViewById(R.id.dark_divider);
			View lightSpacer = view.findViewById(R.id.light_divider);
			TextView daysLeft = ((TextView) view.findViewById(R.id.days_left));
			LinearLayout daysLeftContainer = (LinearLayout) view
					.findViewById(R.id.days_left_container);
			mProductName.setTag(Long.valueOf(cursor.getLong(0)));
			View topSpacer = view.findViewById(R.id.top_spacer);
			TextView mProductPrice = ((TextView) view
					.findViewById(R.id.product_price));
			RoundedCornerImageView productImg = ((RoundedCornerImageView) view
					.findViewById(R.id.product_image));
			// The image view is tagged with the same column 7 value that the load request below
			// carries.
			productImg.setTag(cursor.getString(7));
			productImg.getLayoutParams().width = gridViewWidth;
			// 16:9 height from the column width, e.g. 528 gives 528 * 9 / 16 = 297.
			productImg.getLayoutParams().height = gridViewWidth * 9 / 16;

			mClickableOverlay.getLayoutParams().width = gridViewWidth;
			mClickableOverlay.getLayoutParams().height = gridViewWidth * 9 / 16;
			// A rounded placeholder is shown at once and the real image is queued, so a recycled
			// view never keeps an older sale's picture.
			productImg.setImageResource(R.drawable.bg_dark_rounded_top);
			mDrawableManager
					.queue(new UIDrawableToLoad(
							cursor.getString(7),
							productImg,
							R.drawable.image_holder_3_2,
							false), context);
			mProductName.setText(cursor.getString(5));

			Date now = new Date();
			// Columns 12 and 13 are read as epoch milliseconds.
			Date saleStartDate = new Date(cursor.getLong(12));
			Date saleEndDate = new Date(cursor.getLong(13));
			String saleType = cursor.getString(15);

			// show price
			if (((now.getTime() > saleStartDate.getTime())
					&& (now.getTime() < saleEndDate.getTime()) || saleType
					.equals(SaleProductType.PAST_FEATURE_SALE.valueOf()))
					&& loggedIn) {
				DecimalFormat currency = new DecimalFormat("$0");
				mProductPrice.setText(currency.format(cursor.getDouble(14)));
				darkSpacer.setVisibility(View.VISIBLE);
				lightSpacer.setVisibility(View.VISIBLE);
			} else {
				mContentHolder
						.setBackgroundResource(R.drawable.clickable_medium_gray_rounded);
				mProductPrice.setText("");
				darkSpacer.setVisibility(View.GONE);
				lightSpacer.setVisibility(View.GONE);
				daysLeft.setVisibility(View.GONE);
				daysLeftContainer.setVisibility(View.GONE);
			}

			// show days left for live sale
			if ((now.getTime() > saleStartDate.getTime())
					&& (now.getTime() < saleEndDate.getTime())) {
				mContentHolder
						.setBackgroundResource(R.drawable.clickable_orange_rounded);
				daysLeft.setVisibility(View.VISIBLE);
				daysLeftContainer.setVisibility(View.VISIBLE);
			}

			// Text depends on days until the end time: 1 gives the singular label, above 1 the
			// plural, 0 the last-day label, and a negative count blanks it.
			Integer daysRemaining = DordaNorUtil.getDaysLeft(new Date(cursor.getLong(13)));
			if (daysRemaining >= 1) {
				if (daysRemaining == 1) {
					daysLeft.setText(String.format("%s %s", daysRemaining.toString(),
							getString(R.string.day_left)));
				} else {
					daysLeft.setText(String.format("%s %s", daysRemaining.toString(),
							getString(R.string.days_left)));
				}
			} else if (daysRemaining.equals(0)) {
				daysLeft.setText(getString(R.string.last_day));
			} else {
				daysLeft.setText("");
			}

			// set spacing for first row
			int numberOfColumns = mGridViewAllProducts.getNumColumns();
			int cursorPosition = cursor.getPosition();
			// Positions below the column count form the first row, e.g. with 2 columns positions 0
			// and 1 get the top spacer.
			if (cursorPosition < numberOfColumns) {
				topSpacer.setVisibility(View.VISIBLE);
			} else {
				topSpacer.setVisibility(View.GONE);
			}
		}

		public void setAllowLoading(boolean allowLoading) {
			this.allowLoading = allowLoading;
		}

		public boolean isAllowLoading() {
			return allowLoading;
		}

		/**
		 * Scales the shown bitmap by the smaller of the two ratios so it fits both bounds, e.g. a
		 * 1000x500 bitmap with target 500x400 gives ratios 0.5 and 0.8, so 0.5. The source
		 * rectangle is newWidth x newHeight from the origin, so with that example the result is
		 * 250x200. A non-bitmap drawable, a rectangle outside the bitmap or non-LinearLayout
		 * params throw, and the catch logs only when the constants flag is set.
		 */
		private void resizeDrawableOnCacheableImageView(
				CacheableImageView cacheableImageView, int newHeight,
				int newWidth) {

			Drawable drawable = cacheableImageView.getDrawable();
			if (drawable != null) {
				try {
					Bitmap bitmapOrg = ((BitmapDrawable) drawable).getBitmap();

					// get current width and height
					int width = bitmapOrg.getWidth();
					int height = bitmapOrg.getHeight();
					
					float scaleWidth = (float) newWidth / width;
					float scaleHeight = (float) newHeight / height;
					float finalScale = 0f;

					finalScale = (scaleWidth <= scaleHeight) ? scaleWidth
							: scaleHeight;

					Log.i("Test", "xScale = " + Float.toString(scaleWidth));
					Log.i("Test", "yScale = " + Float.toString(scaleHeight));
					Log.i("Test", "scale = " + Float.toString(finalScale));

					// CREATE A MATRIX FOR THE MANIPULATION
					Matrix matrix = new Matrix();
					// RESIZE THE BITMAP
					matrix.postScale(finalScale, finalScale);

					// "RECREATE" THE NEW BITMAP
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
							newWidth, newHeight, matrix, true);
					width = resizedBitmap.getWidth();
					height = resizedBitmap.getHeight();
					Drawable newDrawable = new BitmapDrawable(resizedBitmap);

					Log.i("Test", "scaled width = " + Integer.toString(width));
					Log.i("Test", "scaled height = "
							+ Integer.toString(height));

					cacheableImageView.setImageDrawable(newDrawable);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cacheableImageView
							.getLayoutParams();
					params.width = width;
					params.height = height;
					cacheableImageView.setLayoutParams(params);
				} catch (Exception e) {
					if (Constants.THROW_CAUGHT_EXCEPTIONS) {
						Log.e(getTag(), "Failed to resize image", e);
					}
				}
			}
		}
	}

	/**
	 * Captures the first visible position and its child's top offset, the same ScrollState type
	 * that onLoadFinished reads back from the host's retained instance; with no grid yet it is (0,
	 * 0).
	 */
	public ScrollState getScrollState() {
		int topOfFirst;
		ScrollState scrollState;

		if (mGridViewAllProducts != null) {
			mGridViewAllProducts.getFirstVisiblePosition();
			View v = mGridViewAllProducts.getChildAt(0);
			topOfFirst = (v == null) ? 0 : v.getTop();
			scrollState = new ScrollState(
					mGridViewAllProducts.getFirstVisiblePosition(), topOfFirst);
		} else {
			scrollState = new ScrollState(0, 0);
		}
		return scrollState;

	}

	/**
	 * Primary query: feature sales whose end time has already passed, latest end first.
	 */
	LoaderManager.LoaderCallbacks<Cursor> saleCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int loaderId, Bundle arg1) {
			String[] projection = { "sale._id",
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
					"sale.top_level_price",
					"sale.sale_type" };

			// The current time is bound as a selection argument when the loader is created, so
			// each restarted loader compares against a fresh time.
			String[] whereClause = { "" + new Date().getTime() };

			String where = String.format("%s = '%s' AND %s < ?",
					"sale.sale_type",
					SaleProductType.FEATURE.valueOf(),
					"sale.end_time");

			return new CursorLoader(getActivity(),
					DbSale.CONTENT_URI, projection, where, whereClause,
					"sale.end_time DESC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
			// The first result builds the adapter, records its row count and attaches the adapter
			// and scroll listener. A retained ScrollState is then applied: setSelection jumps to
			// the row and the zero-duration smooth scroll applies its top offset.
			if (mAllProductsAdapter == null) {
				mAllProductsAdapter = new AllProductsAdapter(getActivity(),
						cursor, false);
				numberOfSales = cursor.getCount();
				mGridViewAllProducts.setAdapter(mAllProductsAdapter);
				mGridViewAllProducts.setOnScrollListener(AllProductsFragment.this);

				Object possibleState = mMouthfulConfigInstance
						.getConfigurationInstance();
				if (possibleState != null) {
					ScrollState state = ((ScrollState) possibleState);
					mGridViewAllProducts.setSelection(state.getPosition());
					mGridViewAllProducts.smoothScrollToPositionFromTop(state.getPosition(), state.getOffset(), 0);
				}
			} else {
				// Every later result is swapped in: the loader closes the cursor it replaces.
				numberOfSales = cursor.getCount();
				mAllProductsAdapter.swapCursor(cursor);
				mAllProductsAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {
			// The loader closes its cursor next, so the adapter lets go of it first.
			mAllProductsAdapter.swapCursor(null);
		}

	};

	/**
	 * Secondary query: every sale whose type is neither collection nor not-visible, with no time
	 * bound and the same order; its projection has no sale_type column.
	 */
	LoaderManager.LoaderCallbacks<Cursor> secondarySaleCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int loaderId, Bundle arg1) {
			String[] projection = { "sale._id",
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
					"sale.top_level_price" };

			String where = String.format("%s <> '%s' AND %s <> '%s' ",
					"sale.sale_type",
					SaleProductType.COLLECTION.valueOf(),
					"sale.sale_type",
					SaleProductType.NOT_VISIBLE.valueOf());

			return new CursorLoader(getActivity(),
					DbSale.CONTENT_URI, projection, where, null,
					"sale.end_time DESC");
		}

		@Override
		public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
			// Swaps only once the adapter exists and the new cursor has more rows, e.g. 12 shown
			// and 20 returned swaps and records 20; an equal or smaller result is ignored.
			if ((mAllProductsAdapter != null) && (numberOfSales < cursor.getCount())) {
				numberOfSales = cursor.getCount();
				mAllProductsAdapter.swapCursor(cursor);
				mAllProductsAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {
			return;
		}

	};

	@Override
	public void onRefreshStarted(View view) {
		// The sync runs off the main thread; any exception gives false so the loader is not
		// restarted.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					SyncSales.syncAll("medium", getActivity());
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				// The indicator stops whether the sync succeeded or not.
				mPullToRefreshAttacher.setRefreshComplete();
				// A fragment the user has left has no loader manager to reload with.
				if (result && isAdded()) {
					// Destroying before init forces a fresh query with a new time; since the
					// adapter exists, the result goes to the swap branch of onLoadFinished.
					getLoaderManager().destroyLoader(LOADER_GET_ALL_SALES);
					getLoaderManager().initLoader(LOADER_GET_ALL_SALES,
							null, saleCursorLoader);
					getLoaderManager().getLoader(LOADER_GET_ALL_SALES);
				}
			}
		}.execute();

	}

	/**
	 * A single 2 second countdown whose ticks do nothing; on finish it restarts the secondary
	 * loader, and any exception from that is logged only when the constants flag is set.
	 */
	CountDownTimer mCountDownToRequery = new CountDownTimer(2000,
			2000) {
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			try {
				getLoaderManager().destroyLoader(LOADER_GET_ALL_SALES_2);
				getLoaderManager().initLoader(LOADER_GET_ALL_SALES_2, null,
						secondarySaleCursorLoader);
				getLoaderManager().getLoader(LOADER_GET_ALL_SALES_2);
			} catch (Exception e) {
				if (Constants.THROW_CAUGHT_EXCEPTIONS) {
					Log.e(TAG, "countdown for requery sales", e);
				}
			}
		}
	};

}
