/*
 * Holds per-partner settings that Gson fills from a configuration object, mapping each JSON key
 * onto a field through SerializedName and exposing it through a getter and setter pair. Nested
 * objects are parsed into DarkFeatures, ConfigValue, PartnerColors and a list of LanguageEntry. A
 * key missing from the JSON leaves a primitive field at 0 or false and an object field null. Only
 * the getters for the demographics flag and the file size limit replace null with a default.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class PartnerConfig {
    @SerializedName(value="tokboxapikey")
    private String tokboxapikey;
    @SerializedName(value = "FileSizeLimit")
    private Long FileSizeLimit;
    @SerializedName(value = "DemographicsEditableForPatients")
    private Integer DemographicsEditableForPatients;
    @SerializedName(value = "CustomerDashBoardType")
    private String AllowUnscheduledVisits;
    @SerializedName(value = "ShowPharmacySearchStep")
    private int ShowPharmacySearchStep;
    @SerializedName(value = "darkFeatures")
    private DarkFeatures darkFeatures;
    @SerializedName(value = "allowUserRegistration")
    private boolean allowUserRegistration;
    @SerializedName(value ="phoneMatch")
    private ConfigValue phoneRegExp;
    @SerializedName(value ="phoneError")
    private ConfigValue phoneError;
    @SerializedName(value ="phonePlaceholder")
    private ConfigValue phonePlaceholder;
    @SerializedName(value ="doctorGreeting")
    private String welcomeString;
    @SerializedName(value="color")
    private PartnerColors partnerColors;
    @SerializedName(value = "SupportedLanguages")
    private ArrayList<LanguageEntry> SupportedLanguages;
    @SerializedName(value = "required_password_lenght")
    private int PasswordLength;
    @SerializedName(value ="MedicalHistoryFormEnabled")
    private int MedicalHistoryFormEnabled;
    @SerializedName(value ="no_attachments")
    private boolean noAttachments;

    public String getWelcomeString() {
        return welcomeString;
    }

    public void setWelcomeString(String welcomeString) {
        this.welcomeString = welcomeString;
    }

    public ConfigValue getPhoneRegExp() {
        return phoneRegExp;
    }

    public void setPhoneRegExp(ConfigValue phoneRegExp) {
        this.phoneRegExp = phoneRegExp;
    }

    public ConfigValue getPhoneError() {
        return phoneError;
    }

    public void setPhoneError(ConfigValue phoneError) {
        this.phoneError = phoneError;
    }

    public ConfigValue getPhonePlaceholder() {
        return phonePlaceholder;
    }

    public void setPhonePlaceholder(ConfigValue phonePlaceholder) {
        this.phonePlaceholder = phonePlaceholder;
    }

    public boolean getAllowUserRegistration() {
        return allowUserRegistration;
    }

    public void setAllowUserRegistration(boolean allowUserRegistration) {
        this.allowUserRegistration = allowUserRegistration;
    }

    public DarkFeatures getDarkFeatures() {
        return darkFeatures;
    }

    public void setDarkFeatures(DarkFeatures darkFeatures) {
        this.darkFeatures = darkFeatures;
    }

    public int getShowPharmacySearchStep() {
        return ShowPharmacySearchStep;
    }

    public void setShowPharmacySearchStep(int showPharmacySearchStep) {
        ShowPharmacySearchStep = showPharmacySearchStep;
    }

    public String getAllowUnscheduledVisits() {
        return AllowUnscheduledVisits;
    }

    public void setAllowUnscheduledVisits(String allowUnscheduledVisits) {
        AllowUnscheduledVisits = allowUnscheduledVisits;
    }

    /**
     * The field is a boxed Integer so a missing key can be told apart from 0. Null maps to 1, so
     * an absent key gives 1 while an explicit 0 gives 0. The setter takes an int, so after any set
     * call the null branch no longer applies.
     */
    public int getDemographicsEditableForPatients() {
        return DemographicsEditableForPatients == null ? 1 : DemographicsEditableForPatients;
    }

    public void setDemographicsEditableForPatients(int demographicsEditableForPatients) {
        DemographicsEditableForPatients = demographicsEditableForPatients;
    }

    public void setFileSizeLimit(Long fileSizeLimit) {
        FileSizeLimit = fileSizeLimit;
    }

    /**
     * Null maps to -1. The int -1 and the unboxed value are promoted to long and boxed again, so
     * an absent key gives -1 and a value of 5000000 gives 5000000.
     */
    public Long getFileSizeLimit() {
        return FileSizeLimit == null ? -1 : FileSizeLimit;
    }

    public String getTokboxapikey() { return tokboxapikey; }

    public void setTokboxapikey(String tokboxapikey) { this.tokboxapikey = tokboxapikey; }

    public PartnerColors getPartnerColors() {
        return partnerColors;
    }

    public void setPartnerColors(PartnerColors partnerColors) {
        this.partnerColors = partnerColors;
    }

    public ArrayList<LanguageEntry> getSupportedLanguages() {
        return SupportedLanguages;
    }

    public void setSupportedLanguages(ArrayList<LanguageEntry> supportedLanguages) {
        SupportedLanguages = supportedLanguages;
    }

    public int getPasswordLength() {
        return PasswordLength;
    }

    public void setPasswordLength(int passwordLength) {
        PasswordLength = passwordLength;
    }

    public int getMedicalHistoryFormEnabled() {
        return MedicalHistoryFormEnabled;
    }

    public void setMedicalHistoryFormEnabled(int medicalHistoryFormEnabled) {
        MedicalHistoryFormEnabled = medicalHistoryFormEnabled;
    }

    /**
     * Filled from the no_attachments key, and false when that key is missing.
     */
    public boolean isNoAttachments() {
        return noAttachments;
    }

    public void setNoAttachments(boolean noAttachments) {
        this.noAttachments = noAttachments;
    }
}
