/*
 * Immutable holder for one measured ConnectionQuality, fixed at construction and read directly.
 */
package com.torsalia.urbani.bus;

import com.facebook.network.connectionclass.ConnectionQuality;

public final class BandwidthMeasuredEvent {

    public final ConnectionQuality state;

    public BandwidthMeasuredEvent(ConnectionQuality state) {
        this.state = state;
    }
}
