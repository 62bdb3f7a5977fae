// Stand-in for the OpenTok Android SDK's Stream (the served SDK wraps an engine no registry serves).
package com.opentok.android;

/** A stream published to a session, by this client or another one (its connection). */
public class Stream {

    public enum StreamVideoType {
        StreamVideoTypeCamera,
        StreamVideoTypeScreen
    }

    private final String streamId;
    final Connection connection;

    Stream(String streamId, Connection connection) {
        this.streamId = streamId;
        this.connection = connection;
    }

    public String getStreamId() {
        return streamId;
    }
}
