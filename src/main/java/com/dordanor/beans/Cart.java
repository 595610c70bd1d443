/*
 * Holds a shopping cart: its line items, reservation timing, a stock error, and the user's
 * purchase credits, inventory and suggested products, which are set from outside. Totals are
 * computed from the items list on each call, and getCreditToApply uses getPrice to cap the credit.
 * Lists other than items stay null until set. The first two constructors start items as an empty
 * list.
 */
package com.dordanor.beans;

import com.dordanor.core.util.serializers.StockError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class Cart {
	private ArrayList<CartItem> items;
	private Integer reservedTime;
	private Date expirationStart;
	private StockError stockError;
	private ArrayList<PurchaseCredit> userCredit;
	private ArrayList<SaleOptionInventory> inventory;
	private ArrayList<SuggestedProduct> suggested;

	public Cart() {
		items = new ArrayList<CartItem>();
	}

	public Cart(Integer reservedTime, Date expirationStart) {
		this.reservedTime = reservedTime;
		this.expirationStart = expirationStart;
		items = new ArrayList<CartItem>();
	}

	public Cart(Integer reservedTime, Date expirationStart, ArrayList<CartItem> items) {
		this.reservedTime = reservedTime;
		this.expirationStart = expirationStart;
		// Keeps the caller's list reference, so later changes made through either reference show
		// in this cart.
		this.items = items;
	}

	/**
	 * Sums each item's quantity; an empty cart gives 0.
	 */
	public Integer getTotalQuantity() {
		Integer count = 0;
		for (CartItem ci : items) {
			count += ci.getQuantity().intValue();
		}
		return count;
	}

	public Integer getReservedTime() {
		return reservedTime;
	}

	public void setReservedTime(Integer reservedTime) {
		this.reservedTime = reservedTime;
	}

	public Date getExpirationStart() {
		return expirationStart;
	}

	public void setExpirationStart(Date expirationStart) {
		this.expirationStart = expirationStart;
	}

	public ArrayList<CartItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<CartItem> items) {
		this.items = items;
	}

	public void addCartItem(CartItem ci) {
		this.items.add(ci);
	}

	public StockError getStockError() {
		return stockError;
	}

	public void setStockError(StockError stockError) {
		this.stockError = stockError;
	}

	public ArrayList<PurchaseCredit> getUserCredit() {
		return userCredit;
	}

	public void setUserCredit(ArrayList<PurchaseCredit> userCredit) {
		this.userCredit = userCredit;
	}

	public ArrayList<SaleOptionInventory> getInventory() {
		return inventory;
	}

	public void setInventory(ArrayList<SaleOptionInventory> inventory) {
		this.inventory = inventory;
	}

	public ArrayList<SuggestedProduct> getSuggested() {
		return suggested;
	}

	public void setSuggested(ArrayList<SuggestedProduct> suggested) {
		this.suggested = suggested;
	}

	/**
	 * Adds the remaining value of every unused credit that has one, then caps the sum at the cart
	 * price. For example, items at 10.0 x 2 give 20.0, and credits of 15 and 10 give 25, which is
	 * capped to 20. Returns 0.0 when userCredit is null or empty.
	 */
	public Double getCreditToApply() {
		Double creditToApply = 0.0;
		if ((userCredit != null) && (userCredit.size()> 0)){
			Double price = getPrice();
			for(PurchaseCredit pc :userCredit){
				if (!pc.getUsed() && (pc.getRemainingValue() != null)){
				  creditToApply += pc.getRemainingValue().doubleValue();
				}
			}
			if (creditToApply > price){
				creditToApply = price;
			}
		}
		return creditToApply;
	}

	public Double getPrice() {
		Double total = 0.0;
		for (CartItem ci : items) {
			// Items missing a price or a quantity add nothing to the total.
			if ((ci.getPrice() != null) && (ci.getQuantity() != null)){
			  total += ci.getPrice().doubleValue() * ci.getQuantity().intValue();
			}
		}
		return total;
	}

	/**
	 * One entry per item, in list order, holding its product option id as text.
	 */
	public String[] getSaleOptionIds() {
		String[] str = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			str[i] = items.get(i).getProductOptionId().toString();
		}
		return str;
	}
	
	public void updateCartItemWithDetails(Long productOptionId, String name, String photoUrl, BigDecimal price){
		if (items != null){
			for (CartItem ci : items){
				// Every item with a matching id is updated, so duplicate entries for one option
				// all get the same details.
				if (ci.getProductOptionId().equals(productOptionId)){
					ci.setName(name);
					ci.setPhotoUrl(photoUrl);
					ci.setPrice(price);
				}
				
			}
		}
	}
}
