// Stand-in for the Facebook Android SDK 3.x com.facebook.Response, which no registry serves as a
// jar: the answer to a Graph request. The project only receives it.
package com.facebook;

/**
 * Empty here, while the SDK's Response carries getError and the graph object.
 */
public class Response {
}
