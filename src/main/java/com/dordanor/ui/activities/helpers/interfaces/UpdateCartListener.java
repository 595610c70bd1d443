package com.dordanor.ui.activities.helpers.interfaces;

import com.dordanor.ui.activities.helpers.bean.UpdateCartEvent;

 /**
  * Receives cart changes; registered through ShoppingCartInterface.addUpdateCartListener.
  */
 public interface UpdateCartListener {
 	/**
 	 * When the cart updates add the ability to receive a {@link UpdateCartEvent}
 	 * @param event
 	 */
        public void onUpdate(UpdateCartEvent event);
    }
