/*
 * Base of the read-only providers: subclasses give only the FROM clause, content URI and MIME
 * type. Every query builds a SQLiteQueryBuilder over those tables against this provider's own DB
 * helper. The uri argument is never read, so every URI the provider answers gets the same query.
 * insert, delete and update always throw UnsupportedOperationException.
 */
package com.dordanor.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dordanor.core.util.sql.DB;

/**
 * Read-only provider over the database DordaNorDB writes. A query runs on the subclass's tables
 * (a table or a join) with the caller's table-qualified projection, selection, arguments and sort
 * order as given; the sort order may end in a LIMIT. The cursor is watched on the subclass's
 * content URI, so a notifyChange on it reloads the loaders. All writes go through DordaNorDB.
 */
public abstract class BaseProvider extends ContentProvider {

    private DB database;

    /**
     * The FROM part of every query.
     */
    protected abstract String getTables();

    protected abstract Uri getContentUri();

    protected abstract String getContentType();

    @Override
    public boolean onCreate() {
        // Only the helper is made here; the file is opened on the first query, which keeps
        // provider start-up cheap.
        database = new DB(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(getTables());
        // No GROUP BY or HAVING is passed, and getReadableDatabase goes through DB's shared open
        // lock.
        Cursor c = builder.query(database.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Watches the subclass's fixed content URI, not the uri that was queried.
        c.setNotificationUri(getContext().getContentResolver(), getContentUri());
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return getContentType();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Writes go through DordaNorDB");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Writes go through DordaNorDB");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Writes go through DordaNorDB");
    }
}
