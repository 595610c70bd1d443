// Stand-in for Google Wallet's FullWallet (not served by any registry): the paid-for wallet with
// its one-time card and addresses, as the checkout reads it.
package com.google.android.gms.wallet;

public final class FullWallet {
    private final String googleTransactionId;
    private final ProxyCard proxyCard;
    private final Address billingAddress, shippingAddress;

    FullWallet(String googleTransactionId, ProxyCard proxyCard, Address billingAddress, Address shippingAddress) {
        this.googleTransactionId = googleTransactionId;
        this.proxyCard = proxyCard;
        this.billingAddress = billingAddress;
        this.shippingAddress = shippingAddress;
    }

    public String getGoogleTransactionId() { return googleTransactionId; }
    public ProxyCard getProxyCard() { return proxyCard; }
    public Address getBillingAddress() { return billingAddress; }
    public Address getShippingAddress() { return shippingAddress; }
}
