/*
 * Converts display-section type strings to constants and back.
 */
package com.dordanor.enums;

import java.util.EnumSet;

public enum SaleDisplaySectionType implements BaseEnum {
    SECTION("section"),
    BANNER("banner"),
    SHARE("share");
    
    private String value;
    
    private SaleDisplaySectionType(String value) {
        this.value = value;
    }
    
    public String valueOf() {
        return this.value;
    }
    
    /**
     * Lower-cases the input before comparing, so "Banner" gives BANNER; unknown strings also give
     * BANNER, and null throws NullPointerException.
     */
    public static SaleDisplaySectionType get(String value) {
        for (SaleDisplaySectionType t : EnumSet.allOf(SaleDisplaySectionType.class)) {
            if (t.value.equals(value.toLowerCase())) {
                return t;
            }
        }
        
        return BANNER;
    }
}
