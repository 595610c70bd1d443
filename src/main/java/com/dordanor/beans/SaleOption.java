/*
 * Bean for one buyable variant of a sale, holding its id, name, photo, selling and sticker prices,
 * inventory, and option name and type. The field named photoUrl holds a SalePhoto, not a URL; the
 * photo's path gives the image location.
 */
package com.dordanor.beans;

import java.math.BigDecimal;

/**
 * A buyable option of a sale (a size, a colour...); its id is the product option id the cart uses.
 */
public class SaleOption {

    private Long id;
    private String name;
    private SalePhoto photoUrl;
    private BigDecimal price;
    /**
     * Kept separate from price so both can be shown; neither is checked against the other.
     */
    private BigDecimal stickerPrice;
    private Inventory inventory;
    private String optionName;
    private String optionType;

    public SaleOption() {
    }

    /**
     * The sticker price comes last in the argument list, after optionType, not in field order;
     * watch the order when calling.
     */
    public SaleOption(Long id, String name, SalePhoto photoUrl, BigDecimal price, Inventory inventory,
                      String optionName, String optionType, BigDecimal stickerPrice) {
        this.id = id;
        this.name = name;
        this.photoUrl = photoUrl;
        this.price = price;
        this.inventory = inventory;
        this.optionName = optionName;
        this.optionType = optionType;
        this.stickerPrice = stickerPrice;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public SalePhoto getPhotoUrl() {
        return photoUrl;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getStickerPrice() {
        return stickerPrice;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public String getOptionName() {
        return optionName;
    }

    public String getOptionType() {
        return optionType;
    }
}
