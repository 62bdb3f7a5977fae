/*
 * Holds six string lists read by Gson under the medications, allergies, conditions,
 * surgical-history and relatives' keys, plus a MedicalListSpecial of labels, and passes them
 * between components as a Parcelable. The Parcel constructor and writeToParcel must walk the six
 * lists and then the nested special object in the same order. Only getters exist, and each returns
 * the held instance itself.
 */
package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class MedicalList implements Parcelable {

    @SerializedName("medications")
    private List<String> medications = new ArrayList<>();

    @SerializedName("allergies")
    private List<String> allergies = new ArrayList<>();

    @SerializedName("patient_conditions")
    private List<String> patientConditions = new ArrayList<>();

    @SerializedName("patient_family_conditions")
    private List<String> patientFamilyConditions = new ArrayList<>();

    @SerializedName("surgical_history")
    private List<String> surgicalHistory = new ArrayList<>();

    @SerializedName("conditions_for_biological_relatives")
    private List<String> conditionsForBiologicalRelatives = new ArrayList<>();

    /**
     * Defaults to a fresh MedicalListSpecial, so getSpecial has an object to return when the JSON
     * omits the key.
     */
    @SerializedName("special")
    private MedicalListSpecial special = new MedicalListSpecial();

    public MedicalList() {
    }

    /**
     * Fills the lists created by the field initializers, which run before this body, instead of
     * allocating new ones. The special object is rebuilt with its own class loader because
     * writeParcelable stored it by class name.
     */
    protected MedicalList(Parcel in) {
        in.readStringList(medications);
        in.readStringList(allergies);
        in.readStringList(patientConditions);
        in.readStringList(patientFamilyConditions);
        in.readStringList(surgicalHistory);
        in.readStringList(conditionsForBiologicalRelatives);
        special = in.readParcelable(MedicalListSpecial.class.getClassLoader());
    }

    public static final Creator<MedicalList> CREATOR = new Creator<MedicalList>() {
        @Override
        public MedicalList createFromParcel(Parcel in) {
            return new MedicalList(in);
        }

        @Override
        public MedicalList[] newArray(int size) {
            return new MedicalList[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(medications);
        dest.writeStringList(allergies);
        dest.writeStringList(patientConditions);
        dest.writeStringList(patientFamilyConditions);
        dest.writeStringList(surgicalHistory);
        dest.writeStringList(conditionsForBiologicalRelatives);

        dest.writeParcelable(special, flags);
    }

    public List<String> getMedications() {
        return medications;
    }

    public List<String> getAllergies() {
        return allergies;
    }

    public List<String> getPatientConditions() {
        return patientConditions;
    }

    public List<String> getPatientFamilyConditions() {
        return patientFamilyConditions;
    }

    public List<String> getSurgicalHistory() {
        return surgicalHistory;
    }

    public List<String> getConditionsForBiologicalRelatives() {
        return conditionsForBiologicalRelatives;
    }

    public MedicalListSpecial getSpecial() {
        return special;
    }

}
