/*
 * Builds the two Google Wallet requests of a checkout with the Play services builders. The first
 * asks for the user's masked payment and shipping details against an estimated total, and the
 * second reports that a transaction succeeded. The methods share no state, and each call returns a
 * new request.
 */
package com.dordanor.core.util;

import android.content.Context;

import com.dordanor.R;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.NotifyTransactionStatusRequest;

/**
 * Builds the Google Wallet requests the checkout screens send.
 */
public class WalletUtil {

    /**
     * A masked wallet request in USD for the cart's estimated total (a "0.00" string). The
     * shipping address is required, since orders ship to it.
     */
    public static MaskedWalletRequest createMaskedWalletRequest(String totalPrice, Context ctx) {
        return MaskedWalletRequest.newBuilder()
                .setMerchantName(ctx.getString(R.string.app_name))
                .setMerchantTransactionId(String.valueOf(System.currentTimeMillis()))
                .setCurrencyCode("USD")
                .setEstimatedTotalPrice(totalPrice)
                .setShippingAddressRequired(true)
                .build();
    }

    /**
     * Tells the wallet that the order paid with this transaction went through.
     */
    public static NotifyTransactionStatusRequest createNotifyTransactionStatusRequest(String googleTransactionId) {
        return NotifyTransactionStatusRequest.newBuilder()
                .setGoogleTransactionId(googleTransactionId)
                .setStatus(NotifyTransactionStatusRequest.Status.SUCCESS)
                .build();
    }
}
