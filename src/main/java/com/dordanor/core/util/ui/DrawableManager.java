/*
 * All instances share one memory cache and one three-thread pool, so a bitmap loaded for one
 * screen is found by another. queue answers at once from memory when called on the main thread,
 * and otherwise submits a task. In that task, load walks disk and then network, and setResult
 * posts apply to the main looper. Each instance tracks its own futures, so clear drops only the
 * requests it queued.
 */
package com.dordanor.core.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.dordanor.Constants;
import com.dordanor.core.util.BaseUtil;
import com.dordanor.core.util.ui.bean.UIDrawableToLoad;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads images for UIDrawableToLoad requests off the UI thread: from the memory cache, then the
 * disk cache (DrawableUtil's md5(url) + ".jpg" files), then the network, saving what it fetches
 * to both caches. On the UI thread the drawable is set when the view is still tagged for the
 * url, or the default image when loading failed. A request without a view only fills the caches.
 */
public class DrawableManager {

    private static final String TAG = DrawableManager.class.getName();

    /**
     * The limit is in bytes: an eighth of the heap limit, capped at 32 MiB. For example, a 64 MiB
     * heap gives 8 MiB, while a 512 MiB heap would give 64 MiB and is capped at 32. sizeOf returns
     * each bitmap's byte count, so eviction follows memory used rather than entry count.
     */
    private static final LruCache<String, BitmapDrawable> memoryCache =
            new LruCache<String, BitmapDrawable>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32 * 1024 * 1024)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    return value.getBitmap().getByteCount();
                }
            };

    /**
     * Static, so at most three loads run at once across the whole app; further tasks wait in the
     * pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final Context ctx;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final List<Future<?>> pending = new ArrayList<Future<?>>();

    public DrawableManager(Context ctx) {
        // Holding the application context keeps the pooled tasks from holding an activity; the
        // fallback covers a context whose getApplicationContext is null.
        this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * Null when the key is not cached.
     */
    public static BitmapDrawable checkCacheForBitmapDrawable(String md5Key) {
        if (md5Key == null) {
            return null;
        }
        return memoryCache.get(md5Key);
    }

    /**
     * A drawable without a bitmap is not cached.
     */
    public static void saveBitmapDrawableToCache(String md5Key, BitmapDrawable d) {
        if (md5Key != null && d != null && d.getBitmap() != null) {
            memoryCache.put(md5Key, d);
        }
    }

    public void queue(final UIDrawableToLoad req, final Context context) {
        // Called before any early return, so every queued view is tagged even when its url is
        // empty.
        req.setCacheableImageViewTag();
        final String url = req.getUrl();
        if (url == null || url.length() == 0) {
            // With no url nothing is loaded; apply then receives null and may show the default
            // image.
            setResult(req, null, context);
            return;
        }

        BitmapDrawable cached = checkCacheForBitmapDrawable(BaseUtil.md5(url));
        // A memory hit is applied directly only on the main thread, where views may be touched.
        // From another thread the request goes through the pool, whose load checks disk and
        // network but not memory.
        if (cached != null && Looper.myLooper() == Looper.getMainLooper()) {
            apply(req, cached, context);
            return;
        }

        synchronized (pending) {
            // Adding under the same lock that clear takes keeps a new future from slipping past a
            // clear in progress.
            pending.add(executor.submit(new Runnable() {
                @Override
                public void run() {
                    // The desired sizes reach only the disk read; a bitmap fetched from the
                    // network is kept at its full size.
                    BitmapDrawable d = load(url, req.getDesiredHeight(), req.getDesiredWidth());
                    setResult(req, d, context);
                }
            }));
        }
    }

    /**
     * Drops the requests not started yet.
     */
    public void clear() {
        synchronized (pending) {
            for (Future<?> f : pending) {
                // cancel(false) stops tasks still queued but lets a running one finish, and its
                // setResult may still post to the view.
                f.cancel(false);
            }
            pending.clear();
        }
    }

    private BitmapDrawable load(String url, Integer desiredHeight, Integer desiredWidth) {
        // A disk hit returns without touching the memory cache; only a network fetch fills both
        // caches.
        BitmapDrawable d = DrawableUtil.getDrawableFromDisk(url, desiredHeight, desiredWidth, ctx);
        if (d != null && d.getBitmap() != null) {
            return d;
        }
        try {
            Bitmap b = DrawableUtil.fetchBitmap(url);
            if (b == null) {
                return null;
            }
            // The file is written before the drawable is built, and both caches use the same md5
            // of the url as key.
            DrawableUtil.saveDrawableToDisk(b, url, ctx);
            d = new BitmapDrawable(ctx.getResources(), b);
            saveBitmapDrawableToCache(BaseUtil.md5(url), d);
            return d;
        } catch (Exception e) {
            if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                Log.e(TAG, "photo: load failed " + url, e);
            }
            return null;
        }
    }

    private void setResult(final UIDrawableToLoad req, final BitmapDrawable d, final Context context) {
        if (req.getCacheableImageView() == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                apply(req, d, context);
            }
        });
    }

    private void apply(UIDrawableToLoad req, BitmapDrawable d, Context context) {
        // The isStillFor check guards only the default image; a loaded drawable goes to the
        // request whatever the view's tag is now.
        if (d != null && d.getBitmap() != null) {
            req.setDrawable(d, context);
            if (req.isDrawableReady()) {
                req.setImageDrawable();
            }
        } else if (isStillFor(req)) {
            req.setToDefault();
        }
    }

    /**
     * A recycled view tagged for another url keeps its image.
     */
    private static boolean isStillFor(UIDrawableToLoad req) {
        Object tag = req.getCacheableImageView() != null ? req.getCacheableImageView().getTag() : null;
        // True when the view is null, the tag is not a non-empty String, the url is null, or the
        // tag matches the url ignoring case and edge spaces. For example, the tag " a/X.jpg"
        // matches the url "A/x.jpg ".
        return !(tag instanceof String) || ((String) tag).length() == 0 || req.getUrl() == null
                || ((String) tag).trim().equalsIgnoreCase(req.getUrl().trim());
    }
}
