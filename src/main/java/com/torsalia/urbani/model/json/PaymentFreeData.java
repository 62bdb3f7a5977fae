/*
 * Request body that Gson turns into JSON, built mostly through the ten-argument constructor and
 * then adjusted through setters. It bundles the user's credentials and tokens, the partner, intake
 * and service line ids, an optional coupon code, and a nested InsuranceData object under
 * insurance_model. authToken is set only through setAuthToken, so a caller that needs auth_token
 * in the body must call it after construction.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

public class PaymentFreeData {
    @SerializedName(value="insurance_model")
    private InsuranceData insuranceData;
    @SerializedName(value = "udid")
    private String appInstallId;
    @SerializedName(value = "token")
    private String ssoToken;
    @SerializedName(value = "username")
    private String username;
    @SerializedName(value = "password")
    private String password;
    @SerializedName(value = "auth_token")
    private String authToken;
    @SerializedName(value = "coupon_code")
    private String couponCode;
    @SerializedName(value = "partner_id")
    private String  partnerId;

    /**
     * Sets the value sent under IntakeID; getIntakeId reads the same field.
     */
    public void setIntakeId(String intakeId) {
        this.intakeId = intakeId;
    }

    @SerializedName(value = "IntakeID")
    private String intakeId;
    @SerializedName(value = "ServiceLine")
    private String serviceLine;
    /**
     * UserId, ServiceLine and IntakeID use capitalized keys while the other keys are lower snake
     * case. Each key is sent exactly as written, so changing a SerializedName value changes what
     * the body contains.
     */
    @SerializedName(value = "UserId")
    private String userId;


    /**
     * ssoToken is sent under "token", not "auth_token". authToken stays null until
     * setAuthToken is called. The argument order differs from the field order, and most arguments
     * are Strings, so an argument in the wrong slot still compiles. No argument is checked, so any
     * of them may be null.
     */
    public PaymentFreeData(String serviceline, String userId, String username, String appInstallID, String password, String ssoToken, String partnerId, String intakeId, String couponCode, InsuranceData insuranceData) {
        // Assigns each argument straight to its field with no checks, so the instance holds the
        // caller's InsuranceData reference itself.
        this.serviceLine=serviceline;
        this.userId=userId;
        this.username=username;
        this.appInstallId=appInstallID;
        this.password=password;
        this.partnerId=partnerId;
        this.intakeId=intakeId;
        this.couponCode = couponCode;
        this.ssoToken = ssoToken;
        this.insuranceData = insuranceData;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getServiceLine() {
        return serviceLine;
    }

    public void setServiceLine(String serviceLine) {
        this.serviceLine = serviceLine;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAppInstallId() {
        return appInstallId;
    }

    public void setAppInstallId(String appInstallId) {
        this.appInstallId = appInstallId;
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

    public String getIntakeId() {
        return intakeId;
    }

    /**
     * authToken is written as auth_token next to the token key, so both can appear in the same
     * body.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public InsuranceData getInsuranceData() {
        return insuranceData;
    }

    public void setInsuranceData(InsuranceData insuranceData) {
        this.insuranceData = insuranceData;
    }
}
