/*
 * Gson maps one visit's JSON object onto these fields through the @SerializedName keys, both when
 * it parses a visit and when it writes one (VisitSetData nests it under "intake"). The getters and
 * setters only read or replace single fields. Because the class extends PharmacyDetailsData, Gson
 * also reads and writes that superclass's fields in the same JSON object, so no key here may
 * repeat one declared there, or Gson rejects the class. Several Java names differ from their keys
 * (doctorsSpec is "serviceline", reason is "chiefcomplaint", attachments is "discharge"), so
 * search by key when matching server JSON.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Class contains all setters and getters for all information about an Visit
 *
 */
public final class VisitData extends PharmacyDetailsData {

    /**
     * Gson matches annotated names exactly and case-sensitively, so the mixed capitalisation of
     * keys such as "AppointmentLinkID", "IntakeID" and "State" must be kept as written.
     */
    @SerializedName("AppointmentLinkID")
    private String appointmentId;
    /**
     * Stored under the key "serviceline", although the field and accessors call it doctorsSpec.
     */
    @SerializedName("serviceline")
    private String doctorsSpec;
    @SerializedName("callbacknumber")
    private String callbackNumber;
    @SerializedName("chiefcomplaint")
    private String reason;
    @SerializedName("additionalnotesurgentcare")
    private String comments;
    @SerializedName("operation")
    private String operation;
    @SerializedName("coupon_code")
    private String couponCode;
    @SerializedName("IntakeID")
    private String intakeId;
    @SerializedName("transactionid")
    private String transactionId;
    @SerializedName("AssignerName")
    private String assignerName;
    /**
     * A primitive float, so when the key is missing Gson leaves it at 0.0 and a zero cannot be
     * told from an absent amount; Gson also always writes it on output, while its default settings
     * omit null Strings.
     */
    @SerializedName("coPayAmount")
    private float coPayAmount;
    @SerializedName("examroom")
    private String examroom;
    /**
     * The "State" and "Country" keys are reached through getVisitState/setVisitState and
     * getVisitCountry/setVisitCountry, not getState or getCountry, so search for those names when
     * tracing them.
     */
    @SerializedName("State")
    private String state;
    @SerializedName("status")
    private String status;
    @SerializedName("City")
    private String city;
    /**
     * Null when the key is absent; the getter returns this same array, so changes to its elements
     * change this object.
     */
    @SerializedName("files")
    private FileEntry[] files;
    @SerializedName("Country")
    private String country;
    /**
     * How the text becomes a Date depends on the date format of the Gson instance that parses it;
     * text it cannot parse makes the whole parse fail.
     */
    @SerializedName("created_at")
    private Date dateCreate;
    @SerializedName("updated_at")
    private Date dateUpdate;
    /**
     * Kept as a raw JsonArray under the key "discharge", so its elements are never bound to a
     * model class and keep whatever structure the server sends.
     */
    @SerializedName("discharge")
    private JsonArray attachments;
    /**
     * Holds Base64 text as a plain String; nothing in this class decodes it.
     */
    @SerializedName("base64_pdf")
    private String visitSummaryBase64;
    /**
     * Primitive like coPayAmount: a missing key reads as false, and false is always written out.
     */
    @SerializedName("survey_filled")
    private boolean isSurveyFilled;
    @SerializedName("ccd_document")
    private String ccdDocument;
    @SerializedName("customUrl")
    private String customUrl;
    @SerializedName("customContent")
    private String customContent;

    @SerializedName("pdf_url")
    private String pdfUrl;

    @SerializedName("MedicalHistoryFormEnabled")
    private boolean medicalHistoryFormEnabled;

    /**
     * facilityId, facilityName, address1, address2 and zipCode have setters but no getters, so
     * other code reaches their values only through Gson, which reads them from JSON or writes them
     * to it.
     */
    @SerializedName("facility_id")
    private String facilityId;

    @SerializedName("facility_name")
    private String facilityName;

    /**
     * Parsed as a nested InsuranceData object under "insurance_model"; null if the key is absent.
     */
    @SerializedName("insurance_model")
    private InsuranceData insuranceData;

    @SerializedName("address1")
    private String address1;

    @SerializedName("address2")
    private String address2;

    @SerializedName("postal_code")
    private String zipCode;

