package com.dordanor.ui.activities.interfaces;

import com.dordanor.ui.activities.helpers.bean.ScrollSectionView;

/**
 * Lets sections insert their views by index and then reveal the table of contents.
 */
public interface ScrollComponentsManagerInterface {
    /**
     * Add {@param scrollView} to the view hierachy at {@param index}
     * @param scrollView
     * @param index
     */
    public void addScrollComponents(ScrollSectionView scrollView, int index);

    /**
     * Show the Table of Contents with its text
     */
    public void showTableOfContentsWithText();
}
