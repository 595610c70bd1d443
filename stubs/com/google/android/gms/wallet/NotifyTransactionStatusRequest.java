// Stand-in for Google Wallet's NotifyTransactionStatusRequest (not served by any registry): tells
// the wallet how the merchant's transaction ended.
package com.google.android.gms.wallet;

public final class NotifyTransactionStatusRequest {
    public static final class Status {
        public static final int SUCCESS = 1;
    }

    private String googleTransactionId;
    private int status;

    public static Builder newBuilder() { return new NotifyTransactionStatusRequest().new Builder(); }

    public String getGoogleTransactionId() { return googleTransactionId; }
    public int getStatus() { return status; }

    public final class Builder {
        public Builder setGoogleTransactionId(String v) { googleTransactionId = v; return this; }
        public Builder setStatus(int v) { status = v; return this; }
        public NotifyTransactionStatusRequest build() { return NotifyTransactionStatusRequest.this; }
    }
}
