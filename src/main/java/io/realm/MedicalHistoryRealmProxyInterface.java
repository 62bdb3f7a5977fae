/*
 * Declares the accessor pairs through which a medical history record's fields are read and
 * written. Each field has a realmGet$ method returning its value and a realmSet$ method taking a
 * value of the same type. The fields are plain Strings, ints and RealmList<String> collections.
 */
package io.realm;

public interface MedicalHistoryRealmProxyInterface {
    public String realmGet$currentSmoker();
    public void realmSet$currentSmoker(String value);
    public String realmGet$takingMedications();
    public void realmSet$takingMedications(String value);
    public String realmGet$medicationsList();
    public void realmSet$medicationsList(String value);
    /**
     * Height and weight each appear in two unit systems as separate int fields: feet plus inches
     * or centimetres, and pounds or kilos. Nothing here links them, so a caller changing one must
     * set the other itself.
     */
    public int realmGet$heightFeet();
    public void realmSet$heightFeet(int value);
    public int realmGet$heightInches();
    public void realmSet$heightInches(int value);
    public int realmGet$heightCentimetres();
    public void realmSet$heightCentimetres(int value);
    public int realmGet$weightPounds();
    public void realmSet$weightPounds(int value);
    public int realmGet$weightKilos();
    public void realmSet$weightKilos(int value);
    public int realmGet$smokeWeeklyAmount();
    public void realmSet$smokeWeeklyAmount(int value);
    public String realmGet$alcoholConsumption();
    public void realmSet$alcoholConsumption(String value);
    /**
     * Each condition, surgery and allergy list is paired with an Other list of the same
     * RealmList<String> type, and the two are read and replaced independently.
     */
    public RealmList<String> realmGet$patientConditions();
    public void realmSet$patientConditions(RealmList<String> value);
    public RealmList<String> realmGet$patientConditionsOther();
    public void realmSet$patientConditionsOther(RealmList<String> value);
    public RealmList<String> realmGet$patientFamilyConditions();
    public void realmSet$patientFamilyConditions(RealmList<String> value);
    public RealmList<String> realmGet$patientFamilyConditionsOther();
    public void realmSet$patientFamilyConditionsOther(RealmList<String> value);
    public RealmList<String> realmGet$surgeries();
    public void realmSet$surgeries(RealmList<String> value);
    public RealmList<String> realmGet$surgeriesOther();
    public void realmSet$surgeriesOther(RealmList<String> value);
    public RealmList<String> realmGet$allergies();
    public void realmSet$allergies(RealmList<String> value);
    public RealmList<String> realmGet$allergiesOther();
    public void realmSet$allergiesOther(RealmList<String> value);
}
