/*
 * Holds a medical history record as a Realm-stored object, with @SerializedName giving each
 * field's JSON key for Gson. Smoking, alcohol, medication, height and weight answers are plain
 * fields. Each of four categories (allergies, own conditions, family conditions, surgeries) is
 * split into a main list and an "...Other" list. The constructor gives every list an empty
 * instance so the emptiness checks and the getAll...OrNone joiners can read them without null
 * checks. The list setters then replace contents in place, and the joiners turn each pair into one
 * display string.
 */
package com.torsalia.urbani.model.realm;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;

public class MedicalHistory extends RealmObject {
    /**
     * Separator the four getAll...OrNone methods put between items, both inside each list and
     * between a main list and its Other list.
     */
    public static final String DELIMITER = ", ";

    @SerializedName("smoke_weekly_amount") // int
    private int smokeWeeklyAmount;
    /**
     * Smoking and alcohol answers are kept as text rather than booleans and start at "no" from the
     * constructor; no other value is checked or restricted here.
     */
    @SerializedName("alcohol_consumption") // String
    private String alcoholConsumption;
    @SerializedName("current_smoker") // String
    private String currentSmoker;
    /**
     * Unlike medicationsList, which starts as "", this field gets no default and stays null until
     * it is set or read from JSON.
     */
    @SerializedName("currently_taking_medications") // String
    private String takingMedications;
    @SerializedName("current_medications_list") // String
    private String medicationsList;
    /**
     * Each main list is read together with its Other companion by the isXxxEmpty checks and the
     * getAllXxxOrNone joiners.
     */
    @SerializedName("allergies")
    private RealmList<String> allergies;
    @SerializedName("allergies_other")
    private RealmList<String> allergiesOther;
    @SerializedName("patient_conditions")
    private RealmList<String> patientConditions;
    @SerializedName("patient_conditions_other")
    private RealmList<String> patientConditionsOther;
    @SerializedName("patient_family_conditions")
    private RealmList<String> patientFamilyConditions;
    @SerializedName("patient_family_conditions_other")
    private RealmList<String> patientFamilyConditionsOther;
    @SerializedName("surgical_history")
    private RealmList<String> surgeries;
    @SerializedName("surgical_history_other")
    private RealmList<String> surgeriesOther;
    /**
     * Imperial and metric height are stored independently, as are pounds and kilograms below;
     * nothing in this class converts between them, so setting one leaves the other unchanged.
     */
    @SerializedName("height_in_ft") // int
    private int heightFeet;
    @SerializedName("height_in_in") // int
    private int heightInches;
    @SerializedName("height_in_cm") // int
    private int heightCentimetres;
    @SerializedName("weight") // int
    private int weightPounds;
    @SerializedName("kilograms") // int
    private int weightKilos;

    /**
     * Realm needs this public no-argument constructor, and Gson uses it when one exists, so any
     * key missing from the JSON keeps the default set here: empty lists, an empty medication list
     * string and "no" for smoking and alcohol.
     */
    public MedicalHistory() {
        medicationsList = "";
        allergies = new RealmList<>();
        allergiesOther = new RealmList<>();
        patientConditions = new RealmList<>();
        patientConditionsOther = new RealmList<>();
        patientFamilyConditions = new RealmList<>();
        patientFamilyConditionsOther = new RealmList<>();
        surgeries = new RealmList<>();
        surgeriesOther = new RealmList<>();

        alcoholConsumption = "no";
        currentSmoker = "no";
    }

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

    /**
     * Returns the stored list itself rather than a copy, so changes made through the result change
     * this object's allergies.
     */
    public List<String> getAllergies() {
        return allergies;
    }

    /**
     * Replaces the contents and keeps the list instance; every other list setter below follows the
     * same clear-then-copy steps.
     */
    public void setAllergies(List<String> allergiesList) {
        // The field can still be null if something other than the constructor set it, for example
        // an explicit JSON null read by Gson, so a new list is made in that case.
        if (this.allergies == null) {
            this.allergies = new RealmList<>();
        } else {
            // Clearing in place keeps the same list instance, so references already returned by
            // the getter see the new items. The argument must not be that same stored list:
            // clear() would empty it before addAll copies from it.
            this.allergies.clear();
        }
        this.allergies.addAll(allergiesList);
    }

    public RealmList<String> getAllergiesOther() {
        return allergiesOther;
    }

    public void setAllergiesOther(List<String> allergiesOtherList) {
        if (this.allergiesOther == null) {
            this.allergiesOther = new RealmList<>();
        } else {
            this.allergiesOther.clear();
        }
        this.allergiesOther.addAll(allergiesOtherList);
    }

    public RealmList<String> getPatientConditions() {
        return patientConditions;
    }

    public void setPatientConditions(List<String> patientConditionsList) {
        if (this.patientConditions == null) {
            this.patientConditions = new RealmList<>();
        } else {
            this.patientConditions.clear();
        }
        this.patientConditions.addAll(patientConditionsList);
    }

    public RealmList<String> getPatientConditionsOther() {
        return patientConditionsOther;
    }

