/*
 * Request body for the card payment. The constructor copies every value of a PaymentFreeData into
 * the superclass and then adds the card and billing fields. Gson therefore writes the inherited
 * keys and these keys as one flat JSON object.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of the card payment: the card and billing fields next to every field of the free
 * payment it is built from.
 */
public final class PaymentData extends PaymentFreeData {

    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("street1")
    private String street1;
    @SerializedName("street2")
    private String street2;
    @SerializedName("city")
    private String city;
    @SerializedName("state")
    private String state;
    @SerializedName("country")
    private String country;
    @SerializedName("zip")
    private String zip;
    @SerializedName("card_type")
    private String cardType;
    @SerializedName("card_number")
    private String cardNumber;
    @SerializedName("cvv")
    private String cvv;
    @SerializedName("exp_month")
    private int month;
    /**
     * Four digits (the form's two digits plus 2000).
     */
    @SerializedName("exp_year")
    private int year;

    public PaymentData(String firstName, String lastName, String street1, String street2, String city, String state,
                       String country, String zip, String cardType, String cardNumber, String cvv, int month, int year,
                       PaymentFreeData data) {
        // The super call has to come first, so the free-payment values are read straight from data
        // through its getters. A null data throws a NullPointerException here.
        super(data.getServiceLine(), data.getUserId(), data.getUsername(), data.getAppInstallId(), data.getPassword(),
                data.getSsoToken(), data.getPartnerId(), data.getIntakeId(), data.getCouponCode(), data.getInsuranceData());
        // auth_token is not among the super constructor's parameters, so it is copied on its own.
        // Without this line, a token set on the free data would be missing from the card payment.
        setAuthToken(data.getAuthToken());
        this.firstName = firstName;
        this.lastName = lastName;
        this.street1 = street1;
        this.street2 = street2;
        this.city = city;
        this.state = state;
        this.country = country;
        this.zip = zip;
        this.cardType = cardType;
        this.cardNumber = cardNumber;
        this.cvv = cvv;
        // Stored as passed, with no range check on the month.
        this.month = month;
        this.year = year;
    }
}
