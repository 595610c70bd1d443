/*
 * Holds one sale as a display section of type TITLE, with its texts, time window, options,
 * sections, images and producer. Most members only store values, but a few derive display facts
 * from the stored data: the sold-out state from the summed inventory of the options, display and
 * sticker prices from the first option, the banner, feature and share photos by image type, and
 * whether now falls inside the start and end times. The images list starts null and is built by
 * addImage or replaced by setImages, and the photo lookups need it set first.
 */
package com.dordanor.beans;

import com.dordanor.enums.SaleImageType;
import com.dordanor.enums.SaleProductType;
import com.dordanor.enums.SaleSectionType;
import com.dordanor.ui.DordaNorUtil;

import java.util.ArrayList;
import java.util.Date;

// Sale bean
public class Sale extends SaleDisplaySection {

    /**
     * Null until setImages or addImage runs, because the constructor does not set it;
     * getBannerPhoto, getFeaturePhoto and getSharePhoto loop over it directly.
     */
    private ArrayList<SaleImage> images;
    private Boolean isHoliday;
    private Long localId;
    private Double topLevelPriceFromDb;

    private Long id;
    private String identifier;
    private String longHeadline;
    private String longBlurb;
    private String shortHeadline;
    private String shortBlurb;
    private String shareText;

    private Date startTime;
    private Date endTime;

    private Integer maxQuantity;
    private Integer reservedTime;

    private ArrayList<SaleSection> sections;
    private ArrayList<SaleOption> options;

    private Producer producer;
    private Boolean inWaitlist;

    private SaleProductType productType;
    private Boolean isCyberWeek;


    /**
     * The superclass constructor first sets sectionType to DEFAULT, and the assignment below then
     * changes it to TITLE. isCyberWeek starts false, while images, isHoliday, localId and
     * topLevelPriceFromDb stay null until their setters run.
     */
    public Sale(Long id, String identifier, String longHeadline, String longBlurb, String shortHeadline,
                String shortBlurb, String shareText, Date startTime, Date endTime, Integer maxQuantity, Integer reservedTime,
                ArrayList<SaleSection> sections, ArrayList<SaleOption> options, Producer producer, Boolean inWaitlist, SaleProductType saleProductType) {
        this.id = id;
        this.identifier = identifier;
        this.longHeadline = longHeadline;
        this.longBlurb = longBlurb;
        this.shortHeadline = shortHeadline;
        this.shortBlurb = shortBlurb;
        this.shareText = shareText;
        this.startTime = startTime;
        this.endTime = endTime;
        this.maxQuantity = maxQuantity;
        this.reservedTime = reservedTime;
        this.sections = sections;
        this.options = options;
        this.producer = producer;
        this.sectionType = SaleSectionType.TITLE;
        this.inWaitlist = inWaitlist;
        this.productType = saleProductType;
        this.isCyberWeek = false;
    }

    /**
     * Adds up the remaining inventory of every option and reports sold out only when the total is
     * zero. For example, options with 3 and 0 left give 3, so the result is false; with a null
     * options list the total stays 0 and the result is true. Each option needs a non-null
     * inventory with a non-null remaining count, since intValue is called on it.
     */
    public Boolean isSoldOut() {
        int qtyLeft = 0;
        if (this.options != null) {
            for (SaleOption so : this.options) {
                qtyLeft += so.getInventory().getInventoryRemaining().intValue();
            }
        }

        return qtyLeft == 0;
    }

    /**
     * Derives the count from endTime alone; startTime plays no part.
     */
    public Integer getDaysLeft() {
        return DordaNorUtil.getDaysLeft(this.endTime);
    }

    /**
     * Takes the price of the first option only, converted to a Double. Returns null when the
     * options list is null or empty, so callers must handle null.
     */
    public Double getDisplayPrice() {
        return this.options != null && this.options.size() > 0 ? Double.valueOf(this.options.get(0).getPrice().doubleValue()) : null;
    }

    /**
     * Follows the same rule as getDisplayPrice but reads the first option's sticker price.
     */
    public Double getStickerPrice() {
        return this.options != null && this.options.size() > 0 ? Double.valueOf(this.options.get(0).getStickerPrice().doubleValue()) : null;
    }

