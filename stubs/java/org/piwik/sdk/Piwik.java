// Stand-in for the Piwik Android SDK (org.piwik.sdk:piwik-sdk is not served): trackers keep their hits in memory.
package org.piwik.sdk;

import android.content.Context;

public class Piwik {

    private static Piwik instance;

    private final Context context;

    private Piwik(Context context) {
        this.context = context;
    }

    public static synchronized Piwik getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new Piwik(appContext);
        }
        return instance;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker(this, config);
    }
}
