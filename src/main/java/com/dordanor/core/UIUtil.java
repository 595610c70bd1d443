/*
 * Reads the size of the activity's default display, in pixels, into a new Point.
 */
package com.dordanor.core;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

public class UIUtil {

    /**
     * The display size in pixels: x is the width, y the height.
     */
    public static Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // A fresh Point on each call, so callers may change it freely.
        Point size = new Point();
        display.getSize(size);
        return size;
    }
}
