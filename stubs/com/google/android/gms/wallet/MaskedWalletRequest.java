// Stand-in for Google Wallet's MaskedWalletRequest (not served by any registry): the members
// core.util.WalletUtil sets and the wallet stand-in reads.
package com.google.android.gms.wallet;

/**
 * newBuilder wraps a fresh request, and each setter writes straight into it; build returns that
 * same instance, so setter calls made later still change it.
 */
public final class MaskedWalletRequest {
    private String merchantName, merchantTransactionId, currencyCode, estimatedTotalPrice;
    private boolean shippingAddressRequired;

    public static Builder newBuilder() { return new MaskedWalletRequest().new Builder(); }

    public String getMerchantName() { return merchantName; }
    public String getMerchantTransactionId() { return merchantTransactionId; }
    public String getCurrencyCode() { return currencyCode; }
    public String getEstimatedTotalPrice() { return estimatedTotalPrice; }
    public boolean isShippingAddressRequired() { return shippingAddressRequired; }

    public final class Builder {
        public Builder setMerchantName(String v) { merchantName = v; return this; }
        public Builder setMerchantTransactionId(String v) { merchantTransactionId = v; return this; }
        public Builder setCurrencyCode(String v) { currencyCode = v; return this; }
        public Builder setEstimatedTotalPrice(String v) { estimatedTotalPrice = v; return this; }
        public Builder setShippingAddressRequired(boolean v) { shippingAddressRequired = v; return this; }
        public MaskedWalletRequest build() { return MaskedWalletRequest.this; }
    }
}
