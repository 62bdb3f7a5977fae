/*
 * Carries credentials, tokens and a partner id next to a nested ProfileData under userdata, for
 * Gson to write as JSON. An instance is built either empty and filled through setters, or by one
 * of two constructors that differ only in authToken.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

public final class ProfileSetData {

    @SerializedName(value = "udid")
    private String appInstallId;
    /**
     * username, password and token have no SerializedName, so their JSON keys come from the field
     * names under Gson's naming policy.
     */
    private String username;
    private String password;
    private String token;
    /**
     * authToken has no getter or setter; only the seven-argument constructor gives it a value.
     */
    @SerializedName(value = "auth_token")
    private String authToken;
    @SerializedName(value = "partner_id")
    private String partnerId;
    @SerializedName(value = "userdata")
    private ProfileData profileData;

    /**
     * Leaves every field null for the setters to fill.
     */
    public ProfileSetData() {
        super();
    }

    /**
     * Leaves authToken null. ssoToken goes to the "token" key.
     */
    public ProfileSetData(String appInstallId, String username, String password, String partnerId, String ssoToken, ProfileData profileData) {
        this.appInstallId = appInstallId;
        this.username = username;
        this.password = password;
        this.partnerId = partnerId;
        this.token = ssoToken;
        this.profileData = profileData;
    }

    /**
     * authToken is the fourth argument here, which moves partnerId and ssoToken one slot to the
     * right compared with the six-argument form. All of them are Strings, so a mix-up between the
     * two forms still compiles.
     */
    public ProfileSetData(String appInstallId, String username, String password, String authToken, String partnerId, String ssoToken, ProfileData profileData) {
        this.appInstallId = appInstallId;
        this.username = username;
        this.password = password;
        this.authToken = authToken;
        this.partnerId = partnerId;
        this.token = ssoToken;
        this.profileData = profileData;
    }

    public String getAppInstallId() {
        return appInstallId;
    }

    public void setAppInstallId(String appInstallId) {
        this.appInstallId = appInstallId;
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

    public ProfileData getProfileData() {
        return profileData;
    }

    public void setProfileData(ProfileData profileData) {
        this.profileData = profileData;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
