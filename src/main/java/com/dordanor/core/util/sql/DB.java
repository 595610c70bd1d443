/*
 * Wraps the app's SQLite file. onCreate runs the base CREATE statements and then replays every
 * upgrade step from version 1, so fresh and upgraded installs end with the same columns. All opens
 * pass through one static lock shared by every instance. openRW or openRead stores the opened
 * database in a field; the query and write methods use that field, reopening read-write when it is
 * null or closed, and close clears it. exportDb copies the raw file elsewhere.
 */
package com.dordanor.core.util.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SQLite helper over SQLData: creates the schema (base tables plus every upgrade step, so a
 * new database has all columns of version 4), upgrades older ones, and runs the queries
 * DordaNorDB builds on the database opened by openRW or openRead.
 */
public class DB extends SQLiteOpenHelper {

    /**
     * Every DordaNorDB and provider has its own helper; the first open creates the schema, so opens
     * take turns across all of them.
     */
    private static final Object OPEN_LOCK = new Object();

    private final Context ctx;
    /**
     * Set by openRW or openRead and cleared by close; db() reopens it lazily, so callers may skip
     * the explicit open.
     */
    private SQLiteDatabase db;

    public DB(Context context) {
        super(context, SQLData.DB_NAME, null, SQLData.DATABASE_VERSION);
        this.ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQLData.Table.Create.PRODUCER);
        sqLiteDatabase.execSQL(SQLData.Table.Create.WAIT_LIST);
        sqLiteDatabase.execSQL(SQLData.Table.Create.CART);
        sqLiteDatabase.execSQL(SQLData.Table.Create.SALE);
        sqLiteDatabase.execSQL(SQLData.Table.Create.SALE_IMAGE);
        sqLiteDatabase.execSQL(SQLData.Table.Create.SALE_OPTION);
        sqLiteDatabase.execSQL(SQLData.Table.Create.SALE_SECTION);
        // The base sale table lacks the columns later versions added.
        onUpgrade(sqLiteDatabase, 1, SQLData.DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The steps are separate ifs, not else-if, so they add up. A version 1 database runs all
        // four statements in order, while a version 3 one runs only the last. newVersion is not
        // read, so a new step needs its own oldVersion check here.
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL(SQLData.Table.Upgrade.OneToTwo.ALTER_1);
        }
        if (oldVersion < 3) {
            sqLiteDatabase.execSQL(SQLData.Table.Upgrade.TwoToThree.ALTER_1);
            sqLiteDatabase.execSQL(SQLData.Table.Upgrade.TwoToThree.ALTER_2);
        }
        if (oldVersion < 4) {
            sqLiteDatabase.execSQL(SQLData.Table.Upgrade.ThreeToFour.ALTER_1);
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Only the opening is guarded; the database returned is used afterwards without this lock.
        synchronized (OPEN_LOCK) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized (OPEN_LOCK) {
            return super.getReadableDatabase();
        }
    }

    public void openRW() {
        db = getWritableDatabase();
    }

    public void openRead() {
        db = getReadableDatabase();
    }

    @Override
    public synchronized void close() {
        super.close();
        db = null;
    }

    private SQLiteDatabase db() {
        // Always reopens read-write, even when the last explicit open was openRead, so writes keep
        // working after a close.
        if (db == null || !db.isOpen()) {
            openRW();
        }
        return db;
    }

    /**
     * The returned cursor belongs to the caller, who must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db().rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, ContentValues values) {
        // No null-column hack is given, so an empty ContentValues makes SQLite reject the row and
        // -1 is returned.
        return db().insert(table, null, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed; a null whereClause changes every row.
        return db().update(table, values, whereClause, whereArgs);
    }

    /**
     * Copies the database file to destPath, creating its folder. Failures are dropped.
     */
    public void exportDb(String destPath) {
        // The source is the same file this helper opens, found by the same DB_NAME.
        File src = ctx.getDatabasePath(SQLData.DB_NAME);
        File dest = new File(destPath);
        // getParentFile is null for a bare file name, which is then resolved against the working
        // directory with no folder to make.
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            // Copies in 8 KB chunks; the last read is usually shorter, and only the bytes actually
            // read are written.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // nothing to export
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
