/*
 * Names the columns of a producer table, bare in Column and prefixed with "producer." in the outer
 * constants, along with a MIME type string.
 */
package com.dordanor.data.provider.model;

public class DbProducer {

    public static final class Column {
        public static final String LOCAL_ID = "_id";
        /**
         * The Java name ID and the stored name server_id differ, so code must use this constant
         * rather than a literal "id"; the row also keeps its own local _id.
         */
        public static final String ID = "server_id";
        public static final String NAME = "name";
        public static final String TAG_LINE = "tag_line";
        public static final String DESCRIPTION = "description";
        public static final String LOCATION = "location";
        public static final String CREATE_TIME = "create_time";
        public static final String UPDATE_TIME = "update_time";
        public static final String DELETED = "deleted";
    }
    
    /**
     * Each qualified name is "producer." plus the Column name, e.g. NAME is "producer.name";
     * adding a column means adding it in both places.
     */
    public static final String LOCAL_ID = "producer." + Column.LOCAL_ID;
    public static final String ID = "producer." + Column.ID;
    public static final String NAME = "producer." + Column.NAME;
    public static final String TAG_LINE = "producer." + Column.TAG_LINE;
    public static final String DESCRIPTION = "producer." + Column.DESCRIPTION;
    public static final String LOCATION = "producer." + Column.LOCATION;
    public static final String CREATE_TIME = "producer." + Column.CREATE_TIME;
    public static final String UPDATE_TIME = "producer." + Column.UPDATE_TIME;
    public static final String DELETED = "producer." + Column.DELETED;
    
    public static final String CONTENT_TYPE = "vnd.android.cursor/dir/vnd.dordanor.producer";
}
