// Stand-in for the Facebook Android SDK 3 enum HttpMethod: the method of a stand-in Graph
// Request (a sign-in service that can't be had here).
package com.facebook;

public enum HttpMethod {
    POST
}
