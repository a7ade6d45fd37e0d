// Stand-in for the Facebook Android SDK 3 class Session: a sign-in session that opens at once
// for one stand-in account, with a generated token (a sign-in service that can't be had here).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    // What to ask for when opening; only the read permissions matter here.
    public static class OpenRequest {
        private final List<String> permissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions.clear();
            if (permissions != null) {
                this.permissions.addAll(permissions);
            }
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions = new ArrayList<String>();

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            if (permissions != null) {
                this.permissions.addAll(permissions);
            }
        }
    }

    private static final AtomicInteger TOKENS = new AtomicInteger(1);
    private static volatile Session activeSession;

    private volatile SessionState state = SessionState.CREATED;
    private volatile String accessToken;
    private final List<String> permissions = new CopyOnWriteArrayList<String>();
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    // State changes reach only the lifecycle helpers of this application.
    private final Context application;

    public Session(Context context) {
        application = context.getApplicationContext();
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    // A new session becomes the active one and opens at once; no login screen is needed,
    // so allowLoginUI changes nothing.
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (callback != null) {
            session.callbacks.add(callback);
        }
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity));
        return session;
    }

    /**
     * Opens at once and skips the OPENING state, since no login activity runs; the SDK opens
     * asynchronously through its login activity. Listeners here still hear OPENED only later, from
     * a post to the main thread.
     */
    public void openForRead(OpenRequest openRequest) {
        synchronized (this) {
            if (state != SessionState.CREATED) {
                throw new UnsupportedOperationException("Session: only a new session can be opened (state " + state + ")");
            }
            permissions.clear();
            if (openRequest != null) {
                permissions.addAll(openRequest.permissions);
            }
            accessToken = newToken();
            state = SessionState.OPENED;
        }
        notifyState(SessionState.OPENED);
    }

    // Grants every requested permission at once and reports OPENED_TOKEN_UPDATED.
    public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        synchronized (this) {
            if (!state.isOpened()) {
                throw new UnsupportedOperationException("Session: new permissions need an open session (state " + state + ")");
            }
            for (String permission : newPermissionsRequest.permissions) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
            accessToken = newToken();
            state = SessionState.OPENED_TOKEN_UPDATED;
        }
        notifyState(SessionState.OPENED_TOKEN_UPDATED);
    }

    // Nothing is ever started for a result here, so no result belongs to the session.
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    private static String newToken() {
        // A made-up counter string, not a token issued by Facebook; each open or permission grant
        // takes the next number.
        return "standin-token-" + TOKENS.getAndIncrement();
    }

    // Tells, on the main thread, this session's callbacks and, while this session is the active
    // one, the callbacks of the lifecycle helpers that currently deliver. Each callback once.
    private void notifyState(final SessionState newState) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Set<StatusCallback> targets = new LinkedHashSet<StatusCallback>(callbacks);
                if (activeSession == Session.this) {
                    targets.addAll(UiLifecycleHelper.deliveringCallbacks(application));
                }
                for (StatusCallback callback : targets) {
                    callback.call(Session.this, newState, null);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "Session{state=" + state + ", token=" + accessToken + ", permissions=" + permissions + "}";
    }
}
