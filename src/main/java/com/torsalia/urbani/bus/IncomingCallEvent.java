/*
 * Immutable holder for one State value: APPROVING, CALLING, ANSWERED or ENDED, or null if null is
 * passed.
 */
package com.torsalia.urbani.bus;

public final class IncomingCallEvent {

    public final IncomingCallEvent.State state;

    public IncomingCallEvent(IncomingCallEvent.State state) {
        this.state = state;
    }

    public enum State {
        APPROVING,
        CALLING,
        ANSWERED,
        ENDED,
    }
}
