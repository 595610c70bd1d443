/*
 * Maps message-type strings to constants and back through each constant's stored value.
 */
package com.dordanor.enums;

import java.util.EnumSet;

public enum GcmMessageType implements BaseEnum {
    NOTIFY_NEW_SALE("notify_new_sale"),
    SILENT_SALE("silent_sale"),
    SILENT_PULL_RECENT("silent_pull_recent"),
    MESSAGE("message");
    
    private String value;
    
    private GcmMessageType(String value) {
        this.value = value;
    }
    
    public String valueOf() {
        return this.value;
    }
    
    /**
     * Compares case-sensitively, so "MESSAGE" or null matches nothing and yields
     * SILENT_PULL_RECENT rather than failing.
     */
    public static GcmMessageType get(String value) {
        for (GcmMessageType t : EnumSet.allOf(GcmMessageType.class)) {
            if (t.value.equals(value)) {
                return t;
            }
        }
        
        return SILENT_PULL_RECENT;
    }
}
