/*
 * Carries the same medical-history JSON keys as MedicalHistoryData but only fourteen of its
 * fields: the two medication answers, three height ints, weight in pounds and the eight condition
 * and surgery lists. It has no kilograms, alcohol or smoking values. It is built empty for Gson or
 * from a MedicalHistoryData, whose getter values it copies, so Gson serializes only this smaller
 * set of keys. Parcelling follows the same pattern as MedicalHistoryData: writeToParcel and the
 * private Parcel constructor must agree on order, here six scalars followed by eight lists.
 */
package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class MedicalHistoryDataPhoenix implements Parcelable {
    /**
     * Defaults to "no", unlike the null start of the same field in MedicalHistoryData; the copy
     * constructor still overwrites it with whatever the source holds, including null.
     */
    @SerializedName("currently_taking_medications")
    private String takingMedications = "no";

    @SerializedName("current_medications_list")
    private String medicationsList = "";

    /**
     * The lists start empty so that a JSON response omitting any of these keys yields an empty
     * list; both other constructors replace them.
     */
    @SerializedName("allergies")
    private List<String> allergies = new ArrayList<>();

    @SerializedName("allergies_other")
    private List<String> allergiesOther = new ArrayList<>();

    @SerializedName("patient_conditions")
    private List<String> patientConditions = new ArrayList<>();

    @SerializedName("patient_conditions_other")
    private List<String> patientConditionsOther = new ArrayList<>();

    @SerializedName("patient_family_conditions")
    private List<String> patientFamilyConditions = new ArrayList<>();

    @SerializedName("patient_family_conditions_other")
    private List<String> patientFamilyConditionsOther = new ArrayList<>();

    @SerializedName("surgical_history")
    private List<String> surgeries = new ArrayList<>();

    @SerializedName("surgical_history_other")
    private List<String> surgeriesOther = new ArrayList<>();

    /**
     * Weight is kept only in pounds; a kilogram value on the source has no field here and is
     * dropped by the copy constructor.
     */
    @SerializedName("height_in_ft")
    private int heightFeet;

    @SerializedName("height_in_in")
    private int heightInches;

    @SerializedName("height_in_cm")
    private int heightCentimetres;

    @SerializedName("weight")
    private int weightPounds;

    /**
     * Gson creates instances through this constructor, so the initializers above remain for any
     * key the JSON omits.
     */
    public MedicalHistoryDataPhoenix() {
    }

    /**
     * Reads two strings, four ints and then eight string lists, matching writeToParcel exactly; a
     * list written as null is read back as null.
     */
    private MedicalHistoryDataPhoenix(Parcel in) {
        takingMedications = in.readString();
        medicationsList = in.readString();
        heightFeet = in.readInt();
        heightInches = in.readInt();
        heightCentimetres = in.readInt();
        weightPounds = in.readInt();
        allergies = in.createStringArrayList();
        allergiesOther = in.createStringArrayList();
        patientConditions = in.createStringArrayList();
        patientConditionsOther = in.createStringArrayList();
        patientFamilyConditions = in.createStringArrayList();
        patientFamilyConditionsOther = in.createStringArrayList();
        surgeries = in.createStringArrayList();
        surgeriesOther = in.createStringArrayList();
    }

    /**
     * Copies field by field from MedicalHistoryData and shares its list instances, so changing a
     * list through either object changes it for both.
     */
    public MedicalHistoryDataPhoenix(MedicalHistoryData medicalHistory) {
        takingMedications = medicalHistory.getTakingMedications();
        medicationsList = medicalHistory.getMedicationsList();
        heightFeet = medicalHistory.getHeightFeet();
        heightInches = medicalHistory.getHeightInches();
        heightCentimetres = medicalHistory.getHeightCentimetres();
        weightPounds = medicalHistory.getWeightPounds();
        allergies = medicalHistory.getAllergies();
        allergiesOther = medicalHistory.getAllergiesOther();
        patientConditions = medicalHistory.getPatientConditions();
        patientConditionsOther = medicalHistory.getPatientConditionsOther();
        patientFamilyConditions = medicalHistory.getPatientFamilyConditions();
        patientFamilyConditionsOther = medicalHistory.getPatientFamilyConditionsOther();
        surgeries = medicalHistory.getSurgeries();
        surgeriesOther = medicalHistory.getSurgeriesOther();
    }

    /**
     * Android uses this CREATOR to rebuild instances and arrays from a Parcel by way of the
     * private constructor.
     */
    public static final Creator<MedicalHistoryDataPhoenix> CREATOR = new Creator<MedicalHistoryDataPhoenix>() {
        @Override
        public MedicalHistoryDataPhoenix createFromParcel(Parcel in) {
            return new MedicalHistoryDataPhoenix(in);
        }

        @Override
        public MedicalHistoryDataPhoenix[] newArray(int size) {
            return new MedicalHistoryDataPhoenix[size];
        }
    };

    /*
    GETTERS AND SETTERS
     */
    public String getTakingMedications() {
        return takingMedications;
    }

    public void setTakingMedications(String takingMedications) {
        this.takingMedications = takingMedications;
    }

    public String getMedicationsList() {
        return medicationsList;
    }

    public void setMedicationsList(String medicationsList) {
        this.medicationsList = medicationsList;
    }

    public List<String> getAllergies() {
        return allergies;
    }

    /**
     * Keeps the caller's list reference rather than a copy, as every list setter here does.
     */
    public void setAllergies(List<String> allergies) {
        this.allergies = allergies;
    }

    public List<String> getAllergiesOther() {
        return allergiesOther;
    }

    public void setAllergiesOther(List<String> allergiesOther) {
        this.allergiesOther = allergiesOther;
    }

    public List<String> getPatientConditions() {
        return patientConditions;
    }

    public void setPatientConditions(List<String> patientConditions) {
        this.patientConditions = patientConditions;
    }

    public List<String> getPatientConditionsOther() {
        return patientConditionsOther;
    }

    public void setPatientConditionsOther(List<String> patientConditionsOther) {
        this.patientConditionsOther = patientConditionsOther;
    }

    public List<String> getPatientFamilyConditions() {
        return patientFamilyConditions;
    }

    public void setPatientFamilyConditions(List<String> patientFamilyConditions) {
        this.patientFamilyConditions = patientFamilyConditions;
    }

    public List<String> getPatientFamilyConditionsOther() {
        return patientFamilyConditionsOther;
    }

    public void setPatientFamilyConditionsOther(List<String> patientFamilyConditionsOther) {
        this.patientFamilyConditionsOther = patientFamilyConditionsOther;
    }

    public List<String> getSurgeries() {
        return surgeries;
    }

    public void setSurgeries(List<String> surgeries) {
        this.surgeries = surgeries;
    }

    public List<String> getSurgeriesOther() {
        return surgeriesOther;
    }

    public void setSurgeriesOther(List<String> surgeriesOther) {
        this.surgeriesOther = surgeriesOther;
    }

    public int getHeightFeet() {
        return heightFeet;
    }

    public int getHeightInches() {
        return heightInches;
    }

    public int getHeightCentimetres() {
        return heightCentimetres;
    }

    public int getWeightPounds() {
        return weightPounds;
    }

    public void setHeightFeet(int heightFeet) {
        this.heightFeet = heightFeet;
    }

    public void setHeightInches(int heightInches) {
        this.heightInches = heightInches;
    }

    public void setHeightCentimetres(int heightCentimetres) {
        this.heightCentimetres = heightCentimetres;
    }

    public void setWeightPounds(int weightPounds) {
        this.weightPounds = weightPounds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(takingMedications);
        parcel.writeString(medicationsList);
        parcel.writeInt(heightFeet);
        parcel.writeInt(heightInches);
        parcel.writeInt(heightCentimetres);
        parcel.writeInt(weightPounds);

        parcel.writeStringList(allergies);
        parcel.writeStringList(allergiesOther);
        parcel.writeStringList(patientConditions);
        parcel.writeStringList(patientConditionsOther);
        parcel.writeStringList(patientFamilyConditions);
        parcel.writeStringList(patientFamilyConditionsOther);
        parcel.writeStringList(surgeries);
        parcel.writeStringList(surgeriesOther);
    }
}
