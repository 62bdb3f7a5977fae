/*
 * Call parameters that start empty, are filled through setters, and are then carried between
 * screens in a Parcel. The private Parcel constructor reads the six strings in the order
 * writeToParcel writes them. type has a setter but no getter here, so outside this class its value
 * only moves through the Parcel.
 */
package com.torsalia.urbani.model.conference;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parameters of a call opened from a session link, handed to the call screens as a Parcelable.
 */
public class SessionInfo implements Parcelable {

    /**
     * Android rebuilds instances through this creator, which is the only way from outside to reach
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<SessionInfo> CREATOR = new Parcelable.Creator<SessionInfo>() {

        public SessionInfo createFromParcel(Parcel in) {
            return new SessionInfo(in);
        }

        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };

    private String type;
    private String apiKey;
    private String sessionId;
    private String tokboxToken;
    private String caller;
    private String url;

    /**
     * Every field stays null until its setter runs; an object parcelled before it is filled comes
     * back with the same nulls.
     */
    public SessionInfo() {
    }

    /**
     * Read order must match writeToParcel.
     */
    private SessionInfo(Parcel in) {
        this.type = in.readString();
        this.apiKey = in.readString();
        this.sessionId = in.readString();
        this.tokboxToken = in.readString();
        this.caller = in.readString();
        this.url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order is type, apiKey, sessionId, tokboxToken, caller, url. If it changes here but
        // not in the constructor, values land in the wrong fields, e.g. writing apiKey first makes
        // the reader take the key as the type.
        parcel.writeString(this.type);
        parcel.writeString(this.apiKey);
        parcel.writeString(this.sessionId);
        parcel.writeString(this.tokboxToken);
        parcel.writeString(this.caller);
        parcel.writeString(this.url);
    }

    /**
     * This setter is the only write access to type, and type is only read back through the Parcel.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTokboxToken() {
        return tokboxToken;
    }

    public void setTokboxToken(String tokboxToken) {
        this.tokboxToken = tokboxToken;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
