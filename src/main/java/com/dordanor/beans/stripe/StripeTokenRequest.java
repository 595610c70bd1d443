/*
 * Value object for a Stripe token request, carrying the card number, expiry, CVC, holder name and
 * billing address. The constructor fills everything except last4 and cardType, which
 * setLast4AndType derives by parsing a payment description.
 */
package com.dordanor.beans.stripe;

import com.dordanor.beans.Country;

/**
 * The card details sent to Stripe to get a token. last4 and the card type stay null unless a
 * wallet payment description was given with setLast4AndType.
 */
public class StripeTokenRequest {

    private String number;
    /**
     * Primitives, so the month and year are never null; the constructor sets them and nothing
     * changes them later.
     */
    private int expMonth;
    private int expYear;
    private String cvc;
    private String cardHolderName;
    private String addressLine1;
    private String addressLine2;
    private String addressCity;
    private String addressZip;
    private String addressState;
    private Country addressCountry;
    private String last4;
    private String cardType;

    public StripeTokenRequest(String number, int expMonth, int expYear, String cvc, String cardHolderName,
                              String addressLine1, String addressLine2, String addressCity, String addressZip,
                              String addressState, Country addressCountry) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
        this.cardHolderName = cardHolderName;
        this.addressLine1 = addressLine1;
        this.addressLine2 = addressLine2;
        this.addressCity = addressCity;
        this.addressZip = addressZip;
        this.addressState = addressState;
        this.addressCountry = addressCountry;
    }

    /**
     * Takes a payment description such as "Visa 1234": the card type is the text before the
     * digits and last4 the last four digits. A description without four digits sets nothing.
     */
    public void setLast4AndType(String paymentDescription) {
        if (paymentDescription == null) {
            return;
        }
        // Keeps only digits, so "Visa •••• 4242" yields "4242" and "Visa 1234 5678" yields
        // "12345678".
        String digits = paymentDescription.replaceAll("[^0-9]", "");
        // Returns before touching either field, so a short description keeps any last4 and
        // cardType set earlier.
        if (digits.length() < 4) {
            return;
        }
        // Takes the last four of those digits: "12345678" gives "5678".
        this.last4 = digits.substring(digits.length() - 4);
        // Digits, asterisks, hyphens and bullets become spaces, so "Visa ****-4242" becomes "Visa"
        // followed by spaces, which trims to "Visa".
        String type = paymentDescription.replaceAll("[0-9*\\-•]", " ").trim();
        // Only the first word is kept, so "American Express 1005" gives "American". A description
        // made only of digits and those marks leaves cardType null.
        this.cardType = type.length() > 0 ? type.split("\\s+")[0] : null;
    }

    public String getNumber() {
        return number;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public int getExpYear() {
        return expYear;
    }

    public String getCvc() {
        return cvc;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressCity() {
        return addressCity;
    }

    public String getAddressZip() {
        return addressZip;
    }

    public String getAddressState() {
        return addressState;
    }

    public Country getAddressCountry() {
        return addressCountry;
    }

    public String getLast4() {
        return last4;
    }

    public String getCardType() {
        return cardType;
    }
}
