// Stand-in for the Facebook Android SDK 3.x model type com.facebook.model.GraphUser, which no
// registry serves as a jar: the signed-in Facebook user's profile. Members are those the project
// calls; getLocation() gives the user's location with its city.
package com.facebook.model;

import java.util.Map;

public interface GraphUser {

    String getId();

    String getName();

    String getFirstName();

    String getLastName();

    String getLink();

    String getUsername();

    GraphLocation getLocation();

    Object getProperty(String propertyName);

    Map<String, Object> asMap();
}
