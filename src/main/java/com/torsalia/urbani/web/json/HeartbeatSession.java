/*
 * Plain Gson binding for a JSON object, with each field tied by @SerializedName to its key and no
 * logic beyond getters and setters. It carries session details (type, key, id, token, url, host),
 * a waiting flag, text and message fields, a list of Partner objects, update and password-change
 * flags, and three ICE strings. Missing string and list keys leave their fields null. Missing
 * boolean keys leave their fields false.
 */
package com.torsalia.urbani.web.json;

import com.torsalia.urbani.model.json.Partner;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HeartbeatSession {
    /**
     * Public string constants. Nothing in this class reads them, and type changes only through
     * JSON or setType.
     */
    public static final String SESSION_TYPE_VIDYO = "Vidyo";
    public static final String SESSION_TYPE_TOKBOX = "TokRTC";
    public static final String SESSION_TYPE_PEXIP = "Pexip";

    /**
     * Left null by Gson when the response has no type key.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("api_key")
    private String apiKey;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("token")
    private String token;
    @SerializedName("url")
    private String url;
    @SerializedName("hostName")
    private String hostName;
    /**
     * A primitive boolean, so an absent key reads as false rather than null.
     */
    @SerializedName("waiting")
    private boolean waiting;
    @SerializedName("text")
    private String text;
    @SerializedName("message_body")
    private String messageBody;
    /**
     * The key config_hash holds an array of Partner objects, not a single hash string. Gson fails
     * on a non-array value here.
     */
    @SerializedName("config_hash")
    private List<Partner> partnersConfigHashes;
    /**
     * Stays false unless the response sends true, so an absent key means no update is required.
     */
    @SerializedName("update_required")
    private boolean updateRequired;
    @SerializedName("update_message")
    private String updateMessage;
    @SerializedName("change_password")
    private boolean changePassword;
    /**
     * Kept as one raw string exactly as sent. No splitting into separate URLs happens here.
     */
    @SerializedName("iceUrls")
    private String iceUrls;
    @SerializedName("iceUsername")
    private String iceUsername;
    @SerializedName("iceCredential")
    private String iceCredential;

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public void setUpdateMessage(String updateMessage) {
        this.updateMessage = updateMessage;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public boolean getWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen through this
     * object.
     */
    public List<Partner> getPartnersConfigHashes() {
        return partnersConfigHashes;
    }

    public void setPartnersConfigHashes(List<Partner> partnersConfigHashes) {
        this.partnersConfigHashes = partnersConfigHashes;
    }

    public boolean isChangePassword() {
        return changePassword;
    }

    public void setChangePassword(boolean changePassword) {
        this.changePassword = changePassword;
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
