package com.dordanor.ui.activities.interfaces;

import com.dordanor.ui.activities.helpers.ShoppingCartHelper;
import com.dordanor.ui.activities.helpers.interfaces.UpdateCartListener;

/**
 * Listener registration, cart helper access and cleanup. destroyCartLoader is best effort, so
 * callers must not assume the loader is gone.
 */
public interface ShoppingCartInterface {

    /**
     * Add an {@link UpdateCartListener} to respond to cart events.
     * @param listener
     */
    public void addUpdateCartListener(UpdateCartListener listener);

    /**
     * Get the current {@link ShoppingCartHelper}
     */
    public ShoppingCartHelper getCartHelper();

    public void clearCartListeners();

    /**
     * Best effort to destroy the cart loader after the user completes an order.
     */
    public void destroyCartLoader();

}
