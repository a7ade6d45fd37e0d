// Stand-in for the Facebook Android SDK 3 interface GraphUser: a Graph user read through the
// GraphObject property proxy (a sign-in service that can't be had here).
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();

    GraphPlace getLocation();
}
