/*
 * Loads the sections of one sale from the sale_section content URI, ordered by ordinal and with
 * the sale's banner photo joined onto each row, and turns the rows into SaleSection objects. The
 * LoaderManager calls onCreateLoader to build the query for the sale given at construction. It
 * then calls onLoadFinished with the cursor, which hands one built list to each registered
 * listener in the order they were added.
 */
package com.dordanor.ui.cursorloaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.dordanor.beans.Sale;
import com.dordanor.beans.SaleImage;
import com.dordanor.beans.SaleSection;
import com.dordanor.data.provider.model.DbSaleSection;
import com.dordanor.enums.SaleImageType;
import com.dordanor.enums.SaleSectionType;
import com.dordanor.ui.cursorloaders.interfaces.OnLoadedSaleSectionsListener;

import java.util.ArrayList;

public class ProductGalleryCursorLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id for the LoaderManager; it differs from the 100 and 101 used by the other sale
     * loaders here, so all three can run under one manager.
     */
    public static final int LOADER_GALLERY = 102;

    protected Context mContext;
    protected Sale mSale;

    /**
     * Holds at most one listener, since only the constructor adds to it and it skips a null.
     */
    protected ArrayList<OnLoadedSaleSectionsListener> mOnLoadedSaleSections;

    public ProductGalleryCursorLoader(Context ctx, Sale sale, OnLoadedSaleSectionsListener onLoadSale) {
        mContext = ctx;
        mSale = sale;
        mOnLoadedSaleSections = new ArrayList<OnLoadedSaleSectionsListener>();
        if (onLoadSale != null)
            mOnLoadedSaleSections.add(onLoadSale);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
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
        };
        // The sale's local id, not its server id, fills the placeholder, so the Sale must have its
        // local id set before the loader is created.
        return new CursorLoader(mContext, DbSaleSection.CONTENT_URI, projection,
                "sale_section.sale_id = ? ",
                new String[]{mSale.getLocalId().toString()},
                "sale_section.ordinal ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor sections) {
        ArrayList<SaleSection> mSaleSections = new ArrayList<SaleSection>();
        // An empty cursor yields an empty list, and listeners are still notified. A cursor handed
        // back again stands on its first row, so the loop starts before it.
        sections.moveToPosition(-1);
        while (sections.moveToNext()) {
            // Columns are read by position, so these indexes must follow the projection order: 1
            // server_id, 3 title, 4 content_header, 5 content, 6 ordinal, 7 type, 8 image_url and
            // 9 the joined banner_photo.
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
        sections.moveToFirst();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }


}
