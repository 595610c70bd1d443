/*
 * Read-only bean for a card stored on the server. Its helpers build display text from the type,
 * the last four digits and the expiry, and they tolerate missing fields.
 */
package com.dordanor.beans;

/**
 * A card saved on the server, shown by its type and last four digits only.
 */
public class CardInfo {

    private Long id;
    private String name;
    private String cardType;
    private String cardLast4;
    private Integer expMonth;
    private Integer expYear;

    public CardInfo() {
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Never null, as callers compare it by content.
     */
    public String getCardType() {
        return cardType != null ? cardType : "";
    }

    public String getCardLast4() {
        return cardLast4;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    /**
     * For example "****-4242".
     */
    public String getLast4WithAsterisks() {
        return "****-" + (cardLast4 != null ? cardLast4 : "");
    }

    /**
     * For example "12/2016"; empty when the month or year is missing.
     */
    public String getExpiration() {
        // Both parts are needed. The month is not zero-padded, so 3 and 2017 give "3/2017".
        if (expMonth == null || expYear == null) {
            return "";
        }
        return expMonth + "/" + expYear;
    }

    /**
     * For example "Visa ****-4242".
     */
    public String getShortCardDetails() {
        // trim removes the leading space when the card type is empty, so the result is just
        // "****-4242".
        return (getCardType() + " " + getLast4WithAsterisks()).trim();
    }
}
