/*
 * Names the columns of a sale_image table, bare in Column and prefixed with "sale_image." in the
 * outer constants, along with a MIME type string.
 */
package com.dordanor.data.provider.model;

public class DbSaleImage {

    public static final class Column {
        public static final String LOCAL_ID = "_id";
        public static final String SALE_ID = "sale_id";
        public static final String PATH = "path";
        public static final String TYPE = "type";
        public static final String CREATE_TIME = "create_time";
        public static final String UPDATE_TIME = "update_time";
        public static final String DELETED = "deleted";
    }
    
    /**
     * The prefix keeps this table's _id, sale_id, type and timestamp columns apart from another
     * table's same-named columns in one query.
     */
    public static final String LOCAL_ID = "sale_image." + Column.LOCAL_ID;
    public static final String SALE_ID = "sale_image." + Column.SALE_ID;
    public static final String PATH = "sale_image." + Column.PATH;
    public static final String TYPE = "sale_image." + Column.TYPE;
    public static final String CREATE_TIME = "sale_image." + Column.CREATE_TIME;
    public static final String UPDATE_TIME = "sale_image." + Column.UPDATE_TIME;
    public static final String DELETED = "sale_image." + Column.DELETED;
    
    public static final String CONTENT_TYPE = "vnd.android.cursor/dir/vnd.dordanor.sale_image";
}
