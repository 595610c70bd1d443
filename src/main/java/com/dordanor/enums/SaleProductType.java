/*
 * Converts sale product type strings to constants and back.
 */
package com.dordanor.enums;

import java.util.EnumSet;

public enum SaleProductType implements BaseEnum {
    FEATURE("feature"),
    COLLECTION("collection"),
    PAST_FEATURE_SALE("past_feature_sale"),
    NOT_VISIBLE("not_visible");
    
    private String value;
    
    private SaleProductType(String value) {
        this.value = value;
    }
    
    public String valueOf() {
        return this.value;
    }
    
    /**
     * Lower-cases the input, so "Collection" gives COLLECTION; an unknown string gives FEATURE,
     * and null throws NullPointerException.
     */
    public static SaleProductType get(String value) {
        for (SaleProductType t : EnumSet.allOf(SaleProductType.class)) {
            if (t.value.equals(value.toLowerCase())) {
                return t;
            }
        }
        
        return FEATURE;
    }
}
