/*
 * Read-only order line: the sale option id and how many were bought, both filled by
 * deserialization.
 */
package com.dordanor.beans;

/**
 * One line of a placed order.
 */
public class OrderItem {

    private Long productOptionId;
    private Integer quantity;

    public OrderItem() {
    }

    public Long getProductOptionId() {
        return productOptionId;
    }

    public Integer getQuantity() {
        return quantity;
    }
}
