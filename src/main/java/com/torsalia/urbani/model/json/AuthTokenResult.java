package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to exchanging a silent login token: the auth token to log in with and its user.
 */
public final class AuthTokenResult {

    @SerializedName("auth_token")
    private String authToken;
    @SerializedName("username")
    private String username;

    public String getAuthToken() {
        return authToken;
    }

    public String getUsername() {
        return username;
    }
}
