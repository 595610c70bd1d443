/*
 * Section queries left-joined to the sale whose local _id matches; a section without a stored sale
 * keeps null sale columns. Any column name both tables share must be table-qualified by the
 * caller.
 */
package com.dordanor.data.provider;

import android.net.Uri;

import com.dordanor.data.provider.model.DbSaleSection;

/**
 * Sale sections with their sale's columns (sale_section.sale_id holds the local sale id).
 */
public class SaleSectionProvider extends BaseProvider {

    @Override
    protected String getTables() {
        return "sale_section LEFT OUTER JOIN sale ON sale._id = sale_section.sale_id";
    }

    @Override
    protected Uri getContentUri() {
        return DbSaleSection.CONTENT_URI;
    }

    @Override
    protected String getContentType() {
        return DbSaleSection.CONTENT_TYPE;
    }
}
