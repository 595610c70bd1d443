// Stand-in for Google Play services (com.google.android.gms.auth.UserRecoverableAuthException),
// which no registry serves: a Google token request that needs the user (consent), with the intent
// that asks for it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
