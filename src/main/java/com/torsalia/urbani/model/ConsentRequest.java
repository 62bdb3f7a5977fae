/*
 * Request body with a token, a partner id and whether the patient is a minor; Gson writes each
 * field under its annotated key, for example partnerId as partner_id.
 */
package com.torsalia.urbani.model;

import com.google.gson.annotations.SerializedName;

public class ConsentRequest {

    public ConsentRequest(String token, String partnerId, boolean isPatientMinor) {
        this.token = token;
        this.partnerId = partnerId;
        this.isPatientMinor = isPatientMinor;
    }

    @SerializedName("token")
    String token;
    @SerializedName("partner_id")
    String partnerId;
    @SerializedName("isPatientMinor")
    boolean isPatientMinor;
}
