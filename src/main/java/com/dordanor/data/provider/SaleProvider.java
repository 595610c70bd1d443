/*
 * Sale queries with two left joins: producer on its local _id, and wait_list on the sale's server
 * id. A sale with neither still appears, with nulls in those tables' columns.
 */
package com.dordanor.data.provider;

import android.net.Uri;

import com.dordanor.data.provider.model.DbSale;

/**
 * Sales with their producer and wait-list row (wait_list.sale_id holds the server sale id).
 */
public class SaleProvider extends BaseProvider {

    @Override
    protected String getTables() {
        return "sale LEFT OUTER JOIN producer ON producer._id = sale.producer_id "
                + "LEFT OUTER JOIN wait_list ON wait_list.sale_id = sale.server_id";
    }

    @Override
    protected Uri getContentUri() {
        return DbSale.CONTENT_URI;
    }

    @Override
    protected String getContentType() {
        return DbSale.CONTENT_TYPE;
    }
}