    /**
     * Returns the first image whose type is BANNER, skipping null images and images without a
     * type, and returns null when none matches. The list itself must be set before the call.
     */
    public SaleImage getBannerPhoto() {
        for (SaleImage image : images) {
            if (image != null && image.getType() != null && image.getType().equals(SaleImageType.BANNER)) {
                return image;
            }
        }
        return null;
    }

    /**
     * Uses the same first-match search as getBannerPhoto, for the FEATURE type.
     */
    public SaleImage getFeaturePhoto() {
        for (SaleImage image : images) {
            if (image != null && image.getType() != null && image.getType().equals(SaleImageType.FEATURE)) {
                return image;
            }
        }
        return null;
    }

    /**
     * Uses the same first-match search as getBannerPhoto, for the SHARE type.
     */
    public SaleImage getSharePhoto() {
        for (SaleImage image : images) {
            if (image != null && image.getType() != null && image.getType().equals(SaleImageType.SHARE)) {
                return image;
            }
        }
        return null;
    }

    /**
     * Both bounds are strict, so at exactly startTime or endTime, in milliseconds, the sale counts
     * as inactive. Both dates must be non-null, since getTime is called on each.
     */
    public boolean isSaleActive() {

        Date now = new Date();

        return now.getTime() > this.startTime.getTime() && now.getTime() < this.endTime.getTime();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getLongBlurb() {
        return longBlurb;
    }

    public void setLongBlurb(String longBlurb) {
        this.longBlurb = longBlurb;
    }

    public String getShortHeadline() {
        return shortHeadline;
    }

    public void setShortHeadline(String shortHeadline) {
        this.shortHeadline = shortHeadline;
    }

    public String getShortBlurb() {
        return shortBlurb;
    }

    public void setShortBlurb(String shortBlurb) {
        this.shortBlurb = shortBlurb;
    }

    public String getShareText() {
        return this.shareText;
    }

    public void setShareText(String shareText) {
        this.shareText = shareText;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Integer getMaxQuantity() {
        return maxQuantity;
    }

    public void setMaxQuantity(Integer maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public Integer getReservedTime() {
        return reservedTime;
    }

    public void setReservedTime(Integer reservedTime) {
        this.reservedTime = reservedTime;
    }

    public ArrayList<SaleSection> getSections() {
        return sections;
    }

    public void setSections(ArrayList<SaleSection> sections) {
        this.sections = sections;
    }

    public ArrayList<SaleOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<SaleOption> options) {
        this.options = options;
    }

    public Producer getProducer() {
        return producer;
    }

    public void setProducer(Producer producer) {
        this.producer = producer;
    }

    public ArrayList<SaleImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<SaleImage> images) {
        this.images = images;
    }

    public SaleProductType getProductType() {
        return productType;
    }

    public void setProductType(SaleProductType productType) {
        this.productType = productType;
    }

    /**
     * Creates the list on first use, so images can be added one by one without a prior setImages
     * call. The list may hold duplicates, and the photo getters return whichever match comes
     * first.
     */
    public void addImage(SaleImage si) {
        if(this.images == null) {
            this.images = new ArrayList<SaleImage>();
        }
        this.images.add(si);
    }


    public Double getTopLevelPriceFromDb() {
        return topLevelPriceFromDb;
    }

    public void setTopLevelPriceFromDb(Double topLevelPriceFromDb) {
        this.topLevelPriceFromDb = topLevelPriceFromDb;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Boolean getInWaitlist() {
        return inWaitlist;
    }

    public void setInWaitlist(Boolean inWaitlist) {
        this.inWaitlist = inWaitlist;
    }

    public Boolean getIsHoliday() {
        return isHoliday;
    }

    public void setIsHoliday(Boolean holiday) {
        isHoliday = holiday;
    }

    public Boolean getIsCyberWeek() {
        return isCyberWeek;
    }

    public void setIsCyberWeek(Boolean isCyberWeek) {
        this.isCyberWeek = isCyberWeek;
    }
}
