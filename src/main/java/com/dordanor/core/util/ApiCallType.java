/*
 * HTTP methods that API.call dispatches on, one helper each.
 */
package com.dordanor.core.util;

public enum ApiCallType {
    GET,
    POST,
    PUT,
    DELETE;
}
