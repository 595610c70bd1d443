package com.dordanor.ui.activities.helpers.interfaces;

import com.dordanor.ui.activities.helpers.bean.UpdatePendingOrderEvent;

/**
 * Receives pending order changes; registered through
 * CheckoutInterface.addUpdatePendingOrderListener.
 */
public interface UpdatePendingOrderListener {
    /**
     * When the pending orders update, receive a {@link UpdatePendingOrderEvent}
     * @param event
     */
    public void onUpdate(UpdatePendingOrderEvent event);
}
