// Part of the Google Wallet stand-in (no real counterpart): a connection result whose resolution
// is the wallet's own screen. Started, it answers at once on the main thread, as that screen would
// when done: the activity's onActivityResult gets RESULT_OK with the masked wallet, or, when there
// is no wallet, RESULT_ERROR with an error code.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.lang.reflect.Method;

class WalletResolution extends ConnectionResult {
    /** RESOLUTION_REQUIRED in Google Play services' numbering. */
    private static final int RESOLUTION_REQUIRED = 6;
    private final MaskedWallet mWallet;

    WalletResolution(MaskedWallet wallet) {
        super(RESOLUTION_REQUIRED);
        mWallet = wallet;
    }

    @Override
    public boolean hasResolution() {
        return true;
    }

    /**
     * No screen is shown: the result goes straight to the activity's onActivityResult by
     * reflection, where the real ConnectionResult starts the resolution's PendingIntent for a
     * result.
     */
    @Override
    public void startResolutionForResult(final Activity activity, final int requestCode) {
        final Intent data = new Intent();
        final int resultCode;
        if (mWallet != null) {
            data.putExtra(WalletConstants.EXTRA_MASKED_WALLET, mWallet);
            resultCode = Activity.RESULT_OK;
        } else {
            data.putExtra(WalletConstants.EXTRA_ERROR_CODE, WalletConstants.ERROR_CODE_BUYER_ACCOUNT_ERROR);
            resultCode = WalletConstants.RESULT_ERROR;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, requestCode, resultCode, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
