/*
 * Exposes an object for an activity to keep across configuration changes.
 */
package com.dordanor.ui.activities.interfaces;

public interface GetRetainCustomNonConfigurationInstanceInterface {
    public Object getConfigurationInstance();
}
