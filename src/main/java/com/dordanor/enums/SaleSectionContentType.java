/*
 * Converts section content type strings to constants and back.
 */
package com.dordanor.enums;

import java.util.EnumSet;

public enum SaleSectionContentType implements BaseEnum {
    WHY_WE_LOVE_IT("why_we_love_it"),
    DESIGN("design"),
    IN_THE_BOX("in_the_box"),
    GO_TO_TOP("go_to_top"),
    OTHER("other");
    
    private String value;
    
    private SaleSectionContentType(String value) {
        this.value = value;
    }
    
    public String valueOf() {
        return this.value;
    }
    
    /**
     * Compares case-sensitively without lower-casing, so "Design" matches nothing and yields
     * OTHER; null also yields OTHER.
     */
    public static SaleSectionContentType get(String value) {
        for (SaleSectionContentType t : EnumSet.allOf(SaleSectionContentType.class)) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        
        return OTHER;
    }
}
