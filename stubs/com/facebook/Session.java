// Stand-in for the Facebook Android SDK 3.x com.facebook.Session, which no registry serves as a
// jar: the active Facebook login. There is no Facebook here: a login opens the session for the
// profile the device's Facebook account was given with setStandInAccount (a test does this), and
// fails when none was given. State changes reach the callbacks added to the session (the
// UiLifecycleHelpers of resumed screens) on the main thread.
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private static Map<String, Object> standInAccount;
    static final List<StatusCallback> activeCallbacks = new ArrayList<StatusCallback>();

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;

    /**
     * The context is ignored, while the SDK's constructor loads a cached token from it, so a
     * session here always starts CREATED.
     */
    public Session(Context context) {
    }

    /**
     * Stand-in only: the profile ("id", "name", "email", ...) that a Facebook login signs in as;
     * it also forgets the active session and its listeners, as on a fresh device.
     */
    public static void setStandInAccount(Map<String, Object> profile) {
        standInAccount = profile;
        activeSession = null;
        activeCallbacks.clear();
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
        for (StatusCallback callback : activeCallbacks) {
            session.addCallback(callback);
        }
    }

    void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    Map<String, Object> getProfile() {
        return state.isOpened() ? standInAccount : null;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    /** Opens with read permissions: at once for the stand-in account, or fails without one. */
    public void openForRead(List<String> permissions) {
        // Permissions are ignored and no login screen is shown, while the SDK's openForRead takes
        // an OpenRequest and starts a login activity.
        setState(SessionState.OPENING);
        setState(standInAccount != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED);
    }

    public void closeAndClearTokenInformation() {
        setState(SessionState.CLOSED);
    }

    private void setState(final SessionState newState) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, null);
                }
            });
        }
    }
}
