/*
 * Supplies an array of strings to be used as share text.
 */
package com.dordanor.ui.activities.interfaces;

public interface GetShareTextInterface {
    public String[] getShareText();
}
