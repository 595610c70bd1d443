/*
 * Checked exception with a fixed message and no cause, raised when an API call of an unsupported
 * type is asked for.
 */
package com.dordanor.core.util.exceptions;

/**
 * Thrown for an API call whose type API cannot send.
 */
public class InvalidApiRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidApiRequestException() {
        super("Invalid API request");
    }
}
