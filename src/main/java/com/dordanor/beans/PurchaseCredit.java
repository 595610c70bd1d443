/*
 * Read-only credit bean. Because of the null fallback in getUsed, a credit not explicitly marked
 * unused is never applied.
 */
package com.dordanor.beans;

import java.math.BigDecimal;

/**
 * Store credit of a user; only unused credit with a remaining value is applied to a cart.
 */
public class PurchaseCredit {

    private Boolean used;
    private BigDecimal remainingValue;

    public PurchaseCredit() {
    }

    /**
     * Never null, as Cart unboxes it; a credit without the flag counts as used.
     */
    public Boolean getUsed() {
        return used != null ? used : Boolean.TRUE;
    }

    public BigDecimal getRemainingValue() {
        // May be null; only the used flag has a fallback.
        return remainingValue;
    }
}
