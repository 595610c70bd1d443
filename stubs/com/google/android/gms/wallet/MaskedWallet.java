// Stand-in for Google Wallet's MaskedWallet (not served by any registry): what the wallet shows
// before payment (ids, e-mail, payment descriptions, addresses); Parcelable, as the checkout
// passes it in Intent extras.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels the three strings, then the payment descriptions as an array, then the billing and
 * shipping addresses through Address.writeTo; CREATOR reads them back in that same order, so both
 * sides must change together.
 */
public final class MaskedWallet implements Parcelable {
    private final String googleTransactionId, merchantTransactionId, email;
    private final String[] paymentDescriptions;
    private final Address billingAddress, shippingAddress;

    MaskedWallet(String googleTransactionId, String merchantTransactionId, String email,
                 String[] paymentDescriptions, Address billingAddress, Address shippingAddress) {
        this.googleTransactionId = googleTransactionId;
        this.merchantTransactionId = merchantTransactionId;
        this.email = email;
        this.paymentDescriptions = paymentDescriptions;
        this.billingAddress = billingAddress;
        this.shippingAddress = shippingAddress;
    }

    public String getGoogleTransactionId() { return googleTransactionId; }
    public String getMerchantTransactionId() { return merchantTransactionId; }
    public String getEmail() { return email; }
    public String[] getPaymentDescriptions() { return paymentDescriptions; }
    public Address getBillingAddress() { return billingAddress; }
    public Address getShippingAddress() { return shippingAddress; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(googleTransactionId);
        p.writeString(merchantTransactionId);
        p.writeString(email);
        p.writeStringArray(paymentDescriptions);
        billingAddress.writeTo(p);
        shippingAddress.writeTo(p);
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel p) {
            return new MaskedWallet(p.readString(), p.readString(), p.readString(), p.createStringArray(),
                    Address.readFrom(p), Address.readFrom(p));
        }

        @Override
        public MaskedWallet[] newArray(int size) { return new MaskedWallet[size]; }
    };
}
