// Stand-in for the Google Analytics for Android v3 class Fields: the hit parameter names the app
// uses (the analytics service is not served anywhere).
package com.google.analytics.tracking.android;

public final class Fields {
    public static final String HIT_TYPE = "&t";
    public static final String SCREEN_NAME = "&cd";

    private Fields() {
    }
}
