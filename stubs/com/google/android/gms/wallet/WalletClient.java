// Stand-in for Google Play services' WalletClient (not served by any registry): the members the
// checkout calls. Answers arrive on the main thread. It never pre-authorizes; masked wallets come
// through the wallet screen (a resolution), which ends in an error unless a test gave the
// stand-in a wallet (WalletStandIn.giveWallet); full wallets are given only for transaction ids
// it issued, echoing the request's id and keeping the request and its cart.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class WalletClient implements GooglePlayServicesClient {
    private static final int SUCCESS = 0;
    private static final int INTERNAL_ERROR = 8;

    public interface OnPreAuthorizationDeterminedListener {
        void onPreAuthorizationDetermined(ConnectionResult result, boolean isPreAuthorized);
    }

    public interface OnMaskedWalletLoadedListener {
        void onMaskedWalletLoaded(ConnectionResult result, MaskedWallet wallet);
    }

    public interface OnFullWalletLoadedListener {
        void onFullWalletLoaded(ConnectionResult result, FullWallet wallet);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ConnectionCallbacks mCallbacks;
    private boolean mConnected;

    public WalletClient(Activity activity, int environment, String accountName, ConnectionCallbacks callbacks,
                        OnConnectionFailedListener failedListener) {
        // Only callbacks is kept. The activity, environment and account name are ignored, and
        // failedListener is never called, because connecting here cannot fail, unlike the real
        // client.
        mCallbacks = callbacks;
    }

    @Override
    public void connect() {
        mConnected = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    mCallbacks.onConnected(null);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        mConnected = false;
    }

    public void checkForPreAuthorization(final OnPreAuthorizationDeterminedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // This always reports that the user is not pre-authorized, where the real client
                // asks Google Play services about the user.
                listener.onPreAuthorizationDetermined(new ConnectionResult(SUCCESS), false);
            }
        });
    }

    public void loadMaskedWallet(MaskedWalletRequest request, OnMaskedWalletLoadedListener listener) {
        answerWithWalletScreen(null, request == null ? null : request.getMerchantTransactionId(), listener);
    }

    public void changeMaskedWallet(String googleTransactionId, String merchantTransactionId,
                                   OnMaskedWalletLoadedListener listener) {
        answerWithWalletScreen(googleTransactionId, merchantTransactionId, listener);
    }

    private void answerWithWalletScreen(String googleTransactionId, String merchantTransactionId,
                                        final OnMaskedWalletLoadedListener listener) {
        final MaskedWallet wallet = WalletStandIn.hasWallet()
                ? WalletStandIn.maskedWallet(googleTransactionId, merchantTransactionId) : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onMaskedWalletLoaded(new WalletResolution(wallet), null);
            }
        });
    }

    public void loadFullWallet(final FullWalletRequest request, final OnFullWalletLoadedListener listener) {
        final FullWallet wallet;
        synchronized (WalletStandIn.class) {
            if (WalletStandIn.hasWallet() && WalletStandIn.issuedIds.contains(request.getGoogleTransactionId())) {
                WalletStandIn.fullWalletRequests.add(request);
                wallet = new FullWallet(request.getGoogleTransactionId(), WalletStandIn.card,
                        WalletStandIn.billing, WalletStandIn.shipping);
            } else {
                wallet = null;
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFullWalletLoaded(new ConnectionResult(wallet != null ? SUCCESS : INTERNAL_ERROR), wallet);
            }
        });
    }

    /**
     * This only records the request for tests; unlike the real client, nothing is reported to
     * Google.
     */
    public void notifyTransactionStatus(NotifyTransactionStatusRequest request) {
        synchronized (WalletStandIn.class) {
            WalletStandIn.notified.add(request);
        }
    }
}
