/*
 * Pairs three constants with lower-case strings and converts between them.
 */
package com.dordanor.enums;

import java.util.EnumSet;

public enum OrderStatus implements BaseEnum {
    SECTION("section"),
    BANNER("banner"),
    SHARE("share");
    
    private String value;
    
    private OrderStatus(String value) {
        this.value = value;
    }
    
    public String valueOf() {
        return this.value;
    }
    
    /**
     * Lower-cases the input first, so "Share" gives SHARE, an unknown string gives BANNER, and
     * null throws NullPointerException.
     */
    public static OrderStatus get(String value) {
        for (OrderStatus t : EnumSet.allOf(OrderStatus.class)) {
            if (t.value.equals(value.toLowerCase())) {
                return t;
            }
        }
        
        return BANNER;
    }
}
