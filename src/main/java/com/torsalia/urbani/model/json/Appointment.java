/*
 * Appointment details that Gson fills from the JSON keys named in the annotations, and that travel
 * between Android components as a Parcelable. Fields cover service line, exam room, start date,
 * duration, a link id, notes, form type, custom content and URL, plus three feature flags. The
 * parcel order differs from the declaration order, with notes written after the link id, so the
 * protected Parcel constructor and writeToParcel must always change together.
 */
package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class Appointment implements Parcelable {

    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {

        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };


    @SerializedName("serviceline")
    private String serviceLine;
    @SerializedName("notes")
    private String notes;
    @SerializedName("examroom")
    private String examRoom;
    /**
     * The start date stays the raw JSON string; nothing here parses it.
     */
    @SerializedName("start_date")
    private String startDate;
    /**
     * A missing "duration" key leaves 0.
     */
    @SerializedName("duration")
    private int duration;
    /**
     * Keys here mix styles ("AppointmentLinkID", "start_date", "customUrl"), so each annotation
     * must match its JSON key exactly or the field stays at its default.
     */
    @SerializedName("AppointmentLinkID")
    private String appointmentLinkID;

    @SerializedName("FormType")
    private String formType;
    @SerializedName("customContent")
    private String customContent;
    @SerializedName("customUrl")
    private String customUrl;

    /**
     * The three flags read false when their keys are absent.
     */
    @SerializedName("insurance_enabled")
    private boolean insuranceEnabled;

    @SerializedName("is_pharmacy_enabled")
    private boolean isPharmacyEnabled;

    @SerializedName("MedicalHistoryFormEnabled")
    private boolean medicalHistoryFormEnabled;

    /**
     * Read order: service line, exam room, start date, duration, link id, notes, form type, custom
     * content, custom URL, then the three flag bytes; it must mirror writeToParcel.
     */
    protected Appointment(Parcel in) {
        serviceLine = in.readString();
        examRoom = in.readString();
        startDate = in.readString();
        duration = in.readInt();
        appointmentLinkID = in.readString();
        // Notes comes sixth here even though it is declared second, matching its write position.
        notes = in.readString();
        formType = in.readString();
        customContent = in.readString();
        customUrl = in.readString();


        // Each flag is one byte in the order insurance, pharmacy, medical history; only 1 reads as
        // true.
        insuranceEnabled = in.readByte() == 1;
        isPharmacyEnabled = in.readByte() == 1;
        medicalHistoryFormEnabled = in.readByte() == 1;
    }

    public String getServiceLine() {
        return serviceLine;
    }

    public void setServiceLine(String serviceLine) {
        this.serviceLine = serviceLine;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getExamRoom() {
        return examRoom;
    }

    public void setExamRoom(String examRoom) {
        this.examRoom = examRoom;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getAppointmentLinkID() {
        return appointmentLinkID;
    }

    public void setAppointmentLinkID(String appointmentLinkID) {
        this.appointmentLinkID = appointmentLinkID;
    }

    public String getFormType() {
        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public String getCustomContent() {
        return customContent;
    }

    public void setCustomContent(String customContent) {
        this.customContent = customContent;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public void setCustomUrl(String customUrl) {
        this.customUrl = customUrl;
    }

    public boolean isInsuranceEnabled() {
        return insuranceEnabled;
    }

    public void setInsuranceEnabled(boolean insuranceEnabled) {
        this.insuranceEnabled = insuranceEnabled;
    }

    public boolean isPharmacyEnabled() {
        return isPharmacyEnabled;
    }

    public void setPharmacyEnabled(boolean pharmacyEnabled) {
        isPharmacyEnabled = pharmacyEnabled;
    }

    public boolean isMedicalHistoryFormEnabled() {
        return medicalHistoryFormEnabled;
    }

    public void setMedicalHistoryFormEnabled(boolean medicalHistoryFormEnabled) {
        this.medicalHistoryFormEnabled = medicalHistoryFormEnabled;
    }

    /**
     * Empty instance for Gson and for callers, with strings null, duration 0 and flags false.
     */
    public Appointment() {
    }

    /**
     * 0 declares that the parcel contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The string and int writes follow the same sequence the Parcel constructor reads.
        dest.writeString(serviceLine);
        dest.writeString(examRoom);
        dest.writeString(startDate);
        dest.writeInt(duration);
        dest.writeString(appointmentLinkID);
        dest.writeString(notes);
        dest.writeString(formType);
        dest.writeString(customContent);
        dest.writeString(customUrl);

        // Flags become 1 or 0 bytes, written after every string so the reader finds them last.
        dest.writeByte((byte) (this.insuranceEnabled ? 1 : 0));
        dest.writeByte((byte) (this.isPharmacyEnabled ? 1 : 0));
        dest.writeByte((byte) (this.medicalHistoryFormEnabled ? 1 : 0));
    }
}
