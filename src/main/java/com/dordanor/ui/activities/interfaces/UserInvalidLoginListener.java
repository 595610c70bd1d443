package com.dordanor.ui.activities.interfaces;

/**
 * Implemented by whoever must react when the user's login turns out invalid.
 */
public interface UserInvalidLoginListener {
    /**
     * Notify that the user's login is invalid
     */
    public void notifyInvalid();
}
