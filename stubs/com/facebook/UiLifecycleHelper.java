// Stand-in for the Facebook Android SDK 3 class UiLifecycleHelper: makes sure an active session
// exists and passes the active session's state changes to its callback while resumed
// (a sign-in service that can't be had here).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class UiLifecycleHelper {
    // Every live helper; weak, so a helper of a dropped activity goes away with it.
    private static final Map<UiLifecycleHelper, Boolean> HELPERS =
            Collections.synchronizedMap(new WeakHashMap<UiLifecycleHelper, Boolean>());

    private final Activity activity;
    private final Session.StatusCallback callback;
    private volatile boolean resumed;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
        HELPERS.put(this, Boolean.TRUE);
    }

    /**
     * The saved state is ignored here; the SDK restores a saved session from it before falling
     * back to a new one.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(activity));
        }
    }

    /**
     * Resuming here only starts delivery; the SDK also opens an active session whose cached token
     * is loaded.
     */
    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        HELPERS.remove(this);
    }

    // The callbacks of the application's helpers that are resumed now.
    static List<Session.StatusCallback> deliveringCallbacks(Context application) {
        List<Session.StatusCallback> result = new ArrayList<Session.StatusCallback>();
        synchronized (HELPERS) {
            for (UiLifecycleHelper helper : HELPERS.keySet()) {
                if (helper.resumed && helper.callback != null
                        && helper.activity.getApplicationContext() == application) {
                    result.add(helper.callback);
                }
            }
        }
        return result;
    }
}
