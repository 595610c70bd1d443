package com.dordanor.ui.activities.interfaces;

/**
 * Receives the URL of a new background image to display.
 */
public interface UpdateBackgroundImageListener {
    /**
     * Update the background image
     * @param mSaleImageUrl
     */
    public void update(String mSaleImageUrl);
}
