package com.dordanor.ui.activities.interfaces;

import com.dordanor.ui.activities.helpers.CheckoutHelper;
import com.dordanor.ui.activities.helpers.interfaces.UpdatePendingOrderListener;

/**
 * Gives access to checkout helpers and lets callers register for pending order updates.
 */
public interface CheckoutInterface {
    /**
     * Add a listener for pending order updates
     * @param updatePendingOrderListener
     */
    public void addUpdatePendingOrderListener(UpdatePendingOrderListener updatePendingOrderListener);
    /**
     * @return The CheckoutHelper class with helper methods for advancing the checkout process
     */
    public CheckoutHelper getCheckoutHelper();
}
