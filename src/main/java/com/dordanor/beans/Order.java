/*
 * Holds a placed order as data: addresses, card info, status, items, the amounts charged for
 * goods, shipping, tax and promo, tracking details and the outcome of processing. Beyond the
 * accessors, two methods turn the stored shipping address, and the stored card plus billing
 * address, into multi-line display text. Each skips any part that is null.
 */
package com.dordanor.beans;

import android.text.TextUtils;

import com.dordanor.enums.OrderStatus;
import com.dordanor.enums.ProcessOrderStatus;
import com.dordanor.enums.ShippingCompany;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class Order {
	private Address billingAddress;
	private Address shippingAddress;
	private CardInfo billingInfo;
	private OrderStatus status;
	private Date created;
	private ArrayList<OrderItem> items;
	private BigDecimal amountCharged;
	private BigDecimal shippingCharged;
	private BigDecimal taxCharged;
	private String trackingNumber;
	private ShippingCompany shippingCompany;
	private String displayOrderId;
	private ProcessOrderStatus completionStatus;
	private String errorMessage;
	private BigDecimal promoAmountApplied;
	private PromoCode promoCode;

	
	/**
	 * Builds the name, street, an optional second street line, city/state/zip and country, one per
	 * line. Returns an empty string when there is no shipping address.
	 */
	public String getShippingDetails(){
		final StringBuilder sb = new StringBuilder();
		if (shippingAddress != null){
			sb.append(shippingAddress.getFullName()).append("\n"); //$NON-NLS-1$
			sb.append(shippingAddress.getAddress()).append("\n"); //$NON-NLS-1$
			// The second street line is added only when it is non-empty, so a blank value leaves
			// no empty line.
			if ((shippingAddress.getAddress2() != null) &&
					(!TextUtils.isEmpty(shippingAddress.getAddress2()))) {
				sb.append(shippingAddress.getAddress2()).append("\n"); //$NON-NLS-1$
			}
			sb.append(shippingAddress.getCityStateZip()).append("\n"); //$NON-NLS-1$
			// Country is the last line and has no trailing newline; without a country, the text
			// ends with the newline after city/state/zip.
			if (shippingAddress.getCountry() != null) {
				sb.append(shippingAddress.getCountry().getName());
			}
		}
		return sb.toString();
	}
	
	/**
	 * Combines a card block and a billing address block, each added only when present, so the
	 * result may hold either, both or neither. The address block has no name line; the name comes
	 * only from the card info.
	 */
	public String getBillingDetails(){
		final StringBuilder sb = new StringBuilder();
		if (billingInfo != null){
			sb.append(billingInfo.getName()).append("\n"); //$NON-NLS-1$
			// Shows only the last four digits behind a fixed mask: last4 1234 gives ****-1234,
			// then a space and the card type.
			sb.append("****-").append(billingInfo.getCardLast4()).append(" ").append(billingInfo.getCardType()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (billingAddress != null){
			sb.append(billingAddress.getAddress()).append("\n"); //$NON-NLS-1$
			if ((billingAddress.getAddress2() != null) &&
					(!TextUtils.isEmpty(billingAddress.getAddress2()))) {
				sb.append(billingAddress.getAddress2()).append("\n"); //$NON-NLS-1$
			}
			sb.append(billingAddress.getCityStateZip()).append("\n"); //$NON-NLS-1$
			if (billingAddress.getCountry() != null) {
				sb.append(billingAddress.getCountry().getName());
			}
		}
		return sb.toString();
	}
	
	public ProcessOrderStatus getCompletionStatus(){
		return completionStatus;
	}
	
	public void setCompletionStatus(ProcessOrderStatus completionStatus){
		this.completionStatus = completionStatus;
	}
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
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

	public CardInfo getBillingInfo() {
		return billingInfo;
	}

	public void setBillingInfo(CardInfo billingInfo) {
		this.billingInfo = billingInfo;
	}

	public OrderStatus getStatus() {
		return status;
	}

	public void setStatus(OrderStatus status) {
		this.status = status;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public ArrayList<OrderItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<OrderItem> items) {
		this.items = items;
	}

	public BigDecimal getAmountCharged() {
		return amountCharged;
	}

	public void setAmountCharged(BigDecimal amountCharged) {
		this.amountCharged = amountCharged;
	}

	public BigDecimal getShippingCharged() {
		return shippingCharged;
	}

	public void setShippingCharged(BigDecimal shippingCharged) {
		this.shippingCharged = shippingCharged;
	}

	public BigDecimal getTaxCharged() {
		return taxCharged;
	}

	public void setTaxCharged(BigDecimal taxCharged) {
		this.taxCharged = taxCharged;
	}

	public String getDisplayOrderId() {
		return displayOrderId;
	}

	public void setDisplayOrderId(String displayOrderId) {
		this.displayOrderId = displayOrderId;
	}

	public String getTrackingNumber() {
		return trackingNumber;
	}

	public void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;
	}

	public ShippingCompany getShippingCompany() {
		return shippingCompany;
	}

	public void setShippingCompany(ShippingCompany shippingCompany) {
		this.shippingCompany = shippingCompany;
	}

	public PromoCode getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(PromoCode promoCode) {
		this.promoCode = promoCode;
	}

	public BigDecimal getPromoAmountApplied() {
		return promoAmountApplied;
	}

	public void setPromoAmountApplied(BigDecimal promoAmountApplied) {
		this.promoAmountApplied = promoAmountApplied;
	}
	
}
