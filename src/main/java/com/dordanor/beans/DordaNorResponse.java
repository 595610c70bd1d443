/*
 * Generic reply wrapper. A deserialized reply fills status, message, result and http_status. The
 * two-argument constructor instead builds a local error whose in-app fields never pass through
 * Gson. isSuccess looks at status alone.
 */
package com.dordanor.beans;

import com.google.gson.annotations.Since;

/**
 * The envelope of every API reply: {"status":"OK"|"error", "message", "result", "http_status"}.
 * A response built with an in-app status and exception did not come from the server and is
 * never a success.
 */
public class DordaNorResponse<T> {

    private String status;
    private String message;
    private T result;
    private Integer httpStatus;

    // Kept out of Gson: GsonUtil reads version 1, so fields since 2.0 are skipped.
    @Since(2.0)
    private Integer inAppStatus;
    @Since(2.0)
    private Exception inAppException;

    public DordaNorResponse() {
    }

    /**
     * Sets status to error, so isSuccess is false. It copies the exception's message so getMessage
     * works the same way for local and server errors. A null exception leaves message null.
     */
    public DordaNorResponse(int inAppStatus, Exception inAppException) {
        this.status = "error";
        this.inAppStatus = inAppStatus;
        this.inAppException = inAppException;
        if (inAppException != null) {
            this.message = inAppException.getMessage();
        }
    }

    public boolean isSuccess() {
        // The check ignores case, so "ok" also counts; a null status is not a success.
        return "OK".equalsIgnoreCase(status);
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    /**
     * A reply is only read on HTTP 200, so a reply without http_status reports 200.
     */
    public Integer getHttpStatus() {
        return httpStatus != null ? httpStatus : Integer.valueOf(200);
    }

    public Integer getInAppStatus() {
        return inAppStatus;
    }

    public Exception getInAppException() {
        return inAppException;
    }
}
