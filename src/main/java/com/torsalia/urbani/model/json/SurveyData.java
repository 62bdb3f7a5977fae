/*
 * Request body that pairs an intake id and a list of KeyValueModel entries, sent under data, with
 * the partner id, token and credentials for Gson to write. It has only the default constructor, so
 * every field starts null and is filled through setters.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class SurveyData {
    @SerializedName(value = "IntakeID")
    private String intakeId;
    /**
     * Null until setList is called. The setter and getter share the caller's list, so later
     * changes to that list show up in what is written.
     */
    @SerializedName(value = "data")
    private ArrayList<KeyValueModel> list;
    @SerializedName(value = "partner_id")
    private String partnerId;
    @SerializedName(value = "token")
    private String token;
    @SerializedName(value = "password")
    private String password;
    @SerializedName(value = "username")
    private String username;

    public String getIntakeId() {
        return intakeId;
    }

    public ArrayList<KeyValueModel> getList() {
        return list;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public void setIntakeId(String intakeId) {
        this.intakeId = intakeId;
    }

    public void setList(ArrayList<KeyValueModel> list) {
        this.list = list;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