    /**
     * visit_summary, care_plan, diagnosis and prescriptions have getters but no setters, so only
     * Gson parsing fills them.
     */
    @SerializedName("visit_summary")
    private String visit_summary;

    @SerializedName("care_plan")
    private String care_plan;

    @SerializedName("diagnosis")
    private String diagnosis;

    @SerializedName("prescriptions")
    private String prescriptions;

    public String getCarePlan() {
        return care_plan;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public String getPrescriptions() {
        return prescriptions;
    }

    public String getVisitSummary() {
        return visit_summary;
    }

    public String getDoctorsSpec() {
        return doctorsSpec;
    }

    public void setDoctorsSpec(String doctorsSpec) {
        this.doctorsSpec = doctorsSpec;
    }

    public String getCallbackNumber() {
        return callbackNumber;
    }

    public void setCallbackNumber(String callbackNumber) {
        this.callbackNumber = callbackNumber;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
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

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public float getCoPayAmount() {
        return coPayAmount;
    }

    public void setCoPayAmount(float coPayAmount) {
        this.coPayAmount = coPayAmount;
    }

    public String getExamroom() {
        return examroom;
    }

    public void setExamroom(String examroom) {
        this.examroom = examroom;
    }

    public String getVisitState() {
        return state;
    }

    public void setVisitState(String state) {
        this.state = state;
    }

    public String getAssignerName() {
        return assignerName;
    }

    public void setAssignerName(String assignerName) {
        this.assignerName = assignerName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public FileEntry[] getFiles() {
        return files;
    }

    public void setFiles(FileEntry[] files) {
        this.files = files;
    }

    public void setVisitCountry(String country) {
        this.country = country;
    }

    public String getVisitCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Date getDateCreate() {
        return dateCreate;
    }

    public Date getDateUpdate() {
        return dateUpdate;
    }

    public void setDateCreate(Date date) {
        this.dateCreate = date;
    }

    public void setDateUpdate(Date date) {
        this.dateUpdate = date;
    }

    /**
     * Returns the array's JSON text instead of the array: a two-element string array becomes
     * ["a","b"]. Returns null when no array is stored, and builds a new String on each call.
     */
    public String getAttachments() {
        return attachments != null ? attachments.toString() : null;
    }

    /**
     * Stores the passed array itself, so later changes to it also change what getAttachments
     * returns.
     */
    public void setAttachments(JsonArray attachments) {
        this.attachments = attachments;
    }

    public String getVisitSummaryBase64() {
        return visitSummaryBase64;
    }

    public void setVisitSummaryBase64(String visitSummaryBase64) {
        this.visitSummaryBase64 = visitSummaryBase64;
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

    public String getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getCustomContent() {
        return customContent;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public void setCustomContent(String customContent) {
        this.customContent = customContent;
    }

    public void setCustomUrl(String customUrl) {
        this.customUrl = customUrl;
    }

    public InsuranceData getInsuranceData() {
        return insuranceData;
    }

    public void setInsuranceData(InsuranceData insuranceData) {
        this.insuranceData = insuranceData;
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

    public void setFacilityId(String facility_id) {
        this.facilityId = facility_id;
    }

    public void setFacilityName(String facility_name) {
        this.facilityName = facility_name;
    }

    public void setAddress1(String address_1) {
        this.address1 = address_1;
    }

    public void setAddress2(String address_2) {
        this.address2 = address_2;
    }

    public void setZipCode(String postal_code) {
        this.zipCode = postal_code;
    }

    /**
     * These consent fields are public, so code can read and write them directly past the accessors
     * below; Gson maps them by their keys just like the private fields.
     */
    @SerializedName("consent_first_name")
    public String minorFirstName;

    @SerializedName("consent_last_name")
    public String minorLastName;

    @SerializedName("is_consent_agreed")
    public boolean isConsent;

    public String getMinorFirstName() {
        return minorFirstName;
    }

    public void setMinorFirstName(String minorFirstName) {
        this.minorFirstName = minorFirstName;
    }

    public String getMinorLastName() {
        return minorLastName;
    }

    public void setMinorLastName(String minorLastName) {
        this.minorLastName = minorLastName;
    }

    /**
     * Returns the value of "is_consent_agreed"; a missing key reads as false.
     */
    public boolean getIsConsent() {
        return isConsent;
    }

    public void setIsConsent(boolean isConsent) {
        this.isConsent = isConsent;
    }
}
