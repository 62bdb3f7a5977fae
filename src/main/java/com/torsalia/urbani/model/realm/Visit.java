/*
 * Defines a Realm-persisted record of one visit: facility and location details, the pharmacy
 * choice, insurance holder data, clinical text such as the diagnosis and summary, a status,
 * timestamps and a list of attached file entries. Each field is reached through a plain getter and
 * setter pair that stores or returns the value as given, with no validation, conversion or derived
 * state. The two exceptions are the constructor, which seeds an empty file list, and setMinorName,
 * which writes only the first-name field. The five string constants at the top are the status
 * values the class names, but setStatus accepts any string, and instances are stored in Realm
 * keyed by their long id.
 */
package com.torsalia.urbani.model.realm;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Extending RealmObject makes each field a stored Realm column named after the field, so renaming
 * a field such as caryPlan changes the schema, not just the Java code. On a managed instance the
 * setters write to the database, which Realm permits only inside a write transaction.
 */
public class Visit extends RealmObject {

    /**
     * Status strings the class names for its status field; setStatus stores whatever it receives,
     * so CONSULT_COMPLETED.equals(getStatus()) is true only when that exact string was stored, and
     * false when status is null.
     */
    public static final String CONSULT_STARTED = "ConsultStarted";
    public static final String CONSULT_REQUESTED = "ConsultRequested";
    public static final String CONSULT_CANCELLED = "ConsultCancelled";
    public static final String CONSULT_ASSIGNED = "ConsultAssigned";
    public static final String CONSULT_COMPLETED = "ConsultCompleted";

    /**
     * Realm primary key, so two stored visits cannot share an id; saving a visit whose id is
     * already stored either fails or overwrites the earlier row, depending on the Realm call used.
     * A long defaults to 0, so every instance whose id was never set carries id 0.
     */
    @PrimaryKey
    private long id;

    private String facilityAddress1;
    private String facilityAddress2;
    private String facilityId;
    private String facilityName;
    private String pharmacyZipCode;
    private String country;
    private String state;
    private String city;
    private String zipCode;
    /**
     * Read and written by getCarePlan and setCarePlan; the accessor names differ from this field,
     * and the stored column follows the field name.
     */
    private String caryPlan;
    private String assignerName;
    private String diagnosis;
    private String pharmacyId;
    private String pharmacy;
    private String pharmacyCity;
    private String pharmacyState;
    private String comments;
    private String reason;
    private String callBackPhone;
    /**
     * Kept apart from callBackPhone: setCallBackPhone does not touch this flag, which stays false
     * until setCallBackPhoneUpdated(true) is called.
     */
    private boolean callBackPhoneUpdated;
    private String visitSummary;
    /**
     * Stored independently of visitSummary; nothing here encodes one into the other, so the two
     * can disagree if only one is set.
     */
    private String visitSummaryBase64;
    /**
     * File entries held by this visit; getFiles returns this list itself, so adding to or removing
     * from the returned list changes the visit.
     */
    private RealmList<RealmFileEntry> files;
    /**
     * A single string kept separately from the files list; setAttachments and setFiles never touch
     * each other's field.
     */
    private String attachments;
    private String prescriptions;
    private String couponCode;
    private String intakeId;
    /**
     * Defaults to 0 until set; a float cannot hold most decimal cent values exactly, so 12.10 is
     * stored as the nearest float value.
     */
    private float coPayAmount;
    private String serviceLine;
    private String formType;
    private String pharmacyAddress;
    private String transactionId;
    private String status;
    /**
     * Neither date is filled in automatically; both stay null until set, and dateUpdate is not
     * refreshed when other setters run.
     */
    private Date dateCreate;
    private Date dateUpdate;
    /**
     * The field name starts with "is" while its accessors are isSurveyFilled and setSurveyFilled;
     * isPharmacyEnabled and isNotEmergencyVisit follow the same pattern, and the stored column
     * keeps the field name.
     */
    private boolean isSurveyFilled;
    private String ccdDocument;
    private String appointmentId;
    private String customContent;
    private String customUrl;
    private String insuranceFirstName;
    private String insuranceLastName;
    private Date insuranceBirthdate;
    private String insuranceMemberId;
    private String insurancePlan;
    private String insuranceHolder;
    private String insuranceHolderOther;
    private boolean insuranceEnabled;
    private boolean isPharmacyEnabled;
    private String pdfUrl;
    private boolean medicalHistoryFormEnabled;
    private String chiefComplaintCode;
    private boolean isNotEmergencyVisit;
    /**
     * These flags are stored apart from country and state; setting a flag copies no facility value
     * into those fields.
     */
    private boolean usedFacilityCountry;
    private boolean usedFacilityState;
    private boolean attachmentDisabled;

    /**
     * Unlike every other field, the two minor-name fields are public, so they can be read or
     * written without their accessors.
     */
    public String minorFirstName;

