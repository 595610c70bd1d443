// Stand-in for Google Wallet's FullWalletRequest (not served by any registry): the transaction id
// of a masked wallet and the final cart.
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    private String googleTransactionId;
    private Cart cart;

    public static Builder newBuilder() { return new FullWalletRequest().new Builder(); }

    public String getGoogleTransactionId() { return googleTransactionId; }
    public Cart getCart() { return cart; }

    public final class Builder {
        public Builder setGoogleTransactionId(String v) { googleTransactionId = v; return this; }
        public Builder setCart(Cart v) { cart = v; return this; }
        public FullWalletRequest build() { return FullWalletRequest.this; }
    }
}
