/*
 * Request body that is only written: callers fill it through setters and Gson turns it into JSON
 * under the keys on the fields, and there are no getters. With Gson's default settings, fields
 * left unset stay null and are left out of the output.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of the copay request when a coupon or insurance is given. The keys are those of
 * PaymentFreeData.
 */
public final class CopayAmountData {

    @SerializedName("username")
    private String username;
    @SerializedName("partner_id")
    private String partnerId;
    @SerializedName("token")
    private String token;
    /**
     * This key and ServiceLine are capitalised, unlike the snake case keys around them; renaming
     * either field keeps its key.
     */
    @SerializedName("UserId")
    private String userId;
    @SerializedName("udid")
    private String udid;
    @SerializedName("auth_token")
    private String authToken;
    @SerializedName("password")
    private String password;
    @SerializedName("ServiceLine")
    private String serviceLine;
    @SerializedName("coupon_code")
    private String couponCode;
    /**
     * Gson writes the whole InsuranceData as an object nested under this key.
     */
    @SerializedName("insurance_model")
    private InsuranceData insuranceModel;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setServiceLine(String serviceLine) {
        this.serviceLine = serviceLine;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public void setInsuranceModel(InsuranceData insuranceModel) {
        this.insuranceModel = insuranceModel;
    }
}
