/*
 * Loads one sale by its local row id, with its producer joined in, and builds from the first row a
 * Sale with its Producer and its banner and share images. Listeners registered through the
 * constructor or addLoadListener each get that same Sale once the LoaderManager delivers the
 * cursor. When no row matches, nothing is built and no listener is called.
 */
package com.dordanor.ui.cursorloaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.ListView;

import com.dordanor.beans.Producer;
import com.dordanor.beans.Sale;
import com.dordanor.beans.SaleImage;
import com.dordanor.data.provider.model.DbSale;
import com.dordanor.enums.SaleImageType;
import com.dordanor.enums.SaleProductType;
import com.dordanor.ui.cursorloaders.interfaces.OnLoadedSaleListener;

import java.util.ArrayList;
import java.util.Date;

public class SaleCursorLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id, kept apart from the 101 and 102 of the section loaders.
     */
    public static final int LOADER_SALE = 100;

    protected Context mContext;
    protected ListView mListView;
    /**
     * Local _id of the sale row, bound as the query's only argument.
     */
    protected Long saleProductId;

    protected ArrayList<OnLoadedSaleListener> mLoadListeners;

    public SaleCursorLoader(Context ctx, Long saleProductId, OnLoadedSaleListener onLoadSale) {
        mContext = ctx;
        this.saleProductId = saleProductId;
        mLoadListeners = new ArrayList<OnLoadedSaleListener>();
        mLoadListeners.add(onLoadSale);
    }

    public void addLoadListener(OnLoadedSaleListener onLoadListener) {
        if (onLoadListener == null)
            mLoadListeners = new ArrayList<OnLoadedSaleListener>();
        mLoadListeners.add(onLoadListener);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = new String[]{
                "sale._id",
                "sale.server_id",
                "sale.identifier",
                "sale.long_headline",
                "sale.long_blurb",
                "sale.short_headline",
                "sale.short_blurb",
                "sale.banner_photo",
                "sale.share_photo",
                "sale.share_text",
                "sale.start_time",
                "sale.end_time",
                "sale.max_quantity",
                "sale.reserved_time",
                "sale.producer_id",
                "producer.server_id",
                "producer.name",
                "producer.tag_line",
                "producer.description",
                "producer.location",
                "sale.top_level_price",
                "wait_list.title",
                "sale.sale_type",
        };
        // The id is matched against the row id column, so the cursor is expected to hold at most
        // one row and no sort order is given.
        return new CursorLoader(mContext, DbSale.CONTENT_URI, projection,
                "sale._id = ? ",
                new String[]{saleProductId.toString()}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor sale) {
        // moveToFirst returns false on an empty cursor, which is how the no-match case skips the
        // build.
        if (sale.moveToFirst()) {
            // Fields are read by projection position: 1 server_id, 2 identifier, 3 to 6 the
            // headlines and blurbs, 9 share_text, 10 and 11 start and end times as epoch
            // milliseconds for Date, 12 max_quantity, 13 reserved_time, 15 to 19 the producer
            // columns and 22 the sale type.
            Sale s = new Sale(sale.getLong(1),
                    sale.getString(2),
                    sale.getString(3),
                    sale.getString(4),
                    sale.getString(5),
                    sale.getString(6),
                    sale.getString(9),
                    new Date(sale.getLong(10)),
                    new Date(sale.getLong(11)),
                    sale.getInt(12),
                    sale.getInt(13),
                    null,
                    null,
                    new Producer(sale.getLong(15),
                            sale.getString(16),
                            sale.getString(17),
                            sale.getString(18),
                            sale.getString(19),
                            null),
                    sale.getInt(21) == 1,
                    SaleProductType.get(sale.getString(22)));
            // The local id, the price and the two images are set after construction: 0 is the row
            // id, 20 the top-level price read as a double, and 7 and 8 the banner and share photo
            // URLs.
            s.setLocalId(sale.getLong(0));
            s.setTopLevelPriceFromDb(sale.getDouble(20));
            s.addImage(new SaleImage(SaleImageType.BANNER, sale.getString(7)));
            s.addImage(new SaleImage(SaleImageType.SHARE, sale.getString(8)));

            for (OnLoadedSaleListener listener : mLoadListeners) {
                listener.onLoad(s);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }


}
