// Stand-in for the Piwik Android SDK's Tracker (org.piwik.sdk:piwik-sdk is not served): keeps every hit in memory, sends nothing.
package org.piwik.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each tracked screen or event is kept as a map of its fields ("path", "title" for screens;
 * "category", "action", "name", "path" for events; "dimension&lt;n&gt;" for custom dimensions),
 * with "uid" holding the user id at the time it was tracked.
 */
public class Tracker {

    private final TrackerConfig config;
    private final List<Map<String, String>> screens = new ArrayList<>();
    private final List<Map<String, String>> events = new ArrayList<>();
    private String userId;
    private long dispatchInterval;

    protected Tracker(Piwik piwik, TrackerConfig config) {
        this.config = config;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized Tracker setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public synchronized Tracker setDispatchInterval(long dispatchInterval) {
        this.dispatchInterval = dispatchInterval;
        return this;
    }

    /**
     * The real tracker sends its queue to the server here; this one has no server, so the hits
     * simply stay in the lists.
     */
    public void dispatch() {
    }

    public synchronized void trackScreen(Map<String, String> screen) {
        screens.add(withUserId(screen));
    }

    public synchronized void trackEvent(Map<String, String> event) {
        events.add(withUserId(event));
    }

    private Map<String, String> withUserId(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (userId != null) {
            copy.put("uid", userId);
        }
        return copy;
    }
}
