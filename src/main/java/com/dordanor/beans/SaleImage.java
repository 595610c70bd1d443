/*
 * Image reference bean that pairs a SaleImageType with a path. No constructor takes the thumbnail,
 * so only deserialization sets it.
 */
package com.dordanor.beans;

import com.dordanor.enums.SaleImageType;

/**
 * One image of a sale or section: its type (banner, feature, share, section), path and, for
 * feature images, a thumbnail.
 */
public class SaleImage {

    private SaleImageType type;
    private String path;
    private String thumbnail;

    public SaleImage() {
    }

    public SaleImage(SaleImageType type, String path) {
        this.type = type;
        this.path = path;
    }

    public SaleImageType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnail() {
        // Null for images built with the two-argument constructor.
        return thumbnail;
    }
}
