/*
 * Checked exception with a fixed message and no cause, raised before a request is sent when a call
 * needs a stored access token.
 */
package com.dordanor.core.util.exceptions;

/**
 * Thrown before any network I/O when a call needs login and no access token is stored. Not an
 * IOException, so callers can catch it on its own.
 */
public class NotLoggedInException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotLoggedInException() {
        super("Not logged in");
    }
}
