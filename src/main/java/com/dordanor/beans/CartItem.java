/*
 * Cart line bean. The name, photo and price setters let the caller fill gaps from a SaleOption,
 * and getTotalPrice turns price and quantity into the line amount used in totals.
 */
package com.dordanor.beans;

import java.math.BigDecimal;

/**
 * One line of the cart: a sale option and its quantity. Name, photo and price are filled from the
 * local sale option when the server leaves them out.
 */
public class CartItem {

    private Long productOptionId;
    private Integer quantity;
    /**
     * Both sale flags are nullable Booleans, so check them for null before unboxing.
     */
    private Boolean saleExpired;
    private Boolean saleStarted;
    private String name;
    private String photoUrl;
    /**
     * Price of one item, not of the whole line; getTotalPrice scales it by the quantity.
     */
    private BigDecimal price;
    private String optionName;

    public CartItem() {
    }

    public CartItem(Long productOptionId, Integer quantity, Boolean saleExpired, Boolean saleStarted, String name,
                    String photoUrl, BigDecimal price, String optionName) {
        this.productOptionId = productOptionId;
        this.quantity = quantity;
        this.saleExpired = saleExpired;
        this.saleStarted = saleStarted;
        this.name = name;
        this.photoUrl = photoUrl;
        this.price = price;
        this.optionName = optionName;
    }

    public Long getProductOptionId() {
        return productOptionId;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public Boolean getSaleExpired() {
        return saleExpired;
    }

    public Boolean getSaleStarted() {
        return saleStarted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getOptionName() {
        return optionName;
    }

    /**
     * Price times quantity; zero when either is missing.
     */
    public BigDecimal getTotalPrice() {
        // A line with either value absent adds nothing to a sum instead of throwing.
        if (price == null || quantity == null) {
            return BigDecimal.ZERO;
        }
        // BigDecimal keeps the scale of the price, so 19.99 times quantity 3 gives exactly 59.97.
        return price.multiply(BigDecimal.valueOf(quantity.longValue()));
    }
}
