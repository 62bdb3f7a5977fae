/*
 * Holds a patient's medical history as exchanged in JSON through Gson and passed between Android
 * components as a Parcelable. Gson maps each field by its snake_case key and builds objects
 * through the no-argument constructor, so the field initializers stay in place for keys the JSON
 * leaves out. A second constructor copies every value from a MedicalHistory object. The private
 * Parcel constructor rebuilds an instance from what writeToParcel wrote, so both must walk the
 * same sequence of fields. Setters, getters and the MedicalHistory constructor pass list and
 * string references through without copying or validating them.
 */
package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsalia.urbani.model.realm.MedicalHistory;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class MedicalHistoryData implements Parcelable {

    /**
     * No initializer, so this stays null until JSON, a Parcel, a setter or the MedicalHistory
     * constructor supplies it; MedicalHistoryDataPhoenix starts the same key at "no".
     */
    @SerializedName("currently_taking_medications")
    private String takingMedications;

    /**
     * Starts empty rather than null, so a response that omits this key still leaves a non-null
     * string here.
     */
    @SerializedName("current_medications_list")
    private String medicationsList = "";

    /**
     * Each list below starts as an empty ArrayList, so a response that omits its key gives callers
     * an empty list; the Parcel and MedicalHistory constructors replace these instances outright.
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
     * Height and weight are kept in both imperial and metric fields, and nothing in this class
     * converts between them, so each value is copied and parcelled exactly as received and an
     * unset one reads 0.
     */
    @SerializedName("height_in_ft")
    private int heightFeet;

    @SerializedName("height_in_in")
    private int heightInches;

    @SerializedName("height_in_cm")
    private int heightCentimetres;

    @SerializedName("weight")
    private int weightPounds;

    @SerializedName("kilograms")
    private int weightKilos;

    /**
     * Both lifestyle answers default to "no" when the JSON lacks their keys.
     */
    @SerializedName("alcohol_consumption")
    private String alcoholConsumption = "no";

    @SerializedName("current_smoker")
    private String currentSmoker = "no";

    /**
     * A primitive int, so an absent key leaves 0.
     */
    @SerializedName("smoke_weekly_amount")
    private int smokeWeeklyAmount;

    public int getSmokeWeeklyAmount() {
        return smokeWeeklyAmount;
    }

    public void setSmokeWeeklyAmount(int smokeWeeklyAmount) {
        this.smokeWeeklyAmount = smokeWeeklyAmount;
    }

    public String getAlcoholConsumption() {
        return alcoholConsumption;
    }

    public void setAlcoholConsumption(String alcoholConsumption) {
        this.alcoholConsumption = alcoholConsumption;
    }

    public String getCurrentSmoker() {
        return currentSmoker;
    }

    public void setCurrentSmoker(String currentSmoker) {
        this.currentSmoker = currentSmoker;
    }

    /**
     * Gson uses this constructor, and MedicalHistoryResult returns an instance made with it when
     * the server result is empty, so callers then see only the defaults above.
     */
    public MedicalHistoryData() {
    }

    /**
     * Reads in the exact order writeToParcel writes: two strings, five ints, eight string lists,
     * then two strings and an int. Shifting or adding a field on one side only misaligns every
     * value after it. A list written as null comes back as null from createStringArrayList, not as
     * the empty default.
     */
    private MedicalHistoryData(Parcel in) {
        takingMedications = in.readString();
        medicationsList = in.readString();
        heightFeet = in.readInt();
        heightInches = in.readInt();
        heightCentimetres = in.readInt();
        weightPounds = in.readInt();
        weightKilos = in.readInt();

        allergies = in.createStringArrayList();
        allergiesOther = in.createStringArrayList();
        patientConditions = in.createStringArrayList();
        patientConditionsOther = in.createStringArrayList();
        patientFamilyConditions = in.createStringArrayList();
        patientFamilyConditionsOther = in.createStringArrayList();
        surgeries = in.createStringArrayList();
        surgeriesOther = in.createStringArrayList();

        alcoholConsumption = in.readString();
        currentSmoker = in.readString();
        smokeWeeklyAmount = in.readInt();
    }

    /**
     * Copies all eighteen values through the source's getters; lists are assigned as returned, so
     * whether they stay tied to the source depends on MedicalHistory's getters.
     */
    public MedicalHistoryData(MedicalHistory medicalHistory) {
        takingMedications = medicalHistory.getTakingMedications();
        medicationsList = medicalHistory.getMedicationsList();
        heightFeet = medicalHistory.getHeightFeet();
        heightInches = medicalHistory.getHeightInches();
        heightCentimetres = medicalHistory.getHeightCentimetres();
        weightPounds = medicalHistory.getWeightPounds();
        weightKilos = medicalHistory.getWeightKilos();

        allergies = medicalHistory.getAllergies();
        allergiesOther = medicalHistory.getAllergiesOther();
        patientConditions = medicalHistory.getPatientConditions();
        patientConditionsOther = medicalHistory.getPatientConditionsOther();
        patientFamilyConditions = medicalHistory.getPatientFamilyConditions();
        patientFamilyConditionsOther = medicalHistory.getPatientFamilyConditionsOther();
        surgeries = medicalHistory.getSurgeries();
        surgeriesOther = medicalHistory.getSurgeriesOther();

        alcoholConsumption = medicalHistory.getAlcoholConsumption();
        currentSmoker = medicalHistory.getCurrentSmoker();
        smokeWeeklyAmount = medicalHistory.getSmokeWeeklyAmount();
    }

    /**
     * Android calls this static CREATOR to rebuild instances and arrays when reading a Parcel; it
     * delegates to the private Parcel constructor.
     */
    public static final Creator<MedicalHistoryData> CREATOR = new Creator<MedicalHistoryData>() {
        @Override
        public MedicalHistoryData createFromParcel(Parcel in) {
            return new MedicalHistoryData(in);
        }

        @Override
        public MedicalHistoryData[] newArray(int size) {
            return new MedicalHistoryData[size];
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
     * Stores the caller's list itself, so later changes to that list show through here and in any
     * parcel written afterwards; the other list setters behave the same way.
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

    public int getWeightKilos() {
        return weightKilos;
    }

    public void setWeightKilos(int weightKilos) {
        this.weightKilos = weightKilos;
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
        parcel.writeInt(weightKilos);

        parcel.writeStringList(allergies);
        parcel.writeStringList(allergiesOther);
        parcel.writeStringList(patientConditions);
        parcel.writeStringList(patientConditionsOther);
        parcel.writeStringList(patientFamilyConditions);
        parcel.writeStringList(patientFamilyConditionsOther);
        parcel.writeStringList(surgeries);
        parcel.writeStringList(surgeriesOther);

        parcel.writeString(alcoholConsumption);
        parcel.writeString(currentSmoker);
        parcel.writeInt(smokeWeeklyAmount);
    }
}
