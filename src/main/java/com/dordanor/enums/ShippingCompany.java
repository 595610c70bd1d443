/*
 * Converts carrier name strings to constants and back.
 */
package com.dordanor.enums;

import java.util.EnumSet;

public enum ShippingCompany implements BaseEnum {
    UPS("ups"),
    FEDEX("fedex"),
    USPS("usps");
    
    private String value;
    
    private ShippingCompany(String value) {
        this.value = value;
    }
    
    public String valueOf() {
        return this.value;
    }
    
    /**
     * Lower-cases the input, so "FedEx" gives FEDEX; unknown names give USPS, and null throws
     * NullPointerException.
     */
    public static ShippingCompany get(String value) {
        for (ShippingCompany t : EnumSet.allOf(ShippingCompany.class)) {
            if (t.value.equals(value.toLowerCase())) {
                return t;
            }
        }
        
        return USPS;
    }
}
