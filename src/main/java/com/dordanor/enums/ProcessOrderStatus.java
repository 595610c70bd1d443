/*
 * Converts order-processing result strings to constants and back.
 */
package com.dordanor.enums;

import java.util.EnumSet;

public enum ProcessOrderStatus implements BaseEnum {
    COMPLETED("completed"),
    INVALID_CONTRY("invalid_country"),
    STRIPE_EXCEPTION("stripe_exception"),
    CART_EXPIRED("cart_expired"),
    CART_ERROR("cart_error");
    
    private String value;
    
    private ProcessOrderStatus(String value) {
        this.value = value;
    }
    
    public String valueOf() {
        return this.value;
    }
    
    /**
     * Matches on the stored value after lower-casing, so "INVALID_COUNTRY" yields INVALID_CONTRY;
     * anything unmatched yields COMPLETED, and null throws NullPointerException.
     */
    public static ProcessOrderStatus get(String value) {
        for (ProcessOrderStatus t : EnumSet.allOf(ProcessOrderStatus.class)) {
            if (t.value.equals(value.toLowerCase())) {
                return t;
            }
        }
        
        return COMPLETED;
    }
}
