package com.dordanor.beans;

import java.util.ArrayList;
import java.util.Date;

/**
 * Order still in checkout. Its totals are derived from the cart, credit, promo code, shipping
 * option and tax rate. Several getters write promoCodeAmountOff as a side effect, so
 * getPromoCodeAmountOff reflects whichever total was computed last.
 */
public class PendingOrder {
	private Long id;
	private Address billingAddress;
	private Address shippingAddress;
	private Date created;
	private TaxRate taxRate;
	private Boolean isActive;
	private ArrayList<ShippingOption> shippingOptions;
	private CardInfo billingInfo;
	private Cart checkoutCart;
	private ShippingOption shippingOption;
	private PromoCode promoCode;
	private Double promoCodeAmountOff = 0.0;

	/**
	 * Adds tax as a percentage of the shipped total, e.g. 50.0 at rate 8 gives 54.0. Expects a
	 * non-null rate whenever taxRate is set.
	 */
	public Double getTotalPrice() {
		Double productTotal = getProductPriceWithShipping();
		if (taxRate != null) {
			productTotal = productTotal
					+ ((taxRate.getTaxRate().doubleValue() / 100.0) * productTotal);
		}
		return productTotal;
	}

	/**
	 * Gets the price of the items in the checkout cart, without credit, promo codes,
	 * shipping or taxes.
	 */
	public Double getPrice(){
		return checkoutCart.getPrice();
	}

	/**
	 * This method gets the price of the order less promo codes based on the cart price and
	 * also if any credit is applied to the order, and shipping and tax totals are not
	 * added in to this.
	 *
	 * @return
	 *      The cart price less applicable credits and promo codes that do not apply
	 *      to shipping.
	 */
	public Double getPriceLessPromoCodeSimple() {
		// Credit comes off before the promo code, so a percentage applies to the reduced amount.
		// For example, 50.0 with 10.0 credit and 20 percent off gives 32.0.
		Double productTotal = checkoutCart.getPrice();
		Double creditToApply = getCreditToApply();
		if ((promoCode == null) || (promoCode.getNoCreditAllowed() == false)) {
			productTotal -= creditToApply;
		}
		// A shipping-applicable code comes off only the shipped total, so its discount from an
		// earlier total is not taken off here.
		promoCodeAmountOff = 0.0;
		if ((promoCode != null) && (promoCode.getShippingApplicable() == false)) {
			// A positive percentage wins over a dollar amount, and the discount is capped at the
			// remaining total.
			if ((promoCode.getPercentOff() != null) && (promoCode.getPercentOff() > 0)){
				promoCodeAmountOff = productTotal * (promoCode.getPercentOff()/100.0);
			} else if (promoCode.getDollarOff() != null){
				promoCodeAmountOff = promoCode.getDollarOff().doubleValue();
			}
			if (promoCodeAmountOff > productTotal){
				promoCodeAmountOff = productTotal;
			}
		}
		return productTotal - promoCodeAmountOff;
	}

