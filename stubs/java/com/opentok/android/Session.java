// Stand-in for the OpenTok Android SDK's Session (the served SDK wraps an engine no registry serves).
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A session connects asynchronously on the main looper with the token it is given and then
 * reports through its listeners. Other clients' streams exist only when announced: the backend
 * stand-in (or a test) calls {@link #announceStream(String, String)} when the provider publishes
 * and {@link #dropStream(String, String)} when the provider leaves. A session hears
 * onStreamReceived for every announced stream of its session id, whether announced before or
 * after it connected, and onStreamDropped when such a stream goes. Announced streams are kept
 * for the life of the process until dropped.
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ArchiveListener {
        void onArchiveStarted(Session session, String id, String name);

        void onArchiveStopped(Session session, String id);
    }

    public interface StreamPropertiesListener {
        void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio);

        void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo);

        void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height);

        void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    private enum State { NEW, CONNECTING, CONNECTED, DISCONNECTED }

    /** Other clients' streams by session id, then stream id. Guarded by itself. */
    private static final Map<String, Map<String, Stream>> remoteStreams = new HashMap<>();
    /** Connected sessions. Guarded by remoteStreams. */
    private static final List<Session> connectedSessions = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String apiKey;
    private final String sessionId;
    private State state = State.NEW;
    private boolean paused;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();
    private SessionListener sessionListener;
    private ArchiveListener archiveListener;
    private StreamPropertiesListener streamPropertiesListener;
    private ConnectionListener connectionListener;
    private SignalListener signalListener;

    public Session(Context context, String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setArchiveListener(ArchiveListener listener) {
        archiveListener = listener;
    }

    public void setStreamPropertiesListener(StreamPropertiesListener listener) {
        streamPropertiesListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void setSignalListener(SignalListener listener) {
        signalListener = listener;
    }

    /**
     * Connects on the main looper: without an api key or session id the listener hears
     * InvalidSessionId, without a token AuthorizationFailure; otherwise onConnected, followed by
     * onStreamReceived for each stream already announced for this session id.
     */
    public void connect(final String token) {
        if (state != State.NEW) {
            return;
        }
        state = State.CONNECTING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != State.CONNECTING) {
                    return;
                }
                if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(sessionId)) {
                    state = State.DISCONNECTED;
                    reportError(new OpentokError(OpentokError.ErrorCode.InvalidSessionId, "No api key or session id"));
                    return;
                }
                if (TextUtils.isEmpty(token)) {
                    state = State.DISCONNECTED;
                    reportError(new OpentokError(OpentokError.ErrorCode.AuthorizationFailure, "No token"));
                    return;
                }
                List<Stream> present = new ArrayList<>();
                synchronized (remoteStreams) {
                    connectedSessions.add(Session.this);
                    Map<String, Stream> streams = remoteStreams.get(sessionId);
                    if (streams != null) {
                        present.addAll(streams.values());
                    }
                }
                state = State.CONNECTED;
                if (sessionListener != null) {
                    sessionListener.onConnected(Session.this);
                }
                for (Stream stream : present) {
                    deliverStreamReceived(stream);
                }
            }
        });
    }

    /** Ends the connection; the listener set at that time hears onDisconnected. */
    public void disconnect() {
        State before = state;
        state = State.DISCONNECTED;
        if (before != State.CONNECTED) {
            return;
        }
        synchronized (remoteStreams) {
            connectedSessions.remove(this);
        }
        for (PublisherKit publisher : new ArrayList<>(publishers)) {
            unpublish(publisher);
        }
        for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
            unsubscribe(subscriber);
        }
        final SessionListener listener = sessionListener;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnected(Session.this);
                }
            });
        }
    }

    /** Publishes on the main looper: the publisher gets its stream, or onError when not connected. */
    public void publish(final PublisherKit publisher) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != State.CONNECTED) {
                    publisher.onError(new OpentokError(OpentokError.ErrorCode.NotConnected, "Session is not connected"));
                    return;
                }
                if (publisher.session != null) {
                    return;
                }
                publisher.session = Session.this;
                publisher.stream = new Stream(UUID.randomUUID().toString(), null);
                publisher.view.setPaused(paused);
                publishers.add(publisher);
            }
        });
    }

    /** Subscribes on the main looper, or reports an error to the subscriber's listener. */
    public void subscribe(final SubscriberKit subscriber) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != State.CONNECTED) {
                    subscriber.onError(new OpentokError(OpentokError.ErrorCode.NotConnected, "Session is not connected"));
                    return;
                }
                if (!isAnnounced(subscriber.getStream())) {
                    subscriber.onError(new OpentokError(OpentokError.ErrorCode.StreamNotFound, "Stream is not in the session"));
                    return;
                }
                if (subscriber.session != null) {
                    return;
                }
                subscribers.add(subscriber);
                subscriber.view.setPaused(paused);
                subscriber.onSubscribed(Session.this);
            }
        });
    }

    /** Pauses the video of this session's publishers and subscribers until onResume. */
    public void onPause() {
        setPaused(true);
    }

    public void onResume() {
        setPaused(false);
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
        for (PublisherKit publisher : publishers) {
            publisher.view.setPaused(paused);
        }
        for (SubscriberKit subscriber : subscribers) {
            subscriber.view.setPaused(paused);
        }
    }

    /**
     * Announces another client's stream in the session with this id: it is kept, and every
     * connected session with this id hears onConnectionCreated and onStreamReceived on the main
     * looper. Announcing a stream id twice does nothing. Callable from any thread.
     */
    public static void announceStream(String sessionId, String streamId) {
        Stream stream = new Stream(streamId, new Connection(UUID.randomUUID().toString()));
        List<Session> targets;
        synchronized (remoteStreams) {
            Map<String, Stream> streams = remoteStreams.get(sessionId);
            if (streams == null) {
                streams = new LinkedHashMap<>();
                remoteStreams.put(sessionId, streams);
            }
            if (streams.containsKey(streamId)) {
                return;
            }
            streams.put(streamId, stream);
            targets = connectedWithId(sessionId);
        }
        for (final Session session : targets) {
            session.handler.post(new Runnable() {
                @Override
                public void run() {
                    session.deliverStreamReceived(stream);
                }
            });
        }
    }

    /**
     * Removes an announced stream: subscribers to it stop, and every connected session with this
     * id hears onStreamDropped and onConnectionDestroyed on the main looper. Callable from any
     * thread.
     */
    public static void dropStream(String sessionId, String streamId) {
        final Stream stream;
        List<Session> targets;
        synchronized (remoteStreams) {
            Map<String, Stream> streams = remoteStreams.get(sessionId);
            stream = streams != null ? streams.remove(streamId) : null;
            if (stream == null) {
                return;
            }
            if (streams.isEmpty()) {
                remoteStreams.remove(sessionId);
            }
            targets = connectedWithId(sessionId);
        }
        for (final Session session : targets) {
            session.handler.post(new Runnable() {
                @Override
                public void run() {
                    session.deliverStreamDropped(stream);
                }
            });
        }
    }

    private static List<Session> connectedWithId(String sessionId) {
        List<Session> sessions = new ArrayList<>();
        for (Session session : connectedSessions) {
            if (session.sessionId.equals(sessionId)) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    private boolean isAnnounced(Stream stream) {
        synchronized (remoteStreams) {
            Map<String, Stream> streams = remoteStreams.get(sessionId);
            return streams != null && streams.get(stream.getStreamId()) == stream;
        }
    }

    private void deliverStreamReceived(Stream stream) {
        if (state != State.CONNECTED) {
            return;
        }
        if (connectionListener != null) {
            connectionListener.onConnectionCreated(this, stream.connection);
        }
        if (sessionListener != null) {
            sessionListener.onStreamReceived(this, stream);
        }
    }

    private void deliverStreamDropped(Stream stream) {
        if (state != State.CONNECTED) {
            return;
        }
        for (SubscriberKit subscriber : new ArrayList<>(subscribers)) {
            if (subscriber.getStream() == stream) {
                unsubscribe(subscriber);
            }
        }
        if (sessionListener != null) {
            sessionListener.onStreamDropped(this, stream);
        }
        if (connectionListener != null) {
            connectionListener.onConnectionDestroyed(this, stream.connection);
        }
    }

    void unpublish(PublisherKit publisher) {
        publishers.remove(publisher);
        publisher.session = null;
        publisher.stream = null;
    }

    void unsubscribe(SubscriberKit subscriber) {
        subscribers.remove(subscriber);
        subscriber.onUnsubscribed();
    }

    void reportHasAudio(final Stream stream, final boolean hasAudio) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == State.CONNECTED && streamPropertiesListener != null) {
                    streamPropertiesListener.onStreamHasAudioChanged(Session.this, stream, hasAudio);
                }
            }
        });
    }

    void reportHasVideo(final Stream stream, final boolean hasVideo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == State.CONNECTED && streamPropertiesListener != null) {
                    streamPropertiesListener.onStreamHasVideoChanged(Session.this, stream, hasVideo);
                }
            }
        });
    }

    private void reportError(OpentokError error) {
        if (sessionListener != null) {
            sessionListener.onError(this, error);
        }
    }
}
