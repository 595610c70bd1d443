/*
 * Checked exception that keeps the server's message apart from the exception message, together
 * with the whole parsed response. Both extra fields are set once in the constructor, are only read
 * through getters, and may be null.
 */
package com.dordanor.core.util.exceptions;

import com.dordanor.beans.DordaNorResponse;

/**
 * Thrown when the server refuses a login or signup; carries the server's message and the whole
 * response.
 */
public class InvalidLoginException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String serverMessage;
    private final DordaNorResponse dordaNorResponse;

    public InvalidLoginException(String message, String serverMessage, DordaNorResponse dordaNorResponse) {
        super(message);
        this.serverMessage = serverMessage;
        this.dordaNorResponse = dordaNorResponse;
    }

    public String getServerMessage() {
        return serverMessage;
    }

    public DordaNorResponse getDordaNorResponse() {
        return dordaNorResponse;
    }
}
