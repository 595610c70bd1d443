// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging), which no
// registry serves: an in-memory registry that gives this app one registration id per sender id
// and forgets them on unregister. Members are those the project calls.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final Map<String, String> registrations = new HashMap<String, String>();
    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context ctx) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * The same sender ids give the same id until unregister.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        StringBuilder key = new StringBuilder();
        for (String id : senderIds) {
            if (id == null || id.length() == 0) {
                throw new IOException("INVALID_SENDER");
            }
            key.append(id).append(',');
        }
        synchronized (registrations) {
            String regId = registrations.get(key.toString());
            if (regId == null) {
                // Made locally at random, while GCM issues the id from its servers; this one lives
                // only in the static map, so it is lost when the process ends.
                regId = "APA91-" + UUID.randomUUID().toString().replace("-", "");
                registrations.put(key.toString(), regId);
            }
            return regId;
        }
    }

    public void unregister() throws IOException {
        synchronized (registrations) {
            registrations.clear();
        }
    }

    public void close() {
    }
}
