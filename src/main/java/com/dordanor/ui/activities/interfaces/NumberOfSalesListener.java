/*
 * Receives the current number of sales as an Integer that may be null.
 */
package com.dordanor.ui.activities.interfaces;

public interface NumberOfSalesListener {
    public void updateNumberOfSales(Integer numberOfCurrentSales);
}
