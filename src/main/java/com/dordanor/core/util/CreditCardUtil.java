/*
 * Maps a card number's leading digits to a numeric type code, returning 0 when the input is empty,
 * non-numeric or unrecognized.
 */
package com.dordanor.core.util;

public class CreditCardUtil {

    public static long getCardType(String number) {
        long cardType = 0;
        if (number.length() == 0) {
            return cardType;
        }

        // Shorter numbers reuse the longest available prefix, so "6" makes cardDigit2 through
        // cardDigit4 all "6". A one-digit "5" compares below "51" and is not MasterCard.
        String cardDigit1 = number.substring(0, 1);
        String cardDigit2 = number.length() > 1 ? number.substring(0, 2) : cardDigit1;
        String cardDigit3 = number.length() > 2 ? number.substring(0, 3) : cardDigit2;
        String cardDigit4 = number.length() > 3 ? number.substring(0, 4) : cardDigit3;

        // Codes are 2 Visa, 4 MasterCard, 1 American Express and 8 Discover. Prefixes compare as
        // strings. Because && binds tighter than ||, the Discover test has three alternatives:
        // 6011, 644 to 649, or 65.
        if (CreditCardUtil.isNumber(number)) {
            if (cardDigit1.equals("4")) {
                // visa card type
                cardType = 2L;
            } else if ((cardDigit2.compareTo("51") >= 0) && (cardDigit2.compareTo("55") <= 0)) {
                // MasterCard
                cardType = 4L;
            } else if (cardDigit2.equals("34") || cardDigit2.equals("37")) {
                // American Express
                cardType = 1L;
            } else if (cardDigit4.equals("6011") || (cardDigit3.compareTo("644") >= 0) && (cardDigit3.compareTo("649") <= 0) || cardDigit2.equals("65")) {
                // Discover card
                cardType = 8L;
            }            
        }

        return cardType;
    }

    /**
     * Parses with Double, so "1e5", "-4" and "4.0" also pass, and each failure prints a stack
     * trace.
     */
    public static boolean isNumber(String cardNumber) {
        boolean bIsNumeric = true;
        try {
            Double.valueOf(cardNumber).doubleValue();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            bIsNumeric = false;
        }
        return bIsNumeric;
    }

}
