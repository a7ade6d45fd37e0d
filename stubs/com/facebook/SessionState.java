// Stand-in for the Facebook Android SDK 3 enum SessionState: the life states of the stand-in
// Session (a sign-in service that can't be had here).
package com.facebook;

public enum SessionState {
    /**
     * The SDK's OPENING, CREATED_TOKEN_LOADED and CLOSED_LOGIN_FAILED states are absent.
     */
    CREATED(false, false),
    OPENED(true, false),
    OPENED_TOKEN_UPDATED(true, false),
    CLOSED(false, true);

    private final boolean opened;
    private final boolean closed;

    SessionState(boolean opened, boolean closed) {
        this.opened = opened;
        this.closed = closed;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }
}
