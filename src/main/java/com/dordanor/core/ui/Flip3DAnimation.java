/*
 * View animation that moves an angle between two values and applies it to a Camera on the chosen
 * axes, then turns the result into the transformation matrix. The same angle is used on every
 * selected axis. The Camera is created in initialize, which the framework calls before
 * applyTransformation.
 */
package com.dordanor.core.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view in 3-D from one angle to another around the point (centerX, centerY). The flags
 * pick the axes: ROTATE_X, ROTATE_Y and ROTATE_Z may be combined.
 */
public class Flip3DAnimation extends Animation {
    public static final int ROTATE_X = 1;
    public static final int ROTATE_Y = 2;
    public static final int ROTATE_Z = 4;

    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    /**
     * A bit mask. With no bits set, the matrix stays the identity and the view does not move.
     */
    private final int mRotationFlags;
    private Camera mCamera;

    public Flip3DAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, int rotationFlags) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
        mRotationFlags = rotationFlags;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in interpolatedTime: going from 0 to 360, time 0.25 gives 90 degrees.
        float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
        Matrix matrix = t.getMatrix();

        // save and restore keep each frame's rotation from adding onto the previous frame's.
        mCamera.save();
        if ((mRotationFlags & ROTATE_X) != 0) {
            mCamera.rotateX(degrees);
        }
        if ((mRotationFlags & ROTATE_Y) != 0) {
            mCamera.rotateY(degrees);
        }
        if ((mRotationFlags & ROTATE_Z) != 0) {
            mCamera.rotateZ(degrees);
        }
        mCamera.getMatrix(matrix);
        mCamera.restore();

        // Turn around the given centre instead of the view's top left corner
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
