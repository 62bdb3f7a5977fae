/*
 * Immutable holder for one connectivity flag, set in the constructor.
 */
package com.torsalia.urbani.bus;

public final class ConnectivityEvent {

    public final boolean isConnected;

    public ConnectivityEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
