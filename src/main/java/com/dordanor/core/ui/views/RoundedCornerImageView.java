/*
 * Clips the normal CacheableImageView drawing to a rounded rectangle. The radius is fixed at
 * construction from a dp value.
 */
package com.dordanor.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * A cacheable image drawn with its corners rounded, to sit on the rounded cards of the sale grids.
 */
public class RoundedCornerImageView extends CacheableImageView {
    private static final float CORNER_RADIUS_DP = 4;
    /**
     * The path and the rectangle are reused on every draw, so onDraw allocates nothing.
     */
    private final Path mClipPath = new Path();
    private final RectF mBounds = new RectF();
    /**
     * Radius in pixels: 4 dp times the density, for example 12 px at density 3.
     */
    private float mRadius;

    public RoundedCornerImageView(Context context) {
        super(context);
        init(context);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mRadius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bounds are taken from the current size on every draw, so the clip follows any
        // resize.
        mBounds.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mBounds, mRadius, mRadius, Path.Direction.CW);
        // save and restore keep the clip to this image's drawing only, so it does not affect what
        // the canvas draws afterwards.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
