/*
 * Conference details that Gson reads from JSON: the pexipUrl and client values, room id, callee,
 * pin, and ICE server urls, username and credential, each a plain string with a getter and setter.
 * Every field carries @Expose, so it is still read and written when the Gson instance handles only
 * exposed fields. Values are kept as received, without checks.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConferenceDetail {

    @Expose
    @SerializedName("pexipUrl")
    private String pexipUrl;
    @Expose
    @SerializedName("client")
    private String client;

    /**
     * "room_id" is snake_case while the other keys are camelCase; each annotation must match its
     * JSON key exactly.
     */
    @Expose
    @SerializedName("room_id")
    private String roomID;
    @Expose
    @SerializedName("callee")
    private String callee;

    /**
     * ICE urls arrive and are kept as a single string rather than a list.
     */
    @Expose
    @SerializedName("iceUrls")
    private String iceUrls;
    @Expose
    @SerializedName("iceUsername")
    private String iceUsername;
    @Expose
    @SerializedName("iceCredential")
    private String iceCredential;

    @Expose
    @SerializedName("pin")
    private String pin;

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String getRoomID() {
        return roomID;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPexipUrl() {
        return pexipUrl;
    }

    public void setPexipUrl(String pexipUrl) {
        this.pexipUrl = pexipUrl;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getIceUrls() {
            return iceUrls;
        }

    public void setIceUrls(String iceUrls) {
            this.iceUrls = iceUrls;
        }

    public String getIceUsername() {
            return iceUsername;
        }

    public void setIceUsername(String iceUsername) {
            this.iceUsername = iceUsername;
        }

    public String getIceCredential() {
            return iceCredential;
        }

    public void setIceCredential(String iceCredential) {
            this.iceCredential = iceCredential;
        }
}
