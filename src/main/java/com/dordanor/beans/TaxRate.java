/*
 * Wrapper for one rate in percent, so an amount is multiplied by rate / 100.
 */
package com.dordanor.beans;

import java.math.BigDecimal;

/**
 * Tax as a percentage, e.g. 8.25.
 */
public class TaxRate {

    private BigDecimal taxRate;

    public TaxRate() {
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }
}
