/*
 * Converts section type strings to constants and back.
 */
package com.dordanor.enums;

import java.util.EnumSet;

public enum SaleSectionType implements BaseEnum {
    TITLE("title"),
    SECTION("content"),
    IMAGE("image"),
    SUMMARY("summary"),
    DEFAULT("default");
    
    private String value;
    
    private SaleSectionType(String value) {
        this.value = value;
    }
    
    public String valueOf() {
        return this.value;
    }
    
    /**
     * Matches on the stored value, case-sensitively, so "content" gives SECTION while "section"
     * gives DEFAULT.
     */
    public static SaleSectionType get(String value) {
        for (SaleSectionType t : EnumSet.allOf(SaleSectionType.class)) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        
        return DEFAULT;
    }
}
