/*
 * Wraps the pharmacies array of a response as a list of PharmacyData; the list is null when the
 * key is absent.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class Pharmacies {
    @SerializedName(value = "pharmacies")
    private ArrayList<PharmacyData> pharmacies;

    public ArrayList<PharmacyData> getPharmacies() {
        return pharmacies;
    }

    public void setPharmacies(ArrayList<PharmacyData> pharmacies) {
        this.pharmacies = pharmacies;
    }
}
