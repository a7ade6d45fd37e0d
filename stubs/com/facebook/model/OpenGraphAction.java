// Stand-in for the Facebook Android SDK 3 interface OpenGraphAction: an Open Graph action as a
// plain GraphObject (a sign-in service that can't be had here).
package com.facebook.model;

public interface OpenGraphAction extends GraphObject {
}
