/*
 * Immutable pair of a session id and a host name, both stored as given, null included.
 */
package com.torsalia.urbani.bus;

public class GetNewSessionEvent {
    public final String sessionId;
    public final String hostName;

    public GetNewSessionEvent(String sessionId, String hostName) {
        this.sessionId = sessionId;
        this.hostName = hostName;
    }

}
