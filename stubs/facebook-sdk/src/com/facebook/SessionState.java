// Stand-in for the Facebook SDK 3.x SessionState, for runs and tests.
package com.facebook;

/**
 * States a Session goes through. Only the opened and closed ones are final.
 */
public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
