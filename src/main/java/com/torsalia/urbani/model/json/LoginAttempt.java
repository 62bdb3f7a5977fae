/*
 * Login response read by Gson: a token under the key "token" (no annotation, so the field name is
 * the key), a UserData object, and a ChangePassword flag that stays false when absent.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

public final class LoginAttempt {

    private String token;
    @SerializedName("UserData")
    private UserData userData;
    @SerializedName("ChangePassword")
    private boolean changePassword;

    public String getToken() {
        return token;
    }

    public UserData getUserData() {
        return userData;
    }

    public boolean isChangePassword() {
        return changePassword;
    }
}
