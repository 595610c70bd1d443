/*
 * Shows one sale as a pager page. onCreate reads the local sale id and pager index from the
 * arguments and measures the screen. onCreateView inflates the layout, hands its container and
 * sale id to the host activity, and makes a tap open the product story for that sale. onResume
 * starts a cursor loader for that sale's row until a row has been shown. onLoadFinished fills the
 * text views, queues the images, passes purchase data to the activity, then destroys the loader.
 */
package com.dordanor.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordanor.R;
import com.dordanor.core.util.ui.DrawableManager;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;
import com.dordanor.data.provider.model.DbSale;
import com.dordanor.ui.DordaNorUtil;
import com.dordanor.ui.activities.ProductStoryPagerActivity;
import com.dordanor.ui.activities.interfaces.SaleInformationListener;
import com.dordanor.ui.activities.interfaces.SetLocalSaleIdInterface;
import com.dordanor.ui.activities.interfaces.SetScrollContainerViewInterface;

import java.util.Date;

import uk.co.senab.bitmapcache.CacheableImageView;

public class CurrentSaleFragment extends BaseFragment {

	/**
	 * Loader id; it only has to be unique within this fragment's LoaderManager.
	 */
	private final int VISIBLE_SALE_LOADER = 1;
	protected DrawableManager dManager;
	protected CacheableImageView mBackgroundImage;
	protected TextView mTextViewTitle;
	protected TextView mTextViewDesignedBy;
	protected TextView mTextViewShortBlurb;
	protected int width = 0;
	protected int height = 0;
	private Long localSaleId = 0L;
	private int index = 0;
	/**
	 * Set only once a cursor row has been handled; while it stays false, every resume starts the
	 * loader again.
	 */
	private boolean ranThrough = false;
	protected Typeface prentonRpCondBlack;
	SetScrollContainerViewInterface mSetScrollContainer;
	SetLocalSaleIdInterface mSetLocalSaleIdInterface;
	SaleInformationListener mSaleInformationListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments outlive a fragment the system makes again, e.g. after a rotation.
		localSaleId = getArguments().getLong("sale._id");
		// Keys missing from the bundle read as 0 for both values.
		index = getArguments().getInt("index");
		dManager = new DrawableManager(getActivity());
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y;
	}

	/**
	 * Create a new instance for the given local sale id at the given pager
	 * index.
	 */
	public static CurrentSaleFragment newInstance(Long localSaleId, int index) {
		CurrentSaleFragment csf = new CurrentSaleFragment();

		Bundle args = new Bundle();
		// The key must match the one read in onCreate; passing a null id throws
		// NullPointerException when it is unboxed here.
		args.putLong("sale._id", localSaleId);
		args.putInt("index", index);
		csf.setArguments(args);

		return csf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {

		// Each of these three casts throws ClassCastException unless the host activity implements
		// the interface.
		mSetScrollContainer = (SetScrollContainerViewInterface) getActivity();
		mSetLocalSaleIdInterface = (SetLocalSaleIdInterface) getActivity();
		mSaleInformationListener = (SaleInformationListener) getActivity();

		View v = inflater.inflate(R.layout.fragment_single_sale, parent, false);
		mBackgroundImage = (CacheableImageView) v.findViewById(R.id.image_bg);
		mTextViewTitle = (TextView) v.findViewById(R.id.sale_title);
		mTextViewDesignedBy = (TextView) v.findViewById(R.id.designed_by);
		mTextViewShortBlurb = (TextView) v.findViewById(R.id.short_blurb);

		// to retrieve the scrollcontainer and give the current relative layout
		// to it

		mSetScrollContainer.setScrollContainer(v.findViewById(R.id.relative_holder), index);

		// to set the localsaleid where this needs to be used in the
		// currentsalesfragment

		mSetLocalSaleIdInterface.setLocalSaleId(localSaleId, index);
		// The font is read from assets again each time the view is created.
		prentonRpCondBlack = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Prenton-RP-Cond-Black.otf");
		mTextViewTitle.setTypeface(prentonRpCondBlack);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getActivity(), ProductStoryPagerActivity.class);
				i.putExtra("sale._id", localSaleId);
				// If a ProductStoryPagerActivity is already in the task, the activities above it
				// are closed and it is reused rather than stacked again.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!ranThrough) {
			getLoaderManager().initLoader(VISIBLE_SALE_LOADER, null, visibleSaleLoader);
			getLoaderManager().getLoader(VISIBLE_SALE_LOADER);
		}

		// Runs on every resume, whether or not the loader was started.
		setLightsOut(mBackgroundImage);

	}

	LoaderManager.LoaderCallbacks<Cursor> visibleSaleLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {

			// onLoadFinished reads columns by position, so this order is binding: 5 is
			// short_headline, 7 feature_photo, 11 producer.name, 15 end_time.
			String[] projection = { "sale._id", "sale.server_id",
					"sale.identifier",
					"sale.long_headline", "sale.long_blurb",
					"sale.short_headline", "sale.short_blurb",
					"sale.feature_photo",
					"sale.share_photo", "sale.share_text",
					"sale.producer_id", "producer.name",
					"sale.top_level_price",
					"sale.top_level_sticker_price",
					"sale.banner_photo", "sale.end_time",
					"sale.sold_out", "wait_list.title" };

			// The id is bound as a string to the single placeholder, so only the matching sale row
			// is returned.
			return new CursorLoader(getActivity(), DbSale.CONTENT_URI,
					projection, "sale._id = ? ",
					new String[] { localSaleId.toString() }, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

			// With no rows nothing is filled and ranThrough stays false, so the next resume
			// queries again; if several rows came back, the last one would win.
			while (data.moveToNext()) {

				String title = data.getString(5);
				// The view carries the photo path as its tag at the moment the load is queued.
				mBackgroundImage.setTag(data.getString(7));
				dManager.queue(new UIDrawableToLoad(data.getString(7),
						mBackgroundImage), getActivity());
				mTextViewTitle.setText(title);
				// end_time is read as epoch milliseconds, so the line reads like "Designed by Name
				// | " followed by the days-left text for that end date.
				mTextViewDesignedBy.setText(String.format(
						"%s %s | %s",
						getString(R.string.designed_by),
						data.getString(11),
						DordaNorUtil.getDaysLeftString(
								new Date(data.getLong(15)), getActivity())));
				mTextViewShortBlurb.setText(data.getString(6).trim());

				// to set the current purchase info into the main
				// activity

				mSaleInformationListener.setCurrentProductDetails(data.getDouble(12),
						data.getDouble(13),
						data.getString(9), data.getString(5),
						data.getString(2), index,
						data.getInt(16) == 1,
				        data.getInt(17) == 1);
				// The banner photo is queued with no target view.
				dManager.queue(new UIDrawableToLoad(data.getString(14)), getActivity());
				ranThrough = true;
			}
			// Dropping the loader after the first delivery stops later data changes from refilling
			// the views, and once ranThrough is set, onResume does not start it again.
			getLoaderManager().destroyLoader(VISIBLE_SALE_LOADER);
		}
	};
}
