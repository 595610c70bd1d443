// Stand-in for Flurry Analytics' com.flurry.android.FlurryAgent, which no registry serves: it only
// logs the sessions the screens open and close. Members are those the project calls.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    /**
     * Only logs, while the real agent starts a session reported to Flurry.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d("FlurryAgent", "start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d("FlurryAgent", "end session " + context.getClass().getSimpleName());
    }
}
