/*
 * Queries read the sale_option table alone; cursors are watched on DbSaleOption.CONTENT_URI and
 * the type reported is DbSaleOption's.
 */
package com.dordanor.data.provider;

import android.net.Uri;

import com.dordanor.data.provider.model.DbSaleOption;

/**
 * Sale options.
 */
public class SaleOptionProvider extends BaseProvider {

    @Override
    protected String getTables() {
        return "sale_option";
    }

    @Override
    protected Uri getContentUri() {
        return DbSaleOption.CONTENT_URI;
    }

    @Override
    protected String getContentType() {
        return DbSaleOption.CONTENT_TYPE;
    }
}
