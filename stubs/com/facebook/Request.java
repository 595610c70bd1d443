// Stand-in for the Facebook Android SDK 3.x com.facebook.Request, which no registry serves as a
// jar: the Graph "me" request, answered from the profile of the session's stand-in account (null
// when the session is not open), on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphLocation;
import com.facebook.model.GraphUser;

import java.util.Map;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        final Map<String, Object> me = session == null ? null : session.getProfile();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The Response here carries nothing, while the SDK's holds the Graph result and
                // any error, so a null user is the only sign of failure.
                callback.onCompleted(me == null ? null : new MapGraphUser(me), new Response());
            }
        });
    }

    private static class MapGraphUser implements GraphUser {
        private final Map<String, Object> map;

        MapGraphUser(Map<String, Object> map) {
            this.map = map;
        }

        private String get(String key) {
            return map.get(key) == null ? null : map.get(key).toString();
        }

        public String getId() { return get("id"); }
        public String getName() { return get("name"); }
        public String getFirstName() { return get("first_name"); }
        public String getLastName() { return get("last_name"); }
        public String getLink() { return get("link"); }
        public String getUsername() { return get("username"); }
        public Object getProperty(String propertyName) { return map.get(propertyName); }
        public Map<String, Object> asMap() { return map; }

        public GraphLocation getLocation() {
            final String city = get("city");
            return city == null ? null : new GraphLocation() {
                public String getCity() { return city; }
            };
        }
    }
}