    public String minorLastName;

    /**
     * Realm needs a public no-argument constructor; this one starts files as an empty unmanaged
     * list, so getFiles on a new instance returns an empty list rather than null.
     */
    public Visit() {
        setFiles(new RealmList<>());
    }

    public String getFacilityAddress1() {
        return facilityAddress1;
    }

    public void setFacilityAddress1(String facilityAddress1) {
        this.facilityAddress1 = facilityAddress1;
    }

    public String getFacilityAddress2() {
        return facilityAddress2;
    }

    public void setFacilityAddress2(String facilityAddress2) {
        this.facilityAddress2 = facilityAddress2;
    }

    public String getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(String facilityId) {
        this.facilityId = facilityId;
    }

    public String getFacilityName() {
        return facilityName;
    }

    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public String getPharmacyZipCode() {
        return pharmacyZipCode;
    }

    public void setPharmacyZipCode(String pharmacyZipCode) {
        this.pharmacyZipCode = pharmacyZipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Returns the value held in the caryPlan field.
     */
    public String getCarePlan() {
        return caryPlan;
    }

    public void setCarePlan(String caryPlan) {
        this.caryPlan = caryPlan;
    }

    public String getVisitSummary() {
        return visitSummary;
    }

    public void setVisitSummary(String visitSummary) {
        this.visitSummary = visitSummary;
    }

    public String getPrescriptions() {
        return prescriptions;
    }

    public void setPrescriptions(String prescriptions) {
        this.prescriptions = prescriptions;
    }

    public String getAssignerName() {
        return assignerName;
    }

    public void setAssignerName(String assignerName) {
        this.assignerName = assignerName;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public void setDiagnosis(String diagnosis) {
        this.diagnosis = diagnosis;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public void setPharmacyId(String pharmacyId) {
        this.pharmacyId = pharmacyId;
    }

    public String getPharmacy() {
        return pharmacy;
    }

    public void setPharmacy(String pharmacy) {
        this.pharmacy = pharmacy;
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

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCallBackPhone() {
        return callBackPhone;
    }

    public void setCallBackPhone(String callBackPhone) {
        this.callBackPhone = callBackPhone;
    }

    /**
     * Uses a get prefix for a boolean, as getAttachmentDisabled does, while most other flags use
     * an is prefix.
     */
    public boolean getCallBackPhoneUpdated() {
        return callBackPhoneUpdated;
    }

    public void setCallBackPhoneUpdated(boolean callBackPhoneUpdated) {
        this.callBackPhoneUpdated = callBackPhoneUpdated;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getIntakeId() {
        return intakeId;
    }

    public void setIntakeId(String intakeId) {
        this.intakeId = intakeId;
    }

    /**
     * Returns 0.0f when no amount was set, which cannot be told apart from a real zero co-pay.
     */
    public float getCoPayAmount() {
        return coPayAmount;
    }

    public void setCoPayAmount(float coPayAmount) {
        this.coPayAmount = coPayAmount;
    }

    public long getId() {
        return id;
    }

    /**
     * Realm does not allow changing the primary key of an object already stored, so the id has to
     * be set before the visit is first saved.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getServiceLine() {
        return serviceLine;
    }

    public void setServiceLine(String serviceLine) {
        this.serviceLine = serviceLine;
    }

    public String getFormType() {
        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getPharmacyAddress() {
        return pharmacyAddress;
    }

    public void setPharmacyAddress(String pharmacyAddress) {
        this.pharmacyAddress = pharmacyAddress;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Stores any string, including null or a value outside the CONSULT_ constants; this class
     * enforces no order of status changes.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public Date getDateCreate() {
        return dateCreate;
    }

    public void setDateCreate(Date dateCreate) {
        this.dateCreate = dateCreate;
    }

    public Date getDateUpdate() {
        return dateUpdate;
    }

    public void setDateUpdate(Date dateUpdate) {
        this.dateUpdate = dateUpdate;
    }

    /**
     * The Base64 text is stored as given; this setter neither encodes nor checks it, and
     * visitSummary is left unchanged.
     */
    public void setVisitSummaryBase64(String visitSummaryBase64) {
        this.visitSummaryBase64 = visitSummaryBase64;
    }

    public String getVisitSummaryBase64() {
        return visitSummaryBase64;
    }

    public String getAttachments() {
        return attachments;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }


    public RealmList<RealmFileEntry> getFiles() {
        return files;
    }

    /**
     * Replaces the list reference; passing null makes getFiles return null, undoing the empty
     * default set by the constructor.
     */
    public void setFiles(RealmList<RealmFileEntry> files) {
        this.files = files;
    }

    public boolean isSurveyFilled() {
        return isSurveyFilled;
    }

    public void setSurveyFilled(boolean surveyFilled) {
        isSurveyFilled = surveyFilled;
    }

    public String getCcdDocument() {
        return ccdDocument;
    }

    public void setCcdDocument(String ccdDocument) {
        this.ccdDocument = ccdDocument;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getAppointmentId() {
        return appointmentId;
    }

    public String getCustomContent() {
        return customContent;
    }

    public void setCustomContent(String customContent) {
        this.customContent = customContent;
    }

    public void setCustomUrl(String customUrl) {
        this.customUrl = customUrl;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public boolean isInsuranceEnabled() {
        return insuranceEnabled;
    }

    public void setInsuranceEnabled(boolean insuranceEnabled) {
        this.insuranceEnabled = insuranceEnabled;
    }

    public String getInsuranceFirstName() {
        return insuranceFirstName;
    }

    public void setInsuranceFirstName(String insuranceFirstName) {
        this.insuranceFirstName = insuranceFirstName;
    }

    public String getInsuranceLastName() {
        return insuranceLastName;
    }

    public void setInsuranceLastName(String insuranceLastName) {
        this.insuranceLastName = insuranceLastName;
    }

    public Date getInsuranceBirthdate() {
        return insuranceBirthdate;
    }

    /**
     * The Date is stored as given, including any time-of-day part.
     */
    public void setInsuranceBirthdate(Date insuranceBirthdate) {
        this.insuranceBirthdate = insuranceBirthdate;
    }

    public String getInsuranceMemberId() {
        return insuranceMemberId;
    }

    public void setInsuranceMemberId(String insuranceMemberId) {
        this.insuranceMemberId = insuranceMemberId;
    }

    public String getInsurancePlan() {
        return insurancePlan;
    }

    public void setInsurancePlan(String insurancePlan) {
        this.insurancePlan = insurancePlan;
    }

    public String getInsuranceHolder() {
        return insuranceHolder;
    }

    public void setInsuranceHolder(String insuranceHolder) {
        this.insuranceHolder = insuranceHolder;
    }

    public String getInsuranceHolderOther() {
        return insuranceHolderOther;
    }

    public void setInsuranceHolderOther(String insuranceHolderOther) {
        this.insuranceHolderOther = insuranceHolderOther;
    }

    public boolean isPharmacyEnabled() {
        return isPharmacyEnabled;
    }

    public void setPharmacyEnabled(boolean pharmacyEnabled) {
        isPharmacyEnabled = pharmacyEnabled;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public boolean isMedicalHistoryFormEnabled() {
        return medicalHistoryFormEnabled;
    }

    public void setMedicalHistoryFormEnabled(boolean medicalHistoryFormEnabled) {
        this.medicalHistoryFormEnabled = medicalHistoryFormEnabled;
    }

    public String getChiefComplaintCode() {
        return chiefComplaintCode;
    }

    public void setChiefComplaintCode(String code) {
        this.chiefComplaintCode = code;
    }

    /**
     * Reads the stored flag directly; a new instance returns false here because booleans default
     * to false.
     */
    public boolean isNotEmergencyVisit() {
        return isNotEmergencyVisit;
    }

    /**
     * The argument is stored as given. Passing true marks the visit as not an emergency.
     */
    public void setNotEmergencyVisit(boolean notEmergencyVisit) {
        isNotEmergencyVisit = notEmergencyVisit;
    }

    public boolean isUsedFacilityCountry() {
        return usedFacilityCountry;
    }

    public void setUsedFacilityCountry(boolean usedFacilityCountry) {
        this.usedFacilityCountry = usedFacilityCountry;
    }

    public boolean isUsedFacilityState() {
        return usedFacilityState;
    }

    public void setUsedFacilityState(boolean usedFacilityState) {
        this.usedFacilityState = usedFacilityState;
    }

    /**
     * A boolean accessor with a get prefix; it returns false until setAttachmentDisabled(true) is
     * called.
     */
    public boolean getAttachmentDisabled() {
        return attachmentDisabled;
    }

    public void setAttachmentDisabled(boolean attachmentDisabled) {
        this.attachmentDisabled = attachmentDisabled;
    }

    /**
     * Stores the whole argument in minorFirstName and leaves minorLastName unchanged; for example,
     * setMinorName("first last") makes getMinorFirstName() return "first last" while
     * getMinorLastName() stays null on a new instance.
     */
    public void setMinorName(String minorName) {
        this.minorFirstName = minorName;
    }

    public String getMinorFirstName() {
        return minorFirstName;
    }

    /**
     * Writes the same field as setMinorName, so whichever of the two runs last decides the stored
     * first name.
     */
    public void setMinorFirstName(String minorFirstName) {
        this.minorFirstName = minorFirstName;
    }

    public String getMinorLastName() {
        return minorLastName;
    }

    /**
     * Besides direct access to the public field, this is the only way the last name gets set;
     * setMinorName never fills it.
     */
    public void setMinorLastName(String minorLastName) {
        this.minorLastName = minorLastName;
    }
}
