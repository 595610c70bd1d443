package com.dordanor.beans;

import java.math.BigDecimal;
import java.util.Date;

/**
 * This represents a promo code and the value and restrictions associated with said
 * promo code.
 */
public class PromoCode {
	private String code;
	private Integer percentOff;
	private BigDecimal dollarOff;
	private BigDecimal minimumSalePrice;
	private Date expirationTime;
	private Boolean shippingApplicable;
	private Boolean onlyShipping;
	private Boolean noCreditAllowed;

	/**
	 * Leaves every flag null. PendingOrder unboxes shippingApplicable and noCreditAllowed when
	 * pricing, so set them before use.
	 */
	public PromoCode() {
	}

	/**
	 * Both shipping flags start false.
	 */
	public PromoCode(String code, Integer percentOff, Boolean noCredit) {
		this.code = code;
		this.percentOff = percentOff;
		this.noCreditAllowed = noCredit;
		this.shippingApplicable = false;
		this.onlyShipping = false;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Whole percent, e.g. 15 means 15 percent. When positive it is used instead of dollarOff.
	 */
	public Integer getPercentOff() {
		return percentOff;
	}

	public void setPercentOff(Integer percentOff) {
		this.percentOff = percentOff;
	}

	public BigDecimal getDollarOff() {
		return dollarOff;
	}

	public void setDollarOff(BigDecimal dollarOff) {
		this.dollarOff = dollarOff;
	}

	public BigDecimal getMinimumSalePrice() {
		return minimumSalePrice;
	}

	public void setMinimumSalePrice(BigDecimal minimumSalePrice) {
		this.minimumSalePrice = minimumSalePrice;
	}

	public Date getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(Date expirationTime) {
		this.expirationTime = expirationTime;
	}

	/**
	 * This is whether or not the promo code can be used on the shipping
	 * cost or has to be used on the sale of the product itself.
	 */
	public Boolean getShippingApplicable() {
		return shippingApplicable;
	}

	public void setShippingApplicable(Boolean shippingApplicable) {
		this.shippingApplicable = shippingApplicable;
	}

	public Boolean getOnlyShipping() {
		return onlyShipping;
	}

	public void setOnlyShipping(Boolean onlyShipping) {
		this.onlyShipping = onlyShipping;
	}

	public Boolean getNoCreditAllowed() {
		return noCreditAllowed;
	}

	public void setNoCreditAllowed(Boolean noCreditAllowed) {
		this.noCreditAllowed = noCreditAllowed;
	}

}
