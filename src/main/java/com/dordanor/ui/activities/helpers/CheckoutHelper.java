/*
 * Gets a pending order from the checkout API on a background task, then on the main thread stores
 * it, replaces the cart with the order's cart and starts a cursor loader. The loader reads each
 * cart item's name, photo URL and price from the local sale option table, writes them into the
 * cart, and then every registered listener receives an event with the pending order. The loader
 * manager given to the constructor, or a newer one set through updateLoaderManager, is used when a
 * task completes. The chosen shipping address is kept in a static field shared by all instances.
 */
package com.dordanor.ui.activities.helpers;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.dordanor.beans.Address;
import com.dordanor.beans.Cart;
import com.dordanor.beans.DordaNorResponse;
import com.dordanor.beans.PendingOrder;
import com.dordanor.data.api.CheckoutApiHandler;
import com.dordanor.data.provider.model.DbSaleOption;
import com.dordanor.ui.activities.helpers.bean.UpdatePendingOrderEvent;
import com.dordanor.ui.activities.helpers.interfaces.UpdatePendingOrderListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class CheckoutHelper {
	/**
	 * Fixed loader id; the loader is destroyed after each load, so the next initLoader with this
	 * id creates a fresh query.
	 */
	private final int GET_SALE_OPTION_LOADER = 99;
	/**
	 * Copy-on-write lets a listener add or remove listeners during onUpdate without disturbing the
	 * loop in fireUpdatePendingOrderEvents.
	 */
	private final CopyOnWriteArrayList<UpdatePendingOrderListener> mUpdatePendingOrderListeners;
	/**
	 * Static, so it outlives any single helper or activity until it is replaced.
	 */
	private static Address selectedShippingAddress;
	private Context mContext;
	private Cart mCart;
	protected LoaderManager mLoaderManager;
	private PendingOrder mPendingOrder;

	public CheckoutHelper(Context ctx, LoaderManager lm) {
		mContext = ctx;
		mLoaderManager = lm;
		mUpdatePendingOrderListeners = new CopyOnWriteArrayList<UpdatePendingOrderListener>();
	}

	public void updateLoaderManager(LoaderManager lm) {
		mLoaderManager = lm;
	}

	public void setCart(Cart c) {
		mCart = c;
	}

	public void beginCheckout() {
		// Starts server-side checkout; only a result that reports success goes on to load cart
		// details.
		new BeginPendingOrderTask().execute();
	}

	public void getCheckoutDetails() {
		// Fetches the current pending order; any non-null order is loaded, and its shipping
		// address is also stored.
		new GetPendingOrderTask().execute();
	}

	public void addUpdatePendingOrderListener(UpdatePendingOrderListener upol) {
		mUpdatePendingOrderListeners.add(upol);
	}

	public void removeUpdatePendingOrderListener(UpdatePendingOrderListener upol) {
		mUpdatePendingOrderListeners.remove(upol);
	}

	private void fireUpdatePendingOrderEvents(UpdatePendingOrderEvent upoe) {
		for (UpdatePendingOrderListener upol : mUpdatePendingOrderListeners) {
			upol.onUpdate(upoe);
		}
	}

	public void clearCartListeners() {
		mUpdatePendingOrderListeners.clear();
	}

	/**
	 * The cart must be replaced before initLoader, because onCreateLoader reads mCart to build its
	 * query.
	 */
	private void populateCartDetails(PendingOrder po) {
		mPendingOrder = po;
		mCart = po.getCheckoutCart();
		mLoaderManager.initLoader(GET_SALE_OPTION_LOADER, null, saleOptionsLoader);
		mLoaderManager.getLoader(GET_SALE_OPTION_LOADER);
	}

	class GetPendingOrderTask extends AsyncTask<Integer, Integer, DordaNorResponse<PendingOrder>> {
		@Override
		protected DordaNorResponse<PendingOrder> doInBackground(Integer... params) {
			return CheckoutApiHandler.getCheckoutDetails(mContext);
		}

		@Override
		protected void onPostExecute(DordaNorResponse<PendingOrder> result) {
			// A null response or one without a pending order is skipped here. The shipping address is
			// stored statically for later screens.
			if (result != null && result.getResult() != null) {
				populateCartDetails(result.getResult());
				CheckoutHelper.setSelectedShippingAddress(result.getResult().getShippingAddress());
			}
		}
	}

	class BeginPendingOrderTask extends AsyncTask<Integer, Integer, DordaNorResponse<PendingOrder>> {
		@Override
		protected DordaNorResponse<PendingOrder> doInBackground(Integer... params) {
			return CheckoutApiHandler.startCheckout(mContext);
		}

		@Override
		protected void onPostExecute(DordaNorResponse<PendingOrder> result) {
			if (result != null && result.isSuccess()) {
				populateCartDetails(result.getResult());
			}
		}
	}

	private LoaderManager.LoaderCallbacks<Cursor> saleOptionsLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Stays null when no cart has been set.
			CursorLoader loader = null;

			if (mCart != null) {
				ArrayList<String> qs = new ArrayList<String>();

				if (mCart != null) {
					// one placeholder per cart item for the IN clause
					for (int i = 0; i < mCart.getItems().size(); i++) {
						qs.add("?");
					}

					// Example: a three-item cart gives "sale_option.server_id IN (?,?,?)" with the
					// cart's sale option ids as arguments; the projection order fixes columns 0 to
					// 3 read in onLoadFinished.
					loader = new CursorLoader(mContext, DbSaleOption.CONTENT_URI, new String[] {
							"sale_option.server_id",
							"sale_option.name",
							"sale_option.photo_url",
							"sale_option.price" },
							String.format("sale_option.server_id IN (%s)", TextUtils.join(",", qs.toArray())),
							mCart.getSaleOptionIds(),
							null);
				}
			}

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// Rows are matched to cart items by server id. The price goes through a double first,
			// and BigDecimal.valueOf keeps its shortest decimal form.
			while (cursor.moveToNext()) {
				mCart.updateCartItemWithDetails(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
						BigDecimal.valueOf(cursor.getDouble(3)));
			}

			cursor.close();

			// Listeners are notified only after all returned rows have been written into the cart.
			fireUpdatePendingOrderEvents(new UpdatePendingOrderEvent(mPendingOrder));
			// Destroying here makes the next populateCartDetails run a new query instead of
			// reusing this finished loader.
			mLoaderManager.destroyLoader(GET_SALE_OPTION_LOADER);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mLoaderManager.destroyLoader(GET_SALE_OPTION_LOADER);
		}
	};

	public static Address getSelectedShippingAddress() {
		// Null until a GetPendingOrderTask has stored an address or a caller has set one.
		return selectedShippingAddress;
	}

	public static void setSelectedShippingAddress(Address selectedShippingAddress) {
		CheckoutHelper.selectedShippingAddress = selectedShippingAddress;
	}
}
