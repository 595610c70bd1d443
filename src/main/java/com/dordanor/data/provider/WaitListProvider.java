/*
 * Queries read the wait_list table alone with no join; cursors are watched on
 * DbWaitList.CONTENT_URI.
 */
package com.dordanor.data.provider;

import android.net.Uri;

import com.dordanor.data.provider.model.DbWaitList;

/**
 * Wait-list rows.
 */
public class WaitListProvider extends BaseProvider {

    @Override
    protected String getTables() {
        return "wait_list";
    }

    @Override
    protected Uri getContentUri() {
        return DbWaitList.CONTENT_URI;
    }

    @Override
    protected String getContentType() {
        return DbWaitList.CONTENT_TYPE;
    }
}
