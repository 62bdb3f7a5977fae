package com.torsalia.urbani.web.json;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to the push-token registration. The first server is the real-time (Primus) URL.
 */
public class ApnRegisterResponse {

    @SerializedName("servers")
    private String[] servers;

    public String[] getServers() {
        return servers;
    }
}
