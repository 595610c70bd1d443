// Stand-in for Google Wallet's WalletConstants (not served by any registry): the result extras the
// wallet screens hand back, as the checkout reads them by their literal names.
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final String EXTRA_MASKED_WALLET = "com.google.android.gms.wallet.EXTRA_MASKED_WALLET";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.wallet.EXTRA_ERROR_CODE";
    /** Activity result of a wallet screen that ended in an error. */
    public static final int RESULT_ERROR = 1;
    /** Error code for a user with no usable wallet (not 406 or 408, which the app treats apart). */
    public static final int ERROR_CODE_BUYER_ACCOUNT_ERROR = 409;
}
