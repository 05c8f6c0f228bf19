// Stand-in for the Facebook SDK 3.x Session, for runs and tests.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Facebook session that signs in as if the user approved at once: an open or permission request
 * grants what it asks for on the next turn of the UI thread. Every state change reaches the
 * callbacks on the UI thread, and only while the session is still in that state.
 */
public class Session {

    private static final String KEY_APP_ID = "com.facebook.Session.appId";
    private static final String KEY_STATE = "com.facebook.Session.state";
    private static final String KEY_PERMISSIONS = "com.facebook.Session.permissions";

    private static Session sActiveSession;

    private final String applicationId;
    private volatile SessionState state = SessionState.CREATED;
    private final List<String> permissions = new CopyOnWriteArrayList<String>();
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class OpenRequest {
        private List<String> permissions = Collections.emptyList();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = (permissions != null) ? permissions : Collections.<String>emptyList();
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = (permissions != null) ? permissions : Collections.<String>emptyList();
        }
    }

    private Session(String applicationId) {
        this.applicationId = applicationId;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * Rebuilds the session saved by saveSession (opened again if it was open) and makes it the
     * active one; null when the bundle holds none. The second parameter is not used.
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy,
            StatusCallback callback, Bundle bundle) {
        if (bundle == null || !bundle.containsKey(KEY_STATE)) {
            return null;
        }
        Session session = new Session(bundle.getString(KEY_APP_ID));
        if (SessionState.valueOf(bundle.getString(KEY_STATE)).isOpened()) {
            List<String> saved = bundle.getStringArrayList(KEY_PERMISSIONS);
            if (saved != null) {
                session.permissions.addAll(saved);
            }
            session.state = SessionState.OPENED;
        }
        session.addCallback(callback);
        setActiveSession(session);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && bundle != null) {
            bundle.putString(KEY_APP_ID, session.applicationId);
            bundle.putString(KEY_STATE, session.state.name());
            bundle.putStringArrayList(KEY_PERMISSIONS, new ArrayList<String>(session.permissions));
        }
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final SessionState getState() {
        return state;
    }

    /**
     * Granted permissions; empty unless opened.
     */
    public final List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    /**
     * A callback already added is not added again.
     */
    public final void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public final void openForRead(OpenRequest openRequest) {
        open(openRequest);
    }

    public final void openForPublish(OpenRequest openRequest) {
        open(openRequest);
    }

    /**
     * Opens with exactly the requested permissions. A session already opening or open only takes
     * the callback.
     */
    private void open(OpenRequest openRequest) {
        addCallback(openRequest.callback);
        if (state == SessionState.OPENING || state.isOpened()) {
            return;
        }
        final List<String> asked = new ArrayList<String>(openRequest.permissions);
        permissions.clear();
        state = SessionState.OPENING;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == SessionState.OPENING) {
                    permissions.addAll(asked);
                    changeState(SessionState.OPENED);
                }
            }
        });
    }

    /**
     * Adds the requested permissions; the session then reports OPENED_TOKEN_UPDATED.
     */
    public final void requestNewPublishPermissions(final NewPermissionsRequest newPermissionsRequest) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: new permissions need an opened session.");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isOpened()) {
                    for (String permission : newPermissionsRequest.permissions) {
                        if (!permissions.contains(permission)) {
                            permissions.add(permission);
                        }
                    }
                    changeState(SessionState.OPENED_TOKEN_UPDATED);
                }
            }
        });
    }

    /**
     * Nothing is started from another activity here, so no result belongs to this session.
     */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void closeAndClearTokenInformation() {
        close();
    }

    /**
     * Drops the permissions and closes; closing a closed session does nothing.
     */
    public void close() {
        if (state.isClosed()) {
            return;
        }
        permissions.clear();
        state = SessionState.CLOSED;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == SessionState.CLOSED) {
                    notifyCallbacks(SessionState.CLOSED);
                }
            }
        });
    }

    private void changeState(SessionState newState) {
        state = newState;
        notifyCallbacks(newState);
    }

    private void notifyCallbacks(SessionState delivered) {
        for (StatusCallback callback : callbacks) {
            callback.call(this, delivered, null);
        }
    }

    private static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
