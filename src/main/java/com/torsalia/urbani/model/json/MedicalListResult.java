/*
 * Wraps the "result" key of a medical-list response; getMedicalList returns null when Gson finds
 * no such key.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

public final class MedicalListResult {

    @SerializedName("result")
    private MedicalList medicalList;

    public MedicalList getMedicalList() {
        return medicalList;
    }

    public void setMedicalList(MedicalList medicalList) {
        this.medicalList = medicalList;
    }
}
