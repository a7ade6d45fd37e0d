// Stand-in for the Facebook Android SDK 3 interface GraphPlace: a user's location as a plain
// GraphObject with a "name" (a sign-in service that can't be had here).
package com.facebook.model;

/**
 * Unlike the SDK, there is no getName here; read getProperty("name").
 */
public interface GraphPlace extends GraphObject {
}
