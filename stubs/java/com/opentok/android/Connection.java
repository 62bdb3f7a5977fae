// Stand-in for the OpenTok Android SDK's Connection (the served SDK wraps an engine no registry serves).
package com.opentok.android;

/** One client's connection to a session. */
public class Connection {

    private final String connectionId;

    Connection(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionId() {
        return connectionId;
    }
}
