/*
 * Declares valueOf(), which each enum here implements to return its stored string.
 */
package com.dordanor.enums;

public interface BaseEnum {
    public String valueOf();
}
