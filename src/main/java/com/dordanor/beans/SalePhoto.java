/*
 * Wrapper for one image path, used for option photos and suggested products.
 */
package com.dordanor.beans;

/**
 * The photo of a sale option ({"path": "..."}).
 */
public class SalePhoto {

    private String path;

    public SalePhoto() {
    }

    public SalePhoto(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
