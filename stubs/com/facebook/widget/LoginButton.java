// Stand-in for the Facebook Android SDK 3 class LoginButton: a button that opens the stand-in
// session for read when clicked and passes the active session's state changes to its status
// callback while attached to a window (a sign-in service that can't be had here).
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

public class LoginButton extends Button {
    private final UiLifecycleHelper tracker;
    private Session.StatusCallback sessionStatusCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            // The label stays the same once the session opens, while the SDK button switches to a
            // log-out label.
            setText("Log in with Facebook");
        }
        tracker = new UiLifecycleHelper(findActivity(context), new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (sessionStatusCallback != null) {
                    sessionStatusCallback.call(session, state, exception);
                }
            }
        });
        // The default action; an OnClickListener set by the app replaces it.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSession();
            }
        });
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        sessionStatusCallback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        tracker.onResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        tracker.onPause();
        super.onDetachedFromWindow();
    }

    /**
     * Clicking while the session is open does nothing here; the SDK button logs out instead, after
     * a confirmation.
     */
    private void openSession() {
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            session = new Session(getContext());
            Session.setActiveSession(session);
        }
        if (!session.isOpened()) {
            session.openForRead(new Session.OpenRequest(findActivity(getContext())));
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
