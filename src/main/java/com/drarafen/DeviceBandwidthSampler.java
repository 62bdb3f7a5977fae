package com.drarafen;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

/**
 * Measures this app's download throughput while sampling is on: once a second, the bytes the app
 * received since the last sample (TrafficStats) and the time taken go to ConnectionClassManager.
 * Sampling is meant to run while a download is in progress.
 */
public class DeviceBandwidthSampler {

    private static final long SAMPLE_INTERVAL_MILLIS = 1000;

    private static final DeviceBandwidthSampler INSTANCE = new DeviceBandwidthSampler();

    private final ConnectionClassManager connectionClassManager = ConnectionClassManager.getInstance();
    /** The thread of the running measurement; each measurement has its own. */
    private Handler handler;
    private volatile boolean sampling;
    private long lastBytes = TrafficStats.UNSUPPORTED;
    private long lastTime;

    public static DeviceBandwidthSampler getInstance() {
        return INSTANCE;
    }

    private DeviceBandwidthSampler() {
    }

    public synchronized void startSampling() {
        if (sampling) {
            return;
        }
        HandlerThread thread = new HandlerThread("BandwidthSampler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        final Handler session = new Handler(thread.getLooper());
        handler = session;
        sampling = true;
        lastBytes = TrafficStats.UNSUPPORTED;
        connectionClassManager.reset();
        session.post(new Runnable() {
            @Override
            public void run() {
                lastBytes = TrafficStats.getUidRxBytes(Process.myUid());
                lastTime = SystemClock.elapsedRealtime();
                session.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addSample();
                        session.postDelayed(this, SAMPLE_INTERVAL_MILLIS);
                    }
                }, SAMPLE_INTERVAL_MILLIS);
            }
        });
    }

    /**
     * Takes a last sample of the data received since the previous one, and ends the thread.
     */
    public synchronized void stopSampling() {
        if (!sampling) {
            return;
        }
        sampling = false;
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                addSample();
            }
        });
        handler.getLooper().quitSafely();
    }

    public boolean isSampling() {
        return sampling;
    }

    /**
     * Runs on the sampler thread. A sample too small to use stays open and grows until the next
     * one, so a slow link is still measured. Without traffic statistics on the device nothing is
     * reported.
     */
    private void addSample() {
        long bytes = TrafficStats.getUidRxBytes(Process.myUid());
        long now = SystemClock.elapsedRealtime();
        if (bytes == TrafficStats.UNSUPPORTED || lastBytes == TrafficStats.UNSUPPORTED
                || connectionClassManager.addBandwidth(bytes - lastBytes, now - lastTime)) {
            lastBytes = bytes;
            lastTime = now;
        }
    }
}
