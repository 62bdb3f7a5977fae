/*
 * Request body for saving the medical history, which Gson builds from the fields. The constructor
 * sets every value except auth_token, which stays null until setAuthToken is called. getPassword
 * and getPartnerId return what the constructor stored.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body that saves the medical history, with the history under "data". Either password or
 * auth_token carries the credential.
 */
public final class MedicalHistoryRequestData {

    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;
    @SerializedName("auth_token")
    private String authToken;
    @SerializedName("partner_id")
    private String partnerId;
    @SerializedName("token")
    private String token;
    @SerializedName("data")
    private MedicalHistoryData data;

    public MedicalHistoryRequestData(String username, String password, String partnerId, String token, MedicalHistoryData data) {
        this.username = username;
        this.password = password;
        this.partnerId = partnerId;
        this.token = token;
        this.data = data;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Must run before the object is serialized, because a value set afterwards is not in a body
     * that has already been built.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getPartnerId() {
        return partnerId;
    }
}
