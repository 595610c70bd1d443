package com.dordanor.ui.activities.interfaces;

/**
 * Decides per pager position whether the background image hides, and starts its scale-down
 * animation.
 */
public interface ShouldHideImageViewInterface {

    /**
     * Whether the background image should be hidden for the given position.
     * @param position
     */
    public boolean shouldHideBackgroundImage(int position);

    /**
     * Start scaling the background images down.
     */
    public void startScaleBgAnimation();
}
