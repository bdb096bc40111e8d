// Stand-in for the OpenTok SDK's Session (the SDK is native, not served here, and its sessions
// live on the vendor's servers). A session of this client alone: connecting with a token makes
// its connection, publishing makes its streams, disconnecting ends both; each step is reported to
// the listeners on the main thread.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        /**
         * This stub never calls onStreamReceived; the OpenTok SDK calls it when another client's
         * stream appears in the session.
         */
        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(context, apiKey, sessionId);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String apiKey;
    private final String sessionId;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private Connection connection;

    private Session(Context context, String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    /** Told of other clients' connections; none join a session of this client alone. */
    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public synchronized Connection getConnection() {
        return connection;
    }

    /**
     * The token, api key and session id are only checked for being non-empty here; the OpenTok
     * service checks that the token was issued for this session and key, which this stub never
     * does.
     */
    public void connect(final String token) {
        main.post(() -> {
            boolean valid = token != null && !token.isEmpty() && apiKey != null && !apiKey.isEmpty()
                    && sessionId != null && !sessionId.isEmpty();
            synchronized (this) {
                if (connection != null) return;
                if (valid) connection = new Connection();
            }
            if (sessionListener == null) return;
            if (valid) sessionListener.onConnected(this);
            else sessionListener.onError(this, new OpentokError(OpentokError.Domain.SessionErrorDomain,
                    "Missing api key, session id or token"));
        });
    }

    public void publish(PublisherKit publisher) {
        synchronized (this) {
            if (connection == null) {
                publisher.failed("Session is not connected");
                return;
            }
            if (publishers.contains(publisher)) return;
            publishers.add(publisher);
            publisher.published(this, new Stream());
        }
    }

    public void unpublish(PublisherKit publisher) {
        if (publisher == null) return;
        synchronized (this) {
            if (!publishers.remove(publisher)) return;
        }
        publisher.unpublished();
    }

    public void disconnect() {
        List<PublisherKit> ending;
        synchronized (this) {
            if (connection == null) return;
            connection = null;
            ending = new ArrayList<>(publishers);
            publishers.clear();
        }
        for (PublisherKit p : ending) p.unpublished();
        main.post(() -> {
            if (sessionListener != null) sessionListener.onDisconnected(this);
        });
    }
}
