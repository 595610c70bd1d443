/*
 * Names the columns of a wait_list table, bare in Column and prefixed with "wait_list." outside
 * it, and gives its provider address and MIME type string.
 */
package com.dordanor.data.provider.model;

import android.net.Uri;

public class DbWaitList {

    public static final class Column {
        public static final String LOCAL_ID = "_id";
        /**
         * The Java name SERVER_SALE_ID maps to the stored name sale_id.
         */
        public static final String SERVER_SALE_ID = "sale_id";
        
        // enabled flag, stored in the "title" column
        public static final String ENABLED = "title";
        public static final String CREATE_TIME = "create_time";
        public static final String UPDATE_TIME = "update_time";
        public static final String DELETED = "deleted";
    }
    
    public static final String LOCAL_ID = "wait_list." + Column.LOCAL_ID;
    public static final String SERVER_SALE_ID = "wait_list." + Column.SERVER_SALE_ID;
    /**
     * This resolves to "wait_list.title", so a cursor selecting it reports a column named title,
     * not enabled.
     */
    public static final String ENABLED = "wait_list." + Column.ENABLED;
    public static final String CREATE_TIME = "wait_list." + Column.CREATE_TIME;
    public static final String UPDATE_TIME = "wait_list." + Column.UPDATE_TIME;
    public static final String DELETED = "wait_list." + Column.DELETED;
    
    public static final String CONTENT_TYPE = "vnd.android.cursor/dir/vnd.dordanor.wait_list";
    /**
     * Resolver calls on this Uri go to whichever provider registers the WaitListProvider
     * authority.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.dordanor.data.provider.WaitListProvider/wait_list");
}
