// Stand-in for Google Analytics SDK v3 (com.google.analytics.tracking.android.EasyTracker), which
// no registry serves: one tracker per app that accepts hits and activity start/stop and only logs
// them. Members are those the project calls.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context ctx) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /**
     * Hits are only logged, never sent to Google Analytics as the SDK does.
     */
    public void send(Map<String, String> params) {
        Log.d("EasyTracker", "hit " + params);
    }

    public void activityStart(Activity activity) {
        Log.d("EasyTracker", "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.d("EasyTracker", "stop " + activity.getClass().getSimpleName());
    }
}
