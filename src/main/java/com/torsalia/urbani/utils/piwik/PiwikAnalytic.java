/*
 * Sends analytics hits through the Piwik SDK's TrackHelper to the application's tracker. Each
 * static factory makes a new outer instance and returns an inner builder bound to it. The
 * builder's setters write into that instance's fields, so one builder chain never shares category,
 * path or data with another. Event tracking turns a PiwikEvent into JSON with the app's Gson and
 * sends it as the event name, along with the category, action and path. Screen tracking sends a
 * screen and a title. Both kinds can attach up to five custom dimensions numbered from 1.
 */
package com.torsalia.urbani.utils.piwik;

import android.text.TextUtils;

import com.torsalia.urbani.Application;

import org.piwik.sdk.extra.TrackHelper;

public class PiwikAnalytic {


    /**
     * Payload that trackEvent serializes; EventBuilder's constructor fills it with a default
     * PiwikEvent, and setEvent replaces it.
     */
    private PiwikEvent data;
    private String path;
    private String category;
    private String action;
    private String screen;
    private String title;

    /**
     * Cap on custom dimensions; extra values are dropped, e.g. seven values send only dimensions 1
     * to 5.
     */
    private final int DIMENSION_MAX_COUNT =5;

    /**
     * Fixed category strings picked by the named builder methods; if none is called, category
     * stays null when the hit is sent.
     */
    private final String CATEGORY_INFO ="Android_Patient_Info";
    private final String CATEGORY_DEBUG ="Android_Patient_Debug";
    private final String CATEGORY_WARNING ="Android_Patient_Warning";
    private final String CATEGORY_ERROR ="Android_Patient_Error";
    private final String CATEGORY_EXCEPTION ="Android_Patient_Exception";
    private final String CATEGORY_CRITICAL ="Android_Patient_Critical";

    private PiwikAnalytic() {
    }

    public static EventBuilder newEventBuilder() {
       // An inner class needs an enclosing instance, so each call creates its own PiwikAnalytic
       // and builders never see each other's settings.
       return new PiwikAnalytic().new EventBuilder();
    }

    public  static ScreenBuilder newScreenBuilder() {
        return new PiwikAnalytic().new ScreenBuilder();
    }

    public class EventBuilder {
        private EventBuilder() {
            // The default event already carries user id, user name and site id, which PiwikEvent's
            // builder reads from Preferences.
            data = PiwikEvent.newBuilder().build();
        }

        /**
         * Private, so outside callers can only choose one of the fixed categories below.
         */
        private EventBuilder setCategory(String category) {
           PiwikAnalytic.this.category=category;
           return this;
        }

        public EventBuilder infoCategory() {
            PiwikAnalytic.this.category = CATEGORY_INFO;
            return this;
        }

        public EventBuilder debugCategory() {
            PiwikAnalytic.this.category = CATEGORY_DEBUG;
            return this;
        }

        public EventBuilder warningCategory() {
            PiwikAnalytic.this.category = CATEGORY_WARNING;
            return this;
        }

        public EventBuilder errorCategory() {
            PiwikAnalytic.this.category = CATEGORY_ERROR;
            return this;
        }
        public EventBuilder exceptionCategory() {
            PiwikAnalytic.this.category = CATEGORY_EXCEPTION;
            return this;
        }
        public EventBuilder criticalCategory() {
            PiwikAnalytic.this.category = CATEGORY_CRITICAL;
            return this;
        }

        public EventBuilder setAction(String action) {
            PiwikAnalytic.this.action=action;
            return this;
        }

        public EventBuilder setPath(String path) {
            PiwikAnalytic.this.path=path;
            return this;
        }
        public EventBuilder setPath(Object path) {
            // Stores the fully qualified canonical class name, e.g. com.example.MainActivity;
            // trackEvent later keeps only the part after the last dot as the component.
            PiwikAnalytic.this.path=path.getClass().getCanonicalName();
            return this;
        }
        public EventBuilder setEvent(PiwikEvent piwikEvent) {
            // Replaces the default data wholesale, including the user and site fields it was
            // prefilled with.
            PiwikAnalytic.this.data=piwikEvent;
            return this;
        }

        public void trackEvent() {
            // The component is derived from the path only when the event has none; lastIndexOf
            // gives -1 when there is no dot, so substring(0) keeps the whole path, and
            // "com.a.MainActivity" becomes "MainActivity".
            if (TextUtils.isEmpty(data.getComponent()) && !TextUtils.isEmpty(path)) {
                String className = path.substring(path.lastIndexOf('.') + 1);
                data.setComponent(className);
            }

            // The whole event object, as a JSON string, travels in the event's name field.
            String dataStr = Application.getWebApi().gson.toJson(data);

            TrackHelper.track().event(category, action).name(dataStr).path(path).with(Application.getInstance().getTracker());
        }

        public void trackEventWithDimensions(String... values) {
            if (TextUtils.isEmpty(data.getComponent()) && !TextUtils.isEmpty(path)) {
                String className = path.substring(path.lastIndexOf('.') + 1);
                data.setComponent(className);
            }

            String dataStr = Application.getWebApi().gson.toJson(data);

            TrackHelper trackHelper = TrackHelper.track();

            // Dimension ids start at 1, so values[0] goes to dimension 1.
            for (int i = 0; i < values.length && i < PiwikAnalytic.this.DIMENSION_MAX_COUNT; i++) {
                trackHelper.dimension(i+1, values[i]);
            }

            // Dimensions are set on this same helper before event() so the hit carries them.
            trackHelper.event(category, action).name(dataStr).path(path).with(Application.getInstance().getTracker());
        }
    }


    public class ScreenBuilder {

        private ScreenBuilder() {

        }

        public ScreenBuilder setScreen(String screen) {
            PiwikAnalytic.this.screen=screen;
            return this;
        }

        public ScreenBuilder setTitle(String title) {
            PiwikAnalytic.this.title=title;
            return this;
        }

        public void trackScreen() {
            // Screen and title are sent as set; if a setter was never called, null is passed.
            TrackHelper.track().screen(screen).title(title).with(Application.getInstance().getTracker());
        }

        public void trackScreenWithDimensions(String... values) {
            TrackHelper trackHelper = TrackHelper.track();

            // Same 1-based numbering and five-value cap as for events.
            for (int i = 0; i < values.length && i < PiwikAnalytic.this.DIMENSION_MAX_COUNT; i++) {
                trackHelper.dimension(i+1, values[i]);
            }

            trackHelper.screen(screen).title(title).with(Application.getInstance().getTracker());
        }
    }
}
