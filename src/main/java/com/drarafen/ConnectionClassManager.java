package com.drarafen;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns download throughput samples into a ConnectionQuality. The samples are averaged with an
 * exponential moving average, and registered listeners hear of every change of the class.
 */
public class ConnectionClassManager {

    /**
     * Upper bounds in kilobits per second of POOR, MODERATE and GOOD; above them is EXCELLENT.
     */
    static final double POOR_BANDWIDTH = 150;
    static final double MODERATE_BANDWIDTH = 550;
    static final double GOOD_BANDWIDTH = 2000;

    /**
     * Samples of less data or time say little about the link and are skipped.
     */
    private static final long MIN_SAMPLE_BYTES = 10 * 1024;
    private static final long MIN_SAMPLE_MILLIS = 20;

    /**
     * Weight of a new sample in the average.
     */
    private static final double SAMPLE_WEIGHT = 0.3;

    private static final ConnectionClassManager INSTANCE = new ConnectionClassManager();

    private final List<ConnectionClassStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private double averageKbps = -1;
    private ConnectionQuality currentQuality = ConnectionQuality.UNKNOWN;

    public static ConnectionClassManager getInstance() {
        return INSTANCE;
    }

    private ConnectionClassManager() {
    }

    public void register(ConnectionClassStateChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void remove(ConnectionClassStateChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Forgets earlier samples, so the first class of a new measurement is always reported.
     */
    synchronized void reset() {
        averageKbps = -1;
        currentQuality = ConnectionQuality.UNKNOWN;
    }

    /**
     * Adds one sample: bytes received over timeMillis. Returns false for a sample too small to
     * use, which the caller may grow and offer again.
     */
    boolean addBandwidth(long bytes, long timeMillis) {
        ConnectionQuality quality;
        synchronized (this) {
            if (bytes < MIN_SAMPLE_BYTES || timeMillis < MIN_SAMPLE_MILLIS) {
                return false;
            }
            double kbps = bytes * 8.0 / timeMillis;
            averageKbps = averageKbps < 0 ? kbps : averageKbps * (1 - SAMPLE_WEIGHT) + kbps * SAMPLE_WEIGHT;
            quality = classify(averageKbps);
            if (quality == currentQuality) {
                return true;
            }
            currentQuality = quality;
        }
        for (ConnectionClassStateChangeListener listener : listeners) {
            listener.onBandwidthStateChange(quality);
        }
        return true;
    }

    private static ConnectionQuality classify(double kbps) {
        if (kbps < POOR_BANDWIDTH) {
            return ConnectionQuality.POOR;
        } else if (kbps < MODERATE_BANDWIDTH) {
            return ConnectionQuality.MODERATE;
        } else if (kbps < GOOD_BANDWIDTH) {
            return ConnectionQuality.GOOD;
        }
        return ConnectionQuality.EXCELLENT;
    }

    public interface ConnectionClassStateChangeListener {
        void onBandwidthStateChange(ConnectionQuality bandwidthState);
    }
}
