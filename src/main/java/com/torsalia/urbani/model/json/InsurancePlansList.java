/*
 * Holds insurance provider names that Gson reads from the JSON "providers" array into a list of
 * strings; the list stays null when the key is absent.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class InsurancePlansList {

    @SerializedName("providers")
    private ArrayList<String> insurancesList;

    public ArrayList<String> getInsurancesList() {
        return insurancesList;
    }

    public void setInsurancesList(ArrayList<String> insurancesList) {
        this.insurancesList = insurancesList;
    }
}
