/*
 * Compile-time switches the rest of the app reads. The single PRODUCTION flag is the root: the
 * exception-logging switch and the wallet environment are both computed from it, so only one value
 * needs changing. The file also holds the wake intervals and the in-app status codes.
 */
package com.dordanor;

import android.app.AlarmManager;

/**
 * App-wide switches and codes. PRODUCTION selects the live API host, Stripe key and wallet
 * environment; outside production caught exceptions are logged.
 */
public class Constants {

    /**
     * Flipping this one value also flips THROW_CAUGHT_EXCEPTIONS and Google.WALLET_ENVIRONMENT,
     * since both are derived from it.
     */
    public static final boolean PRODUCTION = false;

    /**
     * When true, exceptions that are caught and otherwise dropped are written to the log.
     */
    public static final boolean THROW_CAUGHT_EXCEPTIONS = !PRODUCTION;

    /**
     * Milliseconds between background service wake-ups (AlarmManager.setInexactRepeating).
     */
    public static final long PRODUCTION_SERVICE_WAKE_INTERVAL = AlarmManager.INTERVAL_HOUR;
    /**
     * The shorter wake interval: fifteen minutes instead of an hour.
     */
    public static final long TEST_SERVICE_WAKE_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /**
     * In-app status codes of a DordaNorResponse that did not come from the server. 1 is taken by
     * login errors.
     */
    public static class Codes {
        public static final Integer STRIPE_ERROR = 2;
        public static final Integer SAVE_STRIPE_TOKEN_TO_SERVER_ERROR = 3;
    }

    public static class Google {
        public static final boolean WALLET_ENABLED = true;
        /**
         * WalletConstants.ENVIRONMENT_PRODUCTION (1) or ENVIRONMENT_SANDBOX (0).
         */
        public static final int WALLET_ENVIRONMENT = PRODUCTION ? 1 : 0;
    }
}
