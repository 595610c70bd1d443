/*
 * Lightweight summary of a sale: ids, identifier, headlines, photo references as strings and two
 * prices. The one-argument constructor builds an entry that holds only the saleBanner flag and
 * leaves every other field null. The full constructor fills all the sale fields and sets the flag
 * to false.
 */
package com.dordanor.beans;

public class SaleStub {

    /**
     * localId and saleId are separate values; only the full constructor or the setters set them.
     */
    private Long localId;
    private Long saleId;
    private String identifier;
    private String longHeadline;
    private String shortHeadline;
    /**
     * Photos are kept as strings here, unlike Sale, which holds SaleImage objects for the same
     * roles.
     */
    private String featurePhoto;
    private String bannerPhoto;
    private String sharePhoto;
    private Double topLevelPrice;
    private Double topLevelStickerPrice;

    private Boolean saleBanner;


    public SaleStub(Long localId, Long saleId, String identifier, String longHeadline, String shortHeadline, String featurePhoto, String bannerPhoto, String sharePhoto, Double topLevelPrice, Double topLevelStickerPrice) {
        this.localId = localId;
        this.saleId = saleId;
        this.identifier = identifier;
        this.longHeadline = longHeadline;
        this.shortHeadline = shortHeadline;
        this.featurePhoto = featurePhoto;
        this.bannerPhoto = bannerPhoto;
        this.sharePhoto = sharePhoto;
        this.topLevelPrice = topLevelPrice;
        this.topLevelStickerPrice = topLevelStickerPrice;

        // Entries built with sale data always start with the flag false; only the one-argument
        // constructor or setSaleBanner can make it true.
        this.saleBanner = false;
    }

    /**
     * Every field except saleBanner stays null, so on such an entry every getter other than
     * getSaleBanner returns null.
     */
    public SaleStub(Boolean saleBanner) {
        this.saleBanner = saleBanner;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getSaleId() {
        return saleId;
    }

    public void setSaleId(Long id) {
        this.saleId = id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getLongHeadline() {
        return longHeadline;
    }

    public void setLongHeadline(String longHeadline) {
        this.longHeadline = longHeadline;
    }

    public String getShortHeadline() {
        return shortHeadline;
    }

    public void setShortHeadline(String shortHeadline) {
        this.shortHeadline = shortHeadline;
    }

    public String getFeaturePhoto() {
        return featurePhoto;
    }

    public void setFeaturePhoto(String featurePhoto) {
        this.featurePhoto = featurePhoto;
    }

    public String getBannerPhoto() {
        return bannerPhoto;
    }

    public void setBannerPhoto(String bannerPhoto) {
        this.bannerPhoto = bannerPhoto;
    }

    public String getSharePhoto() {
        return sharePhoto;
    }

    public void setSharePhoto(String sharePhoto) {
        this.sharePhoto = sharePhoto;
    }

    public Double getTopLevelPrice() {
        return topLevelPrice;
    }

    public void setTopLevelPrice(Double topLevelPrice) {
        this.topLevelPrice = topLevelPrice;
    }

    public Double getTopLevelStickerPrice() {
        return topLevelStickerPrice;
    }

    public void setTopLevelStickerPrice(Double topLevelStickerPrice) {
        this.topLevelStickerPrice = topLevelStickerPrice;
    }

    public Boolean getSaleBanner() {
        return saleBanner;
    }

    public void setSaleBanner(Boolean saleBanner) {
        this.saleBanner = saleBanner;
    }
}
