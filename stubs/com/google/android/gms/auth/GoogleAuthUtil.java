// Stand-in for Google Play services (com.google.android.gms.auth.GoogleAuthUtil), which no registry
// serves: an OAuth2 access token for a Google account of the device (AccountManager, type
// "com.google"). There is no Google here: the token is "standin-google." followed by the account
// name in URL-safe Base64. The stand-in server does not decode it: it keeps the token as the user's
// key and makes up an e-mail from its hash. An account the device lacks fails.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;

public class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // The scope is ignored and consent is never asked, so UserRecoverableAuthException is
        // never thrown, while Play services throws it when the user must consent.
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return "standin-google." + Base64.encodeToString(accountName.getBytes("UTF-8"),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
