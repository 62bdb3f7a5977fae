package com.facebook.network.connectionclass;

/**
 * This enum is used to define the different categories/levels of network speed
 */
public enum ConnectionQuality {
    /**
     * UNKNOWN comes last, so ordinal order is not speed order.
     */
    POOR,
    MODERATE,
    GOOD,
    EXCELLENT,
    UNKNOWN
}
