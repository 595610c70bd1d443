/*
 * Pairs the stock remaining for an item with the amount of it already in the user's cart; both are
 * boxed and may be null.
 */
package com.dordanor.beans;

public class Inventory {
	private Integer inventoryRemaining;
	private Integer amountInUsersCart;

	public Inventory(Integer inventoryRemaining, Integer amountInUsersCart) {
		this.inventoryRemaining = inventoryRemaining;
		this.amountInUsersCart = amountInUsersCart;
	}

	public Integer getInventoryRemaining() {
		return inventoryRemaining;
	}

	public void setInventoryRemaining(Integer inventoryRemaining) {
		this.inventoryRemaining = inventoryRemaining;
	}

	public Integer getAmountInUsersCart() {
		return amountInUsersCart;
	}

	public void setAmountInUsersCart(Integer amountInUsersCart) {
		this.amountInUsersCart = amountInUsersCart;
	}
}
