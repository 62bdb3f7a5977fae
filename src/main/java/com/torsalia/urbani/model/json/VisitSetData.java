/*
 * Wraps a username, password, tokens, a partner identifier, an install identifier and one
 * VisitData into a request body. Gson writes the visit as a nested object under "intake" and the
 * install identifier under "udid". Callers fill it through one of the constructors or the setters,
 * and when Gson reads one back it uses the no-argument constructor.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * Model for request
 *
 */
public final class VisitSetData {

    private String username;

    private String password;

    @SerializedName("partner_id")
    private String partnerId;

    private String token;

    @SerializedName("udid")
    private String appInstallId;

    @SerializedName("intake")
    private VisitData visitData;

    public VisitSetData() {
    }

    /**
     * Leaves authToken null, so under Gson's default settings no "auth_token" key is written.
     */
    public VisitSetData(String username, String password, String partnerId, String token, String appInstallId, VisitData visitData) {
        this.username = username;
        this.password = password;
        this.partnerId = partnerId;
        this.token = token;
        this.appInstallId = appInstallId;
        this.visitData = visitData;
    }

    /**
     * authToken comes third, before partnerId; all of the neighbouring parameters are Strings, so
     * a call with the arguments swapped still compiles and sends the values under the wrong keys.
     */
    public VisitSetData(String username, String password, String authToken, String partnerId, String token, String appInstallId, VisitData visitData) {
        this.username = username;
        this.password = password;
        this.authToken = authToken;
        this.partnerId = partnerId;
        this.token = token;
        this.appInstallId = appInstallId;
        this.visitData = visitData;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppInstallId() {
        return appInstallId;
    }

    public void setAppInstallId(String appInstallId) {
        this.appInstallId = appInstallId;
    }

    public VisitData getVisitData() {
        return visitData;
    }

    public void setVisitData(VisitData visitData) {
        this.visitData = visitData;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Declared after the methods but serialized like the other fields, under the key "auth_token".
     */
    @SerializedName("auth_token")
    private String authToken;

}
