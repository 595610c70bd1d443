/*
 * Carries one Cart reference: the constructor and setter store it as given, and getCart returns
 * whatever was stored last, null included.
 */
package com.dordanor.ui.activities.helpers.bean;

import com.dordanor.beans.Cart;

/**
 * Handed to each UpdateCartListener when the local cart has been (re)loaded.
 */
public class UpdateCartEvent {
	private Cart cart;

	public UpdateCartEvent(Cart c) {
		cart = c;
	}

	public Cart getCart() {
		return cart;
	}

	public void setCart(Cart cart) {
		this.cart = cart;
	}
}
