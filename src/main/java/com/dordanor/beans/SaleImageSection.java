/*
 * Display section that carries only an image URL; its constructor switches the inherited section
 * type from DEFAULT to IMAGE.
 */
package com.dordanor.beans;

import com.dordanor.enums.SaleSectionType;

public class SaleImageSection extends SaleDisplaySection {

    private String imageUrl;

    public SaleImageSection(String imageUrl) {
        this.imageUrl = imageUrl;
        this.sectionType = SaleSectionType.IMAGE;

    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
