/*
 * Mutable holder of six pharmacy strings that Gson reads from and writes to the pharmacy_* keys.
 * Each field has a getter and a setter, so the details can come from a response or be set by hand
 * before this object or a subclass is serialized. Gson rejects any class whose hierarchy declares
 * two fields with the same serialized name, which is why the key rule above matters.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * The patient's pharmacy, as returned by the pharmacy-detail request. VisitData extends it, so
 * these keys are also part of the visit JSON and must not clash with VisitData's own keys.
 */
public class PharmacyDetailsData {

    @SerializedName("pharmacy_id")
    private String pharmacyId;
    /**
     * The name, address, city, state and zip keys carry a pharmacy_ prefix, unlike PharmacyData's
     * plain keys. Only "pharmacy_id" is shared, so Gson cannot read one type's JSON into the other
     * beyond the id.
     */
    @SerializedName("pharmacy_name")
    private String pharmacyName;
    @SerializedName("pharmacy_address")
    private String pharmacyAddress;
    @SerializedName("pharmacy_city")
    private String pharmacyCity;
    @SerializedName("pharmacy_state")
    private String pharmacyState;
    @SerializedName("pharmacy_zip")
    private String pharmacyZip;

    public String getPharmacyId() {
        return pharmacyId;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public String getPharmacyName() {
        return pharmacyName;
    }

    public void setPharmacyName(String pharmacyName) {
        this.pharmacyName = pharmacyName;
    }

    public String getPharmacyAddress() {
        return pharmacyAddress;
    }

    public void setPharmacyAddress(String pharmacyAddress) {
        this.pharmacyAddress = pharmacyAddress;
    }

    public String getPharmacyCity() {
        return pharmacyCity;
    }

    public void setPharmacyCity(String pharmacyCity) {
        this.pharmacyCity = pharmacyCity;
    }

    public String getPharmacyState() {
        return pharmacyState;
    }

    public void setPharmacyState(String pharmacyState) {
        this.pharmacyState = pharmacyState;
    }

    public String getPharmacyZip() {
        return pharmacyZip;
    }

    public void setPharmacyZip(String pharmacyZip) {
        this.pharmacyZip = pharmacyZip;
    }
}
