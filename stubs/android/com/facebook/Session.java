/*
 * Stand-in for the Facebook SDK's session (the sign-in service can't be had here): a session opens
 * when the LoginButton is pressed, with a fresh access token, and reports each state change to the
 * status callbacks of the resumed UiLifecycleHelpers.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static final List<StatusCallback> callbacks = new ArrayList<>();
    private static Session active;

    private SessionState state = SessionState.CREATED;
    private String access_token;

    public static Session getActiveSession() {
        return active;
    }

    public static void openActiveSession() {
        active = new Session();
        active.access_token = UUID.randomUUID().toString();
        active.setState(SessionState.OPENED);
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
        return access_token;
    }

    public void closeAndClearTokenInformation() {
        access_token = null;
        setState(SessionState.CLOSED);
    }

    private void setState(SessionState new_state) {
        state = new_state;
        for (StatusCallback callback : new ArrayList<>(callbacks)) {
            callback.call(this, state, null);
        }
    }
}