    public void setPatientConditionsOther(List<String> patientConditionsOtherList) {
        if (this.patientConditionsOther == null) {
            this.patientConditionsOther = new RealmList<>();
        } else {
            this.patientConditionsOther.clear();
        }
        this.patientConditionsOther.addAll(patientConditionsOtherList);
    }

    public RealmList<String> getPatientFamilyConditions() {
        return patientFamilyConditions;
    }

    public void setPatientFamilyConditions(List<String> patientFamilyConditionsList) {
        if (this.patientFamilyConditions == null) {
            this.patientFamilyConditions = new RealmList<>();
        } else {
            this.patientFamilyConditions.clear();
        }
        this.patientFamilyConditions.addAll(patientFamilyConditionsList);
    }

    public RealmList<String> getPatientFamilyConditionsOther() {
        return patientFamilyConditionsOther;
    }

    public void setPatientFamilyConditionsOther(List<String> patientFamilyConditionsOtherList) {
        if (this.patientFamilyConditionsOther == null) {
            this.patientFamilyConditionsOther = new RealmList<>();
        } else {
            this.patientFamilyConditionsOther.clear();
        }
        this.patientFamilyConditionsOther.addAll(patientFamilyConditionsOtherList);
    }

    public RealmList<String> getSurgeries() {
        return surgeries;
    }

    public void setSurgeries(List<String> surgeriesList) {
        if (this.surgeries == null) {
            this.surgeries = new RealmList<>();
        } else {
            this.surgeries.clear();
        }
        this.surgeries.addAll(surgeriesList);
    }

    public RealmList<String> getSurgeriesOther() {
        return surgeriesOther;
    }

    public void setSurgeriesOther(List<String> surgeriesOtherList) {
        if (this.surgeriesOther == null) {
            this.surgeriesOther = new RealmList<>();
        } else {
            this.surgeriesOther.clear();
        }
        this.surgeriesOther.addAll(surgeriesOtherList);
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

    /**
     * True only when both lists are empty. A main list holding just "none" counts as not empty
     * here, even though getAllAllergiesOrNone reports it as none.
     */
    public boolean isAllergiesEmpty() {
        return this.allergies.isEmpty() && this.allergiesOther.isEmpty();
    }

    public boolean isPatientConditionsEmpty() {
        return this.patientConditions.isEmpty() && this.patientConditionsOther.isEmpty();
    }

    public boolean isPatientFamilyConditionsEmpty() {
        return this.patientFamilyConditions.isEmpty() && this.patientFamilyConditionsOther.isEmpty();
    }

    public boolean isSurgeriesEmpty() {
        return this.surgeries.isEmpty() && this.surgeriesOther.isEmpty();
    }

    /**
     * Builds one display line from both allergy lists, or returns the caller's none text. For
     * example, main ["peanuts", "latex"] with other ["dust"] gives "peanuts, latex, dust", and two
     * empty lists give "".
     */
    public String getAllAllergiesOrNone(String none) {
        // Only the main list is checked, and only when it holds exactly one entry equal to "none".
        // The Other list is then ignored, while ["none", "latex"] is joined as usual.
        if (this.allergies.size() == 1 && TextUtils.equals("none", this.allergies.first())) {
            return none;
        } else {
            // The separator between the two parts is added only when both lists have items, so an
            // empty main list with other ["dust"] gives "dust" with no leading ", ".
            return TextUtils.join(DELIMITER, this.allergies) + (this.allergiesOther.isEmpty()
                    ? ""
                    : (this.allergies.isEmpty() ? "" : DELIMITER) + TextUtils.join(DELIMITER, this.allergiesOther));
        }
    }

    /**
     * Uses the same "none" check and joining rules as getAllAllergiesOrNone, here for the
     * condition lists.
     */
    public String getAllPatientConditionsOrNone(String none) {
        if (this.patientConditions.size() == 1 && TextUtils.equals("none", this.patientConditions.first())) {
            return none;
        } else {
            return TextUtils.join(DELIMITER, this.patientConditions) + (this.patientConditionsOther.isEmpty() ? "" : (this.patientConditions.isEmpty() ? "" : DELIMITER) + TextUtils.join(DELIMITER, this.patientConditionsOther));
        }
    }

    public String getAllPatientFamilyConditionsOrNone(String none) {
        if (this.patientFamilyConditions.size() == 1 && TextUtils.equals("none", this.patientFamilyConditions.first())) {
            return none;
        } else {
            return TextUtils.join(DELIMITER, this.patientFamilyConditions) + (this.patientFamilyConditionsOther.isEmpty() ? "" : (this.patientFamilyConditions.isEmpty() ? "" : DELIMITER) + TextUtils.join(DELIMITER, this.patientFamilyConditionsOther));
        }
    }

    public String getAllSurgeriesOrNone(String none) {
        if (this.surgeries.size() == 1 && TextUtils.equals("none", this.surgeries.first())) {
            return none;
        } else {
            return TextUtils.join(DELIMITER, this.surgeries) + (this.surgeriesOther.isEmpty() ? "" : (this.surgeries.isEmpty() ? "" : DELIMITER) + TextUtils.join(DELIMITER, this.surgeriesOther));
        }
    }
}
