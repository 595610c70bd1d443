/*
 * Plain holder for one option's stock: an id, the units still available and the amount in the
 * user's cart, all set in the constructor and changeable through setters.
 */
package com.dordanor.beans;

public class SaleOptionInventory {
    private Long id;
    /**
     * Sale.isSoldOut unboxes this value for each option, so a null here makes that check fail.
     */
    private Integer inventoryRemaining;
    private Integer amountInUsersCart;

    public SaleOptionInventory(Long id, Integer inventoryRemaining, Integer amountInUsersCart) {
        this.id = id;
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

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
