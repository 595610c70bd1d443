/*
 * Owns one memory-only bitmap cache for the whole process. onCreate creates the cache, and any
 * Context reaches it through getApplication, which casts the application context.
 */
package com.dordanor;

import android.app.Application;
import android.content.Context;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * The application: holds the one bitmap cache that the screens and the image loader share.
 */
public class DordaNorApp extends Application {

    private BitmapLruCache mBitmapCache;

    @Override
    public void onCreate() {
        super.onCreate();
        // Memory only, sized from the heap; images are fetched again after the process ends.
        mBitmapCache = new BitmapLruCache.Builder(this)
                .setMemoryCacheEnabled(true)
                .setMemoryCacheMaxSizeUsingHeapSize()
                .setDiskCacheEnabled(false)
                .build();
    }

    /**
     * Throws ClassCastException if the application context is not a DordaNorApp.
     */
    public static DordaNorApp getApplication(Context context) {
        return (DordaNorApp) context.getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    public BitmapLruCache getBitmapCache() {
        return mBitmapCache;
    }
}
