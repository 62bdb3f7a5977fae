/*
 * Holds the analytics payload: user, site, description, details, component and date. PiwikAnalytic
 * sends it as JSON. Instances come only from newBuilder. Its Builder is an inner class that writes
 * directly into the enclosing PiwikEvent, and build() returns that same object, so a setter called
 * after build still changes the built event. The Builder's constructor prefills user id, user name
 * and site id from Preferences, so it needs the Application context and web API to be available.
 */
package com.torsalia.urbani.utils.piwik;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.utils.Preferences;
import com.google.gson.Gson;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PiwikEvent {

    private String userId;
    private String userName;
    private String siteId;
    private String description;
    private String details;
    private String component;
    /**
     * Serialized by Gson in whatever date format the shared Gson instance is set up with.
     */
    private Date date;


    private PiwikEvent() {

    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }


    public class Builder {

        /**
         * The Gson instance shared with the web API client, taken at construction.
         */
        Gson gson ;

        private Builder() {
            // Preferences are read on every builder creation. Callers can later override the user
            // name and site id, but not the user id, because that setter is private.
            Preferences preferences = new Preferences(Application.getContext());
            setUserId(preferences.getUserId());
            setUserName(preferences.getUsername());
            setSiteId(preferences.getPartnerId());
            this.gson =  Application.getWebApi().gson;
        }

        private Builder setUserId(String userId) {
            PiwikEvent.this.userId = userId;
            return this;
        }

        public Builder setUserName(String userName) {
            PiwikEvent.this.userName = userName;
            return this;
        }

        public Builder setSiteId(String siteId) {
            PiwikEvent.this.siteId = siteId;
            return this;
        }

        public Builder setDescription(String description) {
            PiwikEvent.this.description = description;
            return this;
        }

        public Builder setDetails(String details) {
            PiwikEvent.this.details = details;
            return this;
        }
        public Builder setDetails(JSONObject details) {
            // String.valueOf gives the object's JSON text, or "null" for a null argument. The text
            // is then stored as a plain string, so it appears escaped inside the outer JSON.
            PiwikEvent.this.details = String.valueOf(details);
            return this;
        }

        public Builder setDetails(JSONArray details) {
            PiwikEvent.this.details = String.valueOf(details);
            return this;
        }

        public Builder setComponent(String component) {
            PiwikEvent.this.component = component;
            return this;
        }

        public Builder setComponent(Object obj) {
            // Stores only the simple class name, e.g. MainActivity, unlike
            // PiwikAnalytic.setPath(Object), which takes the canonical name.
            PiwikEvent.this.component = obj.getClass().getSimpleName();
            return this;
        }

        public Builder setDate(Date date) {
            PiwikEvent.this.date = date;
            return this;
        }

        public PiwikEvent build() {
            // Returns the enclosing instance itself, not a copy.
            return PiwikEvent.this;
        }

    }

    public static PiwikEvent.Builder newBuilder() {
        // The Builder is an inner class, so it needs this new PiwikEvent as its enclosing
        // instance.
        return new PiwikEvent().new Builder();
    }
}
