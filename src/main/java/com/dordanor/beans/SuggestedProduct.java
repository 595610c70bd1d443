/*
 * Read-only bean for a suggested sale: its display name, the permalink that identifies it, and an
 * image given as a SalePhoto.
 */
package com.dordanor.beans;

/**
 * A sale suggested with the cart; the permalink is the sale's identifier.
 */
public class SuggestedProduct {

    private String name;
    private String permalink;
    private SalePhoto image;

    public SuggestedProduct() {
    }

    public String getName() {
        return name;
    }

    public String getPermalink() {
        return permalink;
    }

    public SalePhoto getImage() {
        return image;
    }
}
