/*
 * Names the columns of a sale_section table and gives its provider address and MIME type string.
 * Column holds the bare names used when building rows or reading a cursor, and each outer constant
 * adds the prefix "sale_section.", as needed when a query also reaches a table with its own _id,
 * sale_id or type.
 */
package com.dordanor.data.provider.model;

import android.net.Uri;

public class DbSaleSection {
    
    public static final class Column {
        public static final String LOCAL_ID = "_id";
        /**
         * Stored as server_id, apart from the local _id key.
         */
        public static final String ID = "server_id";
        public static final String SALE_ID = "sale_id";
        public static final String TITLE = "title";
        public static final String CONTENT_HEADER = "content_header";
        public static final String CONTENT = "content";
        public static final String IMAGE_URL = "image_url";
        public static final String ORDINAL = "ordinal";
        public static final String TYPE = "type";
        public static final String CREATE_TIME = "create_time";
        public static final String UPDATE_TIME = "update_time";
        public static final String DELETED = "deleted";
    }
    
    /**
     * Each qualified name is "sale_section." plus the Column name, e.g. ORDINAL is
     * "sale_section.ordinal"; a new column must be added in both places.
     */
    public static final String LOCAL_ID = "sale_section." + Column.LOCAL_ID;
    public static final String ID = "sale_section." + Column.ID;
    public static final String SALE_ID = "sale_section." + Column.SALE_ID;
    public static final String TITLE = "sale_section." + Column.TITLE;
    public static final String CONTENT_HEADER = "sale_section." + Column.CONTENT_HEADER;
    public static final String CONTENT = "sale_section." + Column.CONTENT;
    public static final String IMAGE_URL = "sale_section." + Column.IMAGE_URL;
    public static final String ORDINAL = "sale_section." + Column.ORDINAL;
    public static final String TYPE = "sale_section." + Column.TYPE;
    public static final String CREATE_TIME = "sale_section." + Column.CREATE_TIME;
    public static final String UPDATE_TIME = "sale_section." + Column.UPDATE_TIME;
    public static final String DELETED = "sale_section." + Column.DELETED;
    
    public static final String CONTENT_TYPE = "vnd.android.cursor/dir/vnd.dordanor.sale_section";
    /**
     * Resolver calls on this Uri go to whichever provider registers the SaleSectionProvider
     * authority, with sale_section as the path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.dordanor.data.provider.SaleSectionProvider/sale_section");
}
