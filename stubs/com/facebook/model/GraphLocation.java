// Stand-in for the Facebook Android SDK 3.x model type com.facebook.model.GraphLocation, which no
// registry serves as a jar: a place's location. Members are those the project calls.
package com.facebook.model;

public interface GraphLocation {

    String getCity();
}
