// Stand-in for the Facebook Android SDK 3.x com.facebook.UiLifecycleHelper, which no registry serves
// as a jar: while its screen is resumed, it adds the screen's callback to the active session and to
// any session that becomes active. Members are those the project calls.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        if (callback != null && !Session.activeCallbacks.contains(callback)) {
            Session.activeCallbacks.add(callback);
            if (Session.getActiveSession() != null) {
                Session.getActiveSession().addCallback(callback);
            }
        }
    }

    public void onPause() {
        Session.activeCallbacks.remove(callback);
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(callback);
        }
    }

    /**
     * Does nothing, because this login never leaves the app; the SDK passes the result to the
     * active session to finish the login.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
