// Part of the Google Wallet stand-in (no real counterpart): the billing stand-in's state. By
// default the user has no wallet, so every wallet screen ends in an error; only a test's own call
// to giveWallet hands it one, which the client then answers from. It records the full-wallet
// requests and the transaction notices it receives.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class WalletStandIn {
    static String email, paymentDescription;
    static Address billing, shipping;
    static ProxyCard card;
    static final Set<String> issuedIds = new HashSet<String>();
    static int counter;
    public static final List<FullWalletRequest> fullWalletRequests = new ArrayList<FullWalletRequest>();
    public static final List<NotifyTransactionStatusRequest> notified = new ArrayList<NotifyTransactionStatusRequest>();

    public static synchronized void giveWallet(String email, String paymentDescription, Address billing,
                                               Address shipping, ProxyCard card) {
        WalletStandIn.email = email;
        WalletStandIn.paymentDescription = paymentDescription;
        WalletStandIn.billing = billing;
        WalletStandIn.shipping = shipping;
        WalletStandIn.card = card;
    }

    public static synchronized void reset() {
        giveWallet(null, null, null, null, null);
        issuedIds.clear();
        fullWalletRequests.clear();
        notified.clear();
    }

    static synchronized boolean hasWallet() {
        return card != null;
    }

    /** A masked wallet for the given ids; a new Google transaction id when none is given. */
    static synchronized MaskedWallet maskedWallet(String googleTransactionId, String merchantTransactionId) {
        if (googleTransactionId == null) {
            // Google transaction ids come from this counter (gw-1, gw-2 and so on) rather than
            // from Google, and reset does not rewind it.
            googleTransactionId = "gw-" + (++counter);
        }
        issuedIds.add(googleTransactionId);
        return new MaskedWallet(googleTransactionId, merchantTransactionId, email,
                new String[]{paymentDescription}, billing, shipping);
    }
}
