/*
 * Names the columns of a sale table, which has the most columns of these models, and gives its
 * provider address and MIME type string. Column holds the bare names used when building rows or
 * reading a cursor. Each outer constant is the matching bare name prefixed with "sale.", which a
 * query needs when it reaches tables whose names collide with these, such as producer or
 * sale_option, which also have _id, server_id and create_time.
 */
package com.dordanor.data.provider.model;

import android.net.Uri;

public class DbSale {

    /**
     * Bare names, valid only where the sale table is the sole source of columns in the statement.
     */
    public static final class Column {
        public static final String LOCAL_ID = "_id";
        /**
         * Stored as server_id, apart from the local _id key, so both ids live in each row under
         * different names.
         */
        public static final String ID = "server_id";
        public static final String PRODUCER_ID = "producer_id";
        public static final String IDENTIFIER = "identifier";
        public static final String SALE_IS_ACTIVE = "sale_is_active";
        public static final String RESERVED_TIME = "reserved_time";
        public static final String SOLD_OUT = "sold_out";
        public static final String SALE_TYPE = "sale_type";
        public static final String IS_HOLIDAY = "is_holiday";
        public static final String IS_CYBER_WEEK = "is_cyber_week";
        public static final String SHORT_BLURB = "short_blurb";
        public static final String LONG_BLURB = "long_blurb";
        public static final String BANNER_PHOTO = "banner_photo";        
        public static final String FEATURE_PHOTO = "feature_photo";
        public static final String SHORT_HEADLINE = "short_headline";
        public static final String LONG_HEADLINE = "long_headline";
        public static final String TOP_LEVEL_STICKER_PRICE = "top_level_sticker_price";
        public static final String TOP_LEVEL_PRICE = "top_level_price";
        public static final String MAX_QUANTITY = "max_quantity";        
        public static final String START_TIME = "start_time";
        public static final String END_TIME = "end_time";        
        public static final String SHARE_PHOTO = "share_photo";
        public static final String SHARE_TEXT = "share_text";
        public static final String CREATE_TIME = "create_time";
        public static final String UPDATE_TIME = "update_time";
        public static final String DELETED = "deleted";
        /**
         * The Java name and the stored name differ: it is feature_thumb_photo in the table, so a
         * literal "feature_thumbnail_photo" would name no column.
         */
        public static final String FEATURE_THUMBNAIL_PHOTO = "feature_thumb_photo";
    }
    
    /**
     * Each qualified name is "sale." plus the Column name, e.g. SHORT_HEADLINE is
     * "sale.short_headline"; a new column must be added both to Column and here.
     */
    public static final String LOCAL_ID = "sale." + Column.LOCAL_ID;
    public static final String ID = "sale." + Column.ID;
    /**
     * Qualified as sale.producer_id, which a query can set against DbProducer.ID,
     * producer.server_id, without either name clashing.
     */
    public static final String PRODUCER_ID = "sale." + Column.PRODUCER_ID;
    public static final String IDENTIFIER = "sale." + Column.IDENTIFIER;
    public static final String SALE_IS_ACTIVE = "sale." + Column.SALE_IS_ACTIVE;
    public static final String RESERVED_TIME = "sale." + Column. RESERVED_TIME; 
    public static final String SOLD_OUT = "sale." + Column.SOLD_OUT; 
    public static final String SALE_TYPE = "sale." + Column.SALE_TYPE;
    public static final String IS_HOLIDAY = "sale." + Column.IS_HOLIDAY;
    public static final String IS_CYBER_WEEK = "sale." + Column.IS_CYBER_WEEK;
    public static final String SHORT_BLURB = "sale." + Column.SHORT_BLURB;
    public static final String LONG_BLURB = "sale." + Column.LONG_BLURB;
    public static final String BANNER_PHOTO = "sale." + Column.BANNER_PHOTO;
    public static final String FEATURE_PHOTO = "sale." + Column.FEATURE_PHOTO;
    public static final String SHORT_HEADLINE = "sale." + Column.SHORT_HEADLINE;
    public static final String LONG_HEADLINE = "sale." + Column.LONG_HEADLINE;
    public static final String TOP_LEVEL_STICKER_PRICE = "sale." + Column.TOP_LEVEL_STICKER_PRICE; 
    public static final String TOP_LEVEL_PRICE = "sale." + Column.TOP_LEVEL_PRICE; 
    public static final String MAX_QUANTITY = "sale." + Column.MAX_QUANTITY;
    public static final String START_TIME = "sale." + Column.START_TIME;
    public static final String END_TIME = "sale." + Column.END_TIME;
    public static final String SHARE_PHOTO = "sale." + Column.SHARE_PHOTO;
    public static final String SHARE_TEXT = "sale." + Column.SHARE_TEXT;
    public static final String CREATE_TIME = "sale." + Column.CREATE_TIME;
    public static final String UPDATE_TIME = "sale." + Column.UPDATE_TIME;
    public static final String DELETED = "sale." + Column.DELETED;
    public static final String FEATURE_THUMBNAIL_PHOTO = "sale." + Column.FEATURE_THUMBNAIL_PHOTO;
    
    public static final String CONTENT_TYPE = "vnd.android.cursor/dir/vnd.dordanor.sale";
    /**
     * Resolver calls on this Uri go to whichever provider registers the SaleProvider authority,
     * with sale as the path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.dordanor.data.provider.SaleProvider/sale");
}
