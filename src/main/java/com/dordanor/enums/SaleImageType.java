/*
 * Converts image type strings to constants and back.
 */
package com.dordanor.enums;

import java.util.EnumSet;

public enum SaleImageType implements BaseEnum {
    SECTION("section"),
    BANNER("banner"),
    FEATURE("feature"),
    SHARE("share");
    
    private String value;
    
    private SaleImageType(String value) {
        this.value = value;
    }
    
    public String valueOf() {
        return this.value;
    }
    
    /**
     * Lower-cases the input, so "FEATURE" gives FEATURE; unknown strings give BANNER, and null
     * throws NullPointerException.
     */
    public static SaleImageType get(String value) {
        for (SaleImageType t : EnumSet.allOf(SaleImageType.class)) {
            if (t.value.equals(value.toLowerCase())) {
                return t;
            }
        }
        
        return BANNER;
    }
}
