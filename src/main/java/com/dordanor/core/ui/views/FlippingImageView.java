/*
 * ImageView that restarts an endless 3-D turn whenever its size or its axes change. Both paths
 * call startFlipping, which builds a Flip3DAnimation from 0 to 360 degrees around the current
 * centre and replaces any running animation.
 */
package com.dordanor.core.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.dordanor.core.ui.Flip3DAnimation;

/**
 * An image that keeps turning around its centre while it is laid out; the loading dialogs use
 * it. setRotationFlags picks the axes (Flip3DAnimation.ROTATE_X, ROTATE_Y, ROTATE_Z).
 */
public class FlippingImageView extends ImageView {
    /**
     * One full turn takes 1200 ms.
     */
    private static final long FLIP_DURATION = 1200;
    /**
     * The default axis is Y, so the image spins like a coin until setRotationFlags changes it.
     */
    private int mRotationFlags = Flip3DAnimation.ROTATE_Y;

    public FlippingImageView(Context context) {
        super(context);
    }

    public FlippingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlippingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRotationFlags(int rotationFlags) {
        mRotationFlags = rotationFlags;
        // Restarts at once so the new axes apply without waiting for a resize. Before layout it
        // does nothing, and onSizeChanged starts the turn later.
        startFlipping();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        startFlipping();
    }

    /**
     * Needs the size for the centre, so it waits for the first layout.
     */
    private void startFlipping() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Flip3DAnimation flip = new Flip3DAnimation(0, 360, getWidth() / 2.0f, getHeight() / 2.0f, mRotationFlags);
        flip.setDuration(FLIP_DURATION);
        // Linear timing keeps the speed constant, so each repeat joins the last without a pause.
        flip.setInterpolator(new LinearInterpolator());
        flip.setRepeatCount(Animation.INFINITE);
        startAnimation(flip);
    }
}
