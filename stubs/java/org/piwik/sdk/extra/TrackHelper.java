// Stand-in for the Piwik Android SDK's TrackHelper builders (org.piwik.sdk:piwik-sdk is not served).
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects custom dimensions, then one screen or event, and hands the result to a Tracker.
 * As in the real SDK, a screen needs a path and an event a category and an action; without
 * them nothing is tracked.
 */
public class TrackHelper {

    private final Map<String, String> base = new HashMap<>();

    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public TrackHelper dimension(int id, String value) {
        if (value == null) {
            base.remove("dimension" + id);
        } else {
            base.put("dimension" + id, value);
        }
        return this;
    }

    public Screen screen(String path) {
        return new Screen(this, path);
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(this, category, action);
    }

    public static class Screen {
        private final Map<String, String> hit;

        private Screen(TrackHelper helper, String path) {
            hit = new HashMap<>(helper.base);
            put(hit, "path", path);
        }

        public Screen title(String title) {
            put(hit, "title", title);
            return this;
        }

        public void with(Tracker tracker) {
            if (hit.containsKey("path")) {
                tracker.trackScreen(hit);
            }
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit;

        private EventBuilder(TrackHelper helper, String category, String action) {
            hit = new HashMap<>(helper.base);
            put(hit, "category", category);
            put(hit, "action", action);
        }

        public EventBuilder name(String name) {
            put(hit, "name", name);
            return this;
        }

        public EventBuilder path(String path) {
            put(hit, "path", path);
            return this;
        }

        public void with(Tracker tracker) {
            if (hit.containsKey("category") && hit.containsKey("action")) {
                tracker.trackEvent(hit);
            }
        }
    }

    private static void put(Map<String, String> hit, String key, String value) {
        if (value == null) {
            hit.remove(key);
        } else {
            hit.put(key, value);
        }
    }
}
