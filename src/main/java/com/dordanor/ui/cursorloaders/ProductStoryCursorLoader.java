/*
 * Runs the same sale_section query as the gallery loader, with the sale's end time and type also
 * joined, then builds SaleSection objects for its listeners and also shows the rows themselves in
 * a ListView. The cursor is walked once to fill the list and the listeners get that list. The
 * cursor is then rewound and handed to a new GetProductStoryAdapter, so the adapter reads the raw
 * rows rather than the built objects. Any exception on this path is caught, so a failure part way
 * through leaves the list without a new adapter.
 */
package com.dordanor.ui.cursorloaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.ListView;

import com.dordanor.Constants;
import com.dordanor.beans.Sale;
import com.dordanor.beans.SaleImage;
import com.dordanor.beans.SaleSection;
import com.dordanor.data.provider.model.DbSaleSection;
import com.dordanor.enums.SaleImageType;
import com.dordanor.enums.SaleSectionType;
import com.dordanor.ui.adapters.GetProductStoryAdapter;
import com.dordanor.ui.cursorloaders.interfaces.OnLoadedSaleSectionsListener;

import java.util.ArrayList;

public class ProductStoryCursorLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    private final String TAG = ProductStoryCursorLoader.class.getName();

    /**
     * Loader id, kept apart from the 100 and 102 used by the sale and gallery loaders.
     */
    public static final int LOADER_SECTIONS = 101;

    protected Context mContext;
    protected Sale mSale;
    protected ListView mListView;

    protected ArrayList<OnLoadedSaleSectionsListener> mOnLoadedSaleSections;

    public ProductStoryCursorLoader(Context ctx, ListView listView, Sale sale, OnLoadedSaleSectionsListener onLoadSale) {
        mContext = ctx;
        mListView = listView;
        mSale = sale;
        mOnLoadedSaleSections = new ArrayList<OnLoadedSaleSectionsListener>();
        if (onLoadSale != null)
            mOnLoadedSaleSections.add(onLoadSale);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The two extra columns at the end, 10 and 11, are not read when the sections are built;
        // they stay in the cursor that goes to the adapter.
        String[] projection = new String[]{
                "sale_section._id",
                "sale_section.server_id",
                "sale_section.sale_id",
                "sale_section.title",
                "sale_section.content_header",
                "sale_section.content",
                "sale_section.ordinal",
                "sale_section.type",
                "sale_section.image_url",
                "sale.banner_photo",
                "sale.end_time",
                "sale.sale_type",
        };
        return new CursorLoader(mContext, DbSaleSection.CONTENT_URI, projection,
                "sale_section.sale_id = ? ",
                new String[]{mSale.getLocalId().toString()},
                "sale_section.ordinal ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor sections) {
        try {
            //these are data objects for callers
            ArrayList<SaleSection> mSaleSections = new ArrayList<SaleSection>();

            // A cursor handed back again stands on its first row, so the loop starts before it.
            sections.moveToPosition(-1);
            while (sections.moveToNext()) {
                // Same positional mapping as the gallery loader; adding or reordering a projection
                // column shifts these indexes.
                SaleSection ss = new SaleSection(sections.getLong(1),
                        sections.getString(3),
                        sections.getString(4),
                        sections.getString(5),
                        sections.getInt(6),
                        SaleSectionType.get(sections.getString(7)),
                        new SaleImage(SaleImageType.SECTION, sections.getString(8)));
                ss.setBanner(new SaleImage(SaleImageType.BANNER, sections.getString(9)));
                mSaleSections.add(ss);
            }
            for (OnLoadedSaleSectionsListener olssl : mOnLoadedSaleSections) {
                olssl.onLoad(mSaleSections);
            }

            // Rewinds to the first row before the adapter takes the cursor, since the loop above
            // left it past the last row.
            sections.moveToFirst();
            //build and render UI
            mListView.setAdapter(new GetProductStoryAdapter(mContext, sections, mSale));
        } catch (Exception ex) {
            // The error is logged only when this flag is set; otherwise it is dropped without a
            // trace.
            if (Constants.THROW_CAUGHT_EXCEPTIONS)
                Log.e(TAG, "", ex);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }


}
