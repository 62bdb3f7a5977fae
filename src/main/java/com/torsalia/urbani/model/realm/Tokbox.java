/*
 * A Realm-stored record of call details, each field read and written through its own getter and
 * setter. On a managed object, Realm runs these accessors against the database row, so the setters
 * must run inside a Realm write transaction.
 */
package com.torsalia.urbani.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The current incoming or ongoing call: who calls, how to join the session and the ICE servers to
 * use. One row, rewritten by RealmHelper.saveTokboxData for every call notification.
 */
public class Tokbox extends RealmObject {

    private String type;
    private String title;
    private String notifText;
    private String hostName;
    private String sessionId;
    private String apiKey;
    private String token;
    private String url;
    /**
     * The single row is created with id "1" at login.
     */
    @PrimaryKey
    private String id;
    /**
     * Null when the notification carried no time.
     */
    private Long timestamp;
    /**
     * These three hold the ICE server settings of the call as plain strings.
     */
    private String iceUrls;
    private String iceCredential;
    private String iceUsername;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNotifText() {
        return notifText;
    }

    public void setNotifText(String notifText) {
        this.notifText = notifText;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Unboxing the result into a long without a null check throws NullPointerException when the
     * notification carried no time.
     */
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getIceUrls() {
        return iceUrls;
    }

    public void setIceUrls(String iceUrls) {
        this.iceUrls = iceUrls;
    }

    public String getIceCredential() {
        return iceCredential;
    }

    public void setIceCredential(String iceCredential) {
        this.iceCredential = iceCredential;
    }

    public String getIceUsername() {
        return iceUsername;
    }

    public void setIceUsername(String iceUsername) {
        this.iceUsername = iceUsername;
    }
}
