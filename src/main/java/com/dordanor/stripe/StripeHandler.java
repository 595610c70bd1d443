/*
 * When the class is first loaded, its static initializer sets the library-wide Stripe.apiKey,
 * using the live key if Constants.PRODUCTION is true and the test key otherwise.
 */
package com.dordanor.stripe;

import com.dordanor.Constants;
import com.stripe.Stripe;

public class StripeHandler {

    static {
        if(Constants.PRODUCTION) { // Live
            Stripe.apiKey = "STRIPE_LIVE_PUBLISHABLE_KEY_PLACEHOLDER";
        } else {
            Stripe.apiKey = "STRIPE_TEST_PUBLISHABLE_KEY_PLACEHOLDER";
        }
    }

}
