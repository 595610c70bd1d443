/*
 * Names the columns of a sale_option table and gives its provider address and MIME type string.
 * Column holds the bare names used when building rows or reading a cursor, and each outer constant
 * adds the prefix "sale_option." so a query spanning several tables can tell this table's _id,
 * name or deleted from theirs.
 */
package com.dordanor.data.provider.model;

import android.net.Uri;

public class DbSaleOption {

    public static final class Column {
        public static final String LOCAL_ID = "_id";
        /**
         * Stored as server_id, apart from the local _id key.
         */
        public static final String ID = "server_id";
        public static final String SALE_ID = "sale_id";
        public static final String NAME = "name";
        public static final String PRICE = "price";
        public static final String STICKER_PRICE = "sticker_price";
        /**
         * The Java name and the stored name differ: the column is amount_in_carts, so code must go
         * through this constant rather than guess the name.
         */
        public static final String AMOUNT_IN_USERS_CARTS = "amount_in_carts";
        public static final String INVENTORY_REMAINING = "inventory_remaining";
        public static final String OPTION_TYPE = "option_type";
        public static final String OPTION_NAME = "option_name";
        public static final String PHOTO_URL = "photo_url";
        public static final String CREATE_TIME = "create_time";
        public static final String UPDATE_TIME = "update_time";
        public static final String DELETED = "deleted";
    }
    
    /**
     * Each qualified name is "sale_option." plus the Column name, e.g. PRICE is
     * "sale_option.price"; a new column must be added in both places.
     */
    public static final String LOCAL_ID = "sale_option." + Column.LOCAL_ID;
    public static final String ID = "sale_option." + Column.ID;
    public static final String SALE_ID = "sale_option." + Column.SALE_ID;
    public static final String NAME = "sale_option." + Column.NAME;
    public static final String PRICE = "sale_option." + Column.PRICE;
    public static final String STICKER_PRICE = "sale_option." + Column.STICKER_PRICE;
    public static final String AMOUNT_IN_USERS_CARTS = "sale_option." + Column.AMOUNT_IN_USERS_CARTS;
    public static final String INVENTORY_REMAINING = "sale_option." + Column.INVENTORY_REMAINING;
    public static final String OPTION_TYPE  = "sale_option." + Column.OPTION_TYPE;
    public static final String OPTION_NAME  = "sale_option." + Column.OPTION_NAME;
    public static final String PHOTO_URL = "sale_option." + Column.PHOTO_URL;
    public static final String CREATE_TIME = "sale_option." + Column.CREATE_TIME;
    public static final String UPDATE_TIME = "sale_option." + Column.UPDATE_TIME;
    public static final String DELETED = "sale_option." + Column.DELETED;
    
    public static final String CONTENT_TYPE = "vnd.android.cursor/dir/vnd.dordanor.sale_option";
    /**
     * Resolver calls on this Uri go to whichever provider registers the SaleOptionProvider
     * authority, with sale_option as the path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.dordanor.data.provider.SaleOptionProvider/sale_option");
}
