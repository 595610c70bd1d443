// Stand-in for the Facebook Android SDK 3.x com.facebook.AppEventsLogger, which no registry serves
// as a jar: it only logs the app activations the screens report. Members are those the project
// calls.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    /**
     * Only writes a debug log line, while the SDK reports the activation to Facebook.
     */
    public static void activateApp(Context context, String applicationId) {
        Log.d("AppEventsLogger", "activate " + context.getClass().getSimpleName());
    }
}