	/**
	 * This method gets the price of the order based on the cart price less any credit
	 * applied and promo codes not applicable to shipping, then adds the shipping cost
	 * and subtracts promo codes applicable to shipping. This is used to calculate the
	 * amount of tax to charge.
	 */
	private Double getProductPriceWithShipping() {
		// Repeats the product steps of getPriceLessPromoCodeSimple, so a change to one must be
		// made in both.
		Double productTotal = checkoutCart.getPrice();
		Double creditToApply = getCreditToApply();
		if ((promoCode == null) || (promoCode.getNoCreditAllowed() == false)) {
			productTotal -= creditToApply;
		}
		if ((promoCode != null) && (promoCode.getShippingApplicable() == false)) {
			if ((promoCode.getPercentOff() != null) && (promoCode.getPercentOff() > 0)){
				promoCodeAmountOff = productTotal * (promoCode.getPercentOff()/100.0);
			} else if (promoCode.getDollarOff() != null){
				promoCodeAmountOff = promoCode.getDollarOff().doubleValue();
			}
			if (promoCodeAmountOff > productTotal){
				promoCodeAmountOff = productTotal;
			}
		}
		if (shippingOption != null) {
			// free shipping only applies from a cart price of 25.0 upwards, as in getShippingPrice
			if ((shippingOption.getIsFree() == false) || (getPrice() < 25.0)) {
				// A positive variable cost wins over the flat cost; null or zero costs add
				// nothing.
				if ((shippingOption.getVariableCost() != null) && (shippingOption.getVariableCost().doubleValue() > 0)) {
					productTotal += shippingOption.getVariableCost().doubleValue();
				} else if ((shippingOption.getFlatCost() != null) && (shippingOption.getFlatCost().doubleValue() > 0)) {
					productTotal += shippingOption.getFlatCost().doubleValue();
				}
			}
		}
		// A shipping-applicable code is taken off the total including shipping.
		if ((promoCode != null) && (promoCode.getShippingApplicable() == true)) {
			if ((promoCode.getPercentOff() != null) && (promoCode.getPercentOff() > 0)){
				promoCodeAmountOff = productTotal * (promoCode.getPercentOff()/100.0);
			} else if (promoCode.getDollarOff() != null){
				promoCodeAmountOff = promoCode.getDollarOff().doubleValue();
			}
			if (promoCodeAmountOff > productTotal){
				promoCodeAmountOff = productTotal;
			}
		}
		return productTotal - promoCodeAmountOff;
	}

	/**
	 * The no-credit flag drops credit to zero. The flag must be non-null, because the comparison
	 * unboxes it.
	 */
	public Double getCreditToApply(){
		return ((promoCode != null) && (promoCode.getNoCreditAllowed() == true))?0.0 :
			checkoutCart.getCreditToApply() ;
	}

	/**
	 * Tax on the shipped total, or 0.0 without a rate.
	 */
	public Double getTaxPrice() {
		Double productTotal = getProductPriceWithShipping();
		return (taxRate != null) && (taxRate.getTaxRate() != null) ?
				Double.valueOf((taxRate.getTaxRate().doubleValue() / 100.0) * productTotal)
				: 0.0 ;
	}

	/**
	 * Shipping is free when the cart price before credit and promo is at least 25.0. Otherwise it
	 * is a positive variable cost, else the flat cost, which then must be non-null.
	 */
	public Double getShippingPrice() {
		return (getShippingOption() == null) ? 0.0
				: (getShippingOption().getIsFree() && (getPrice() >= 25.0)) ? 0.0
				: (getShippingOption().getVariableCost() != null) && (getShippingOption().getVariableCost().doubleValue() > 0) ? getShippingOption().getVariableCost().doubleValue()
				: getShippingOption().getFlatCost().doubleValue();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Address getBillingAddress() {
		return billingAddress;
	}

	public void setBillingAddress(Address billingAddress) {
		this.billingAddress = billingAddress;
	}

	public Address getShippingAddress() {
		return shippingAddress;
	}

	public void setShippingAddress(Address shippingAddress) {
		this.shippingAddress = shippingAddress;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public TaxRate getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(TaxRate taxRate) {
		this.taxRate = taxRate;
	}

	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public ArrayList<ShippingOption> getShippingOptions() {
		return shippingOptions;
	}

	public void setShippingOptions(ArrayList<ShippingOption> shippingOptions) {
		this.shippingOptions = shippingOptions;
	}

	public CardInfo getBillingInfo() {
		return billingInfo;
	}

	public void setBillingInfo(CardInfo billingInfo) {
		this.billingInfo = billingInfo;
	}

	public Cart getCheckoutCart() {
		return checkoutCart;
	}

	public void setCheckoutCart(Cart checkoutCart) {
		this.checkoutCart = checkoutCart;
	}

	public ShippingOption getShippingOption() {
		return shippingOption;
	}

	public void setShippingOption(ShippingOption shippingOption) {
		this.shippingOption = shippingOption;
	}

	public PromoCode getPromoCode() {
		return promoCode;
	}

	/**
	 * Clears the previous code's discount so it is not carried into the next total.
	 */
	public void setPromoCode(PromoCode promoCode) {
		this.promoCodeAmountOff = 0.0;
		this.promoCode = promoCode;
	}

	public Double getPromoCodeAmountOff(){
		return promoCodeAmountOff;
	}
}
