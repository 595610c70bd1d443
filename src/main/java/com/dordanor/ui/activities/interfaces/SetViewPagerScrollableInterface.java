package com.dordanor.ui.activities.interfaces;

import com.dordanor.ui.views.PausableDirectionalViewPager;

/**
 * Controls horizontal swiping on the host's PausableDirectionalViewPager, for example while a
 * child view scrolls horizontally itself.
 */
public interface SetViewPagerScrollableInterface {

    /**
     * Update the {@link com.dordanor.ui.views.PausableDirectionalViewPager} to enable/disable horizontal swiping.
     * @param isScrollable
     */
    public void updateViewPagerScrollable(boolean isScrollable);

    /**
     * Switch whether the view pager contains a horizontally scrolling view.
     * @param setViewState
     */
    public void setViewPagerContainsScrollView(Boolean setViewState);

    public PausableDirectionalViewPager getViewPager();

}
