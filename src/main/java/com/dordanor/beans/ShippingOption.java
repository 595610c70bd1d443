/*
 * Holds one shipping choice with its delivery window, costs and flags, and supplies the id and
 * label an adapter shows for it. No constructor is declared, so every field is null until its
 * setter runs. getAdapterDisplayValue builds the label from displayName followed by either FREE or
 * a whole-dollar cost.
 */
package com.dordanor.beans;

import com.dordanor.ui.adapters.interfaces.AdapterObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class ShippingOption implements AdapterObject {

    private Long id;
    private String displayName;
    private Integer daysToShipStart;
    private Integer daysToShipEnd;
    private BigDecimal flatCost;
    private Boolean isFree;

    private Boolean isVariableDelivery;
    private Boolean isVariablePrice;
    private Boolean isInternational;
    private BigDecimal variableCost;
    private Boolean isDefault;
    private BigDecimal freeOrderPriceThreshold;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getDaysToShipStart() {
        return daysToShipStart;
    }

    public void setDaysToShipStart(Integer daysToShipStart) {
        this.daysToShipStart = daysToShipStart;
    }

    public Integer getDaysToShipEnd() {
        return daysToShipEnd;
    }

    public void setDaysToShipEnd(Integer daysToShipEnd) {
        this.daysToShipEnd = daysToShipEnd;
    }

    public BigDecimal getFlatCost() {
        return flatCost;
    }

    public void setFlatCost(BigDecimal flatCost) {
        this.flatCost = flatCost;
    }

    public Boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(Boolean isFree) {
        this.isFree = isFree;
    }

    public Boolean getIsVariableDelivery() {
        return isVariableDelivery;
    }

    public void setIsVariableDelivery(Boolean isVariableDelivery) {
        this.isVariableDelivery = isVariableDelivery;
    }

    public Boolean getIsVariablePrice() {
        return isVariablePrice;
    }

    public void setIsVariablePrice(Boolean isVariablePrice) {
        this.isVariablePrice = isVariablePrice;
    }

    public Boolean getIsInternational() {
        return isInternational;
    }

    public void setIsInternational(Boolean isInternational) {
        this.isInternational = isInternational;
    }

    public BigDecimal getVariableCost() {
        return variableCost;
    }

    public void setVariableCost(BigDecimal variableCost) {
        this.variableCost = variableCost;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public BigDecimal getFreeOrderPriceThreshold() {
        return freeOrderPriceThreshold;
    }

    public void setFreeOrderPriceThreshold(BigDecimal freeOrderPriceThreshold) {
        this.freeOrderPriceThreshold = freeOrderPriceThreshold;
    }

    @Override
    public Long getAdapterId() {
        return id;
    }

    /**
     * isFree is unboxed, so it must be non-null. A null displayName is appended as the text null.
     */
    @Override
    public String getAdapterDisplayValue() {

        StringBuilder sb = new StringBuilder();

        sb.append(displayName);

        // Free wins over any cost: when isFree is true, neither cost field is read, so both may be
        // null.
        if (isFree) {
            sb.append(" - FREE");
        } else {

            // if variable amount then show that, else show flat amount
            if (this.variableCost != null && this.variableCost.doubleValue() > 0.00) {
                // The $ is a literal in this pattern, and no decimals are kept. The default
                // half-even rounding turns 4.50 into $4 and 5.50 into $6, so a label might read
                // Ground - $4.
                DecimalFormat df = new DecimalFormat("$0");
                sb.append(" - " + df.format(this.variableCost.doubleValue()));
            } else {
                // The flat cost uses the same pattern, so 7.99 shows as $8. A zero or null
                // variableCost lands here, and flatCost must then be non-null.
                DecimalFormat df = new DecimalFormat("$0");
                sb.append(" - " + df.format(this.flatCost.doubleValue()));
            }
        }

        return sb.toString();
    }
}
