/*
 * Carries a product's prices, share text, short name, permalink, sold-out flag and waitlist flag,
 * all set through the constructor. Only getShareText alters what it returns; every other getter
 * hands back the stored value.
 */
package com.dordanor.beans;

public class SimpleProductDetails {
    private Double stickerPrice;
    private Double price;
    private String shareText;
    private String shortName;
    private String permalink;
    private Boolean isSoldOut;

    private Boolean inWaitlist;


    public SimpleProductDetails(Double stickerPrice, Double price, String shareText, String shortName, String permalink, Boolean isSoldOut, Boolean inWaitlist) {
        this.stickerPrice = stickerPrice;
        this.price = price;
        this.shareText = shareText;
        this.shortName = shortName;
        this.permalink = permalink;
        this.isSoldOut = isSoldOut;
        this.inWaitlist = inWaitlist;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getStickerPrice() {
        return stickerPrice;
    }

    public void setStickerPrice(Double stickerPrice) {
        this.stickerPrice = stickerPrice;
    }

    /**
     * Returns an empty string both for null and for the literal text "null", so callers always get
     * a non-null string. Any other value, including an empty one, passes through unchanged.
     */
    public String getShareText() {
        return this.shareText != null && !this.shareText.equals("null") ? this.shareText : "";
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getPermalink() {
        return permalink;
    }

    public void setPermalink(String permalink) {
        this.permalink = permalink;
    }

    /**
     * The getter and setter drop the is prefix, so bean tools see the property as soldOut.
     */
    public Boolean getSoldOut() {
        return isSoldOut;
    }

    public void setSoldOut(Boolean soldOut) {
        isSoldOut = soldOut;
    }

    public Boolean getInWaitlist() {
        return inWaitlist;
    }

    public void setInWaitlist(Boolean inWaitlist) {
        this.inWaitlist = inWaitlist;
    }
}
