package com.dordanor.ui.activities.interfaces;

import android.view.View;

/**
 * Hands a section's container view to the host, keyed by the section's index.
 */
public interface SetScrollContainerViewInterface {
    /**
     * Initializes the view within a {@link com.dordanor.ui.fragments.ScrollSection}
     * @param scrollContainer
     * @param index
     */
    public void setScrollContainer(View scrollContainer, int index);
}
