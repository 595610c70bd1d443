// Stand-in for Google Wallet's ProxyCard (not served by any registry): the one-time card of a full
// wallet, with the getters the checkout reads and a constructor for a test's wallet.
package com.google.android.gms.wallet;

public final class ProxyCard {
    private final String pan, cvn;
    private final int expirationMonth, expirationYear;

    public ProxyCard(String pan, String cvn, int expirationMonth, int expirationYear) {
        this.pan = pan;
        this.cvn = cvn;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
    }

    public String getPan() { return pan; }
    public String getCvn() { return cvn; }
    public int getExpirationMonth() { return expirationMonth; }
    public int getExpirationYear() { return expirationYear; }
}
