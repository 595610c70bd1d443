/*
 * Flattens a Stripe Token and its Card into a bean for the server. The constructor replaces
 * several missing values with defaults. The billing address and its id are not taken from the
 * token; they stay null until setAddress or setAddressId is called.
 */
package com.dordanor.beans.stripe;

import com.dordanor.beans.Address;
import com.stripe.model.Card;
import com.stripe.model.Token;

import java.util.Date;

/**
 * The parts of a Stripe card token the server stores, plus the billing address and whether the
 * user asked to save the card. Values sent as text are never null.
 */
public class DordaNorStripeToken {

    private String stripeId;
    private Boolean used;
    private Long amount;
    private String currency;
    private Date created;
    private String name;
    private String cvcCheck;
    private Integer expMonth;
    private Integer expYear;
    private String last4;
    private String cardType;
    private String fingerprint;
    private String country;
    private Boolean saveCard;
    private Long addressId;
    private Address address;

    public DordaNorStripeToken(Token token, boolean saveCard) {
        this.stripeId = token.getId();
        // A missing used flag becomes false and a missing amount becomes 0, so neither field is
        // ever null.
        this.used = token.getUsed() != null ? token.getUsed() : Boolean.FALSE;
        this.amount = token.getAmount() != null ? token.getAmount() : Long.valueOf(0);
        this.currency = token.getCurrency();
        // Stripe gives seconds since the epoch.
        this.created = token.getCreated() != null ? new Date(token.getCreated() * 1000L) : new Date();
        Card card = token.getCard();
        // With no card, every card field stays null except cvcCheck, which gets the default set
        // below.
        if (card != null) {
            this.name = card.getName();
            this.cvcCheck = card.getCvcCheck();
            this.expMonth = card.getExpMonth();
            this.expYear = card.getExpYear();
            this.last4 = card.getLast4();
            // The brand is preferred; the type is used only when the brand is null.
            this.cardType = card.getBrand() != null ? card.getBrand() : card.getType();
            this.fingerprint = card.getFingerprint();
            this.country = card.getCountry();
        }
        // This covers both a missing card and a card without a CVC result, so cvcCheck is never
        // null.
        if (this.cvcCheck == null) {
            this.cvcCheck = "unchecked";
        }
        // Boxed from the primitive argument, so never null.
        this.saveCard = saveCard;
    }

    public String getStripeId() {
        return stripeId;
    }

    public Boolean getUsed() {
        return used;
    }

    public Long getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getCreated() {
        return created;
    }

    public String getName() {
        return name;
    }

    public String getCvcCheck() {
        return cvcCheck;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public String getLast4() {
        return last4;
    }

    public String getCardType() {
        return cardType;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getCountry() {
        return country;
    }

    public Boolean getSaveCard() {
        return saveCard;
    }

    public Long getAddressId() {
        return addressId;
    }

    /**
     * Nothing checks that this id matches the object passed to setAddress; both may be set
     * independently.
     */
    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
