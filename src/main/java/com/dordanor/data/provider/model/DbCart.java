/*
 * Names the columns of a cart table and gives the provider address and MIME type string for it.
 * Column holds the bare names used when building rows or reading a cursor, and each outer constant
 * is the same name prefixed with "cart.", as needed when a query spans several tables that share
 * names like _id or deleted.
 */
package com.dordanor.data.provider.model;

import android.net.Uri;

public class DbCart {

    public static final class Column {
        /**
         * The name _id is the one Android's CursorAdapter requires for the row key column.
         */
        public static final String LOCAL_ID = "_id";
        public static final String SALE_OPTION_ID = "sale_option_id";
        public static final String QUANTITY = "quantity";
        public static final String SALE_STARTED = "sale_started";
        public static final String SALE_EXPIRED = "sale_expired";
        public static final String CREATE_TIME = "create_time";
        public static final String UPDATE_TIME = "update_time";
        public static final String DELETED = "deleted";
    }

    public static final String LOCAL_ID = "cart." + Column.LOCAL_ID;
    public static final String SALE_OPTION_ID = "cart." + Column.SALE_OPTION_ID;
    public static final String QUANTITY = "cart." + Column.QUANTITY;
    public static final String SALE_STARTED = "cart." + Column.SALE_STARTED;
    public static final String SALE_EXPIRED = "cart." + Column.SALE_EXPIRED;
    public static final String CREATE_TIME = "cart." + Column.CREATE_TIME;
    public static final String UPDATE_TIME = "cart." + Column.UPDATE_TIME;
    public static final String DELETED = "cart." + Column.DELETED;
    
    public static final String CONTENT_TYPE = "vnd.android.cursor/dir/vnd.dordanor.cart";
    /**
     * Resolver calls on this Uri go to whichever provider registers the CartProvider authority,
     * with cart as the path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.dordanor.data.provider.CartProvider/cart");
}
