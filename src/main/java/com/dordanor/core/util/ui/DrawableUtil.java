/*
 * Produces BitmapDrawables from three sources: a URL, an app resource, or a JPEG in the app's
 * cache directory named by the MD5 of the image URL. Downsampling works in two passes. A
 * bounds-only decode reads the image size, then calculateInSampleSize picks an inSampleSize for
 * the real decode. On the disk path, getDrawableFromDisk first checks DrawableManager's in-memory
 * cache and stores each newly decoded drawable back into it. saveDrawableToDisk writes files under
 * the same name and directory that the reader looks in. The public loaders catch exceptions and
 * return null, logging only when Constants.THROW_CAUGHT_EXCEPTIONS is set.
 */
package com.dordanor.core.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;

import com.dordanor.Constants;
import com.dordanor.core.util.BaseUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DrawableUtil {

    private static String TAG = DrawableUtil.class.getName();


    /**
     * Returns null if any exception is thrown. A null bitmap from fetch is passed to the
     * BitmapDrawable constructor unchanged.
     */
    public static BitmapDrawable fetchDrawable(String urlString, Integer desiredHeight, Integer desiredWidth, Context ctx) {
        BitmapDrawable d = null;
        try {
            Bitmap b = fetch(urlString);
            d = new BitmapDrawable(ctx.getResources(), b);
        } catch (MalformedURLException e) {
            if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                Log.e(TAG, "photo: fetchDrawable failed", e);
            }
        } catch (IOException e) {
            if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                Log.e(TAG, "photo: fetchDrawable failed", e);
            }
        } catch (Exception e) {
            if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                Log.e(TAG, "photo: fetchDrawable failed", e);
            }
        }

        return d;
    }

    private static Bitmap fetch(String urlString) throws MalformedURLException, IOException {
        Bitmap b = null;
        if (urlString != null && !urlString.toLowerCase().contains("null")) {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();
            conn.setUseCaches(true);
            // decodeStream returns null when the bytes are not a decodable image. If getContent
            // yields something other than an InputStream, the cast throws ClassCastException.
            b = BitmapFactory.decodeStream((InputStream)conn.getContent());
            if (!(b instanceof Bitmap)) {
                b = null;
            }
        }
        return b;
    }

    private static BitmapFactory.Options getBitmapDetails(String filePath, Context ctx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode allocates no pixels and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options;
    }

    public static BitmapFactory.Options getBitmapDetails(int res, Context ctx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(ctx.getResources(), res, options);
        return options;
    }

    /**
     * Each null requested size is replaced by the image size before unboxing. A request at or
     * above the image size in both dimensions is cut to 4/5 of it, which gives a ratio of
     * round(1.25) = 1. Example: a 1000x800 image (height x width) with a request of 250x400 gives
     * ratios 4 and 2. The smaller one, 2, decodes to 500x400, still no smaller than the request. A
     * ratio that rounds to 0 is treated by BitmapFactory as 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, Integer reqHeight, Integer reqWidth) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth == null) {
            reqWidth = width;
        }
        if (reqHeight == null) {
            reqHeight = height;
        }
        if (reqHeight >= height && reqWidth >= width) {
            reqHeight = (height * 4) / 5;
            reqWidth = (width * 4) / 5;
        }
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smaller ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Only the width constrains the sample size. The height follows the image's proportions.
     */
    public static BitmapDrawable getDrawableFromResource(int res, Integer desiredWidth, Context ctx) {
        BitmapDrawable d = null;
        try {
            // Stays 1 when no width is given, so the resource decodes at full size.
            Integer inSampleSize = 1;
            if (desiredWidth != null) {
                BitmapFactory.Options fileDetails = getBitmapDetails(res, ctx);
                // Derives the requested height from the aspect ratio. For example, a 400-wide,
                // 300-high resource with desiredWidth 200 requests height 150, giving ratios 2 and
                // 2 and a sample size of 2.
                inSampleSize = calculateInSampleSize(fileDetails,
                        Math.round((float) fileDetails.outHeight * desiredWidth / fileDetails.outWidth), desiredWidth);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            Bitmap b = BitmapFactory.decodeResource(ctx.getResources(), res, options);
            d = new BitmapDrawable(ctx.getResources(), b);
        } catch (Exception ex) {
            if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                Log.e(TAG, "getDrawableFromResourceError", ex);
            }
        }

        return d;
    }

    public static BitmapDrawable getDrawableFromDisk(String imageUrl, Integer desiredHeight, Integer desiredWidth, Context ctx) {
        BitmapDrawable bm;
        if (imageUrl == null) {
            bm = null;
        } else {
            try {
                // Uses the same MD5 key as saveDrawableToDisk, so the cache entry and the file
                // name for one URL always match.
                String md5Path = BaseUtil.md5(imageUrl);
                if (md5Path != null && !md5Path.equals("")) {
                    // The cache is keyed by URL only. A drawable cached at one sample size is
                    // returned as is for later calls that ask for a different size.
                    bm = DrawableManager.checkCacheForBitmapDrawable(md5Path);
                    if (bm != null) {
                        Log.d(TAG, "found bitmap in lru");
                    } else {
                        String path = getFilesDirectory(ctx) + md5Path + ".jpg";
                        Integer minSampelSize = 1;
                        Integer inSampleSize = 1;
                        // Downsampling happens only when both sizes are given. If either is null,
                        // the file decodes at full size.
                        if (desiredHeight != null && desiredWidth != null) {
                            BitmapFactory.Options fileDetails = getBitmapDetails(path, ctx);
                            inSampleSize = calculateInSampleSize(fileDetails, desiredHeight, desiredWidth);
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // ARGB_8888 uses 4 bytes per pixel.
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        options.inDither = true;
                        // Clamps the sample size to at least 1.
                        options.inSampleSize = inSampleSize > minSampelSize ? inSampleSize : minSampelSize;
                        Bitmap b = BitmapFactory.decodeFile(path, options);
                        BitmapDrawable d = new BitmapDrawable(ctx.getResources(), b);
                        DrawableManager.saveBitmapDrawableToCache(md5Path, d);
                        bm = d;
                    }
                } else {
                    bm = null;
                }
            } catch (Exception ex) {
                if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(TAG, "getDrawableFromDiskError", ex);
                }
                bm = null;
            }
        }

        return bm;
    }

    /**
     * Does nothing for a null bitmap. createNewFile returns false when the file already exists, so
     * an existing cached image is never overwritten and the first save for a URL is kept. The
     * image is written as JPEG at quality 90 with the .jpg name that getDrawableFromDisk expects.
     */
    static void saveDrawableToDisk(Bitmap b, String imageUrl, Context ctx) {
        if (b != null) {
            try {
                String newFileName = BaseUtil.md5(imageUrl) + ".jpg";
                String path = getFilesDirectory(ctx);
                File f = new File(path);
                // Creates the cache directory if it is missing, so that createNewFile does not
                // fail on a missing parent.
                f.mkdirs();
                File file = new File(path, newFileName);
                if (file.createNewFile()) {
                    OutputStream fOut = new FileOutputStream(file);
                    b.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                    fOut.flush();
                    fOut.close();
                    Log.d(TAG, "saved file to disk");
                } else {
                    Log.d(TAG, "didnt save file to disk");
                }
            } catch (Exception ex) {
                if (Constants.THROW_CAUGHT_EXCEPTIONS) {
                    Log.e(TAG, "saveDrawableToDisk", ex);
                }
            }
        }
    }

    /**
     * Prefers external cache storage and falls back to internal cache when the external directory
     * is null. The trailing slash lets callers append a file name directly.
     */
    public static String getFilesDirectory(Context ctx) {
        return ctx.getExternalCacheDir() != null ? String.format("%s%s", ctx.getExternalCacheDir().toString(), "/") : String.format("%s%s", ctx.getCacheDir().toString(), "/");
    }

    private static String getDirectoryToDelete() {
        return Environment.getExternalStorageDirectory().toString() + "/dordanor/cache/";
    }

    /**
     * Unlike fetchDrawable, lets exceptions reach the caller and returns the raw bitmap, which can
     * be null.
     */
    public static Bitmap fetchBitmap(String url) throws MalformedURLException, IOException {
        return fetch(url);
    }
}
