/*
 * Describes one service line read by Gson from a servicelines list. It can be passed between
 * Android components as a Parcelable and matched by CommonFilter through its name. Parcel reading
 * and writing must keep the same order: six strings, then four flag bytes. attachmentDisabled is a
 * boxed Boolean so it can be absent in the JSON, but a parcel round trip stores only 0 or 1 for
 * it.
 */
package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsalia.urbani.utils.CommonFilter;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

public final class ServiceLine implements CommonFilter.FilterableItem, Parcelable {
    @SerializedName(value = "serviceline_name")
    private String name;
    @SerializedName(value = "speciality")
    private String speciality;
    /**
     * Kept as the String the JSON supplies; nothing here parses it as a number.
     */
    @SerializedName(value = "display_order")
    private String order;
    @SerializedName(value = "FormType")
    private String formType;
    @SerializedName(value = "customContent")
    private String customContent;
    @SerializedName(value = "customUrl")
    private String customUrl;
    @SerializedName(value = "insurance_enabled")
    private boolean insuranceEnabled;
    @SerializedName(value = "is_pharmacy_enabled")
    private boolean isPharmacyEnabled;
    @SerializedName(value ="MedicalHistoryFormEnabled")
    private boolean medicalHistoryFormEnabled;
    @SerializedName(value ="attachment_disabled")
    private Boolean attachmentDisabled;


    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering either side
     * shifts every later value; for example, swapping the first two reads would put speciality
     * into name.
     */
    protected ServiceLine(Parcel in) {
        name = in.readString();
        speciality = in.readString();
        order = in.readString();
        formType = in.readString();
        customContent = in.readString();
        customUrl = in.readString();
        insuranceEnabled = in.readByte() == 1;
        isPharmacyEnabled = in.readByte() == 1;
        medicalHistoryFormEnabled = in.readByte() == 1;
        // The byte becomes true only for 1. writeToParcel writes 0 for both null and false, so a
        // null value comes back as false.
        if (attachmentDisabled == null){
            attachmentDisabled = new Boolean(in.readByte() == 1);
        } else {
            attachmentDisabled = in.readByte() == 1;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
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

    /**
     * Android uses CREATOR to rebuild instances from a parcel, and newArray returns an array of
     * nulls for the framework to fill.
     */
    public static final Creator<ServiceLine> CREATOR = new Creator<ServiceLine>() {
        @Override
        public ServiceLine createFromParcel(Parcel in) {
            return new ServiceLine(in);
        }

        @Override
        public ServiceLine[] newArray(int size) {
            return new ServiceLine[size];
        }
    };

    public boolean isPharmacyEnabled() {
        return isPharmacyEnabled;
    }

    public void setPharmacyEnabled(boolean pharmacyEnabled) {
        isPharmacyEnabled = pharmacyEnabled;
    }

    @Override
    @NotNull
    public String getFilterValue(){
        // Returns the empty string for a null name, so filter code never receives null.
        return name == null? "" : name;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(speciality);
        dest.writeString(order);
        dest.writeString(formType);
        dest.writeString(customContent);
        dest.writeString(customUrl);
        dest.writeByte((byte) (insuranceEnabled ? 1 : 0));
        dest.writeByte((byte) (isPharmacyEnabled ? 1 : 0));
        dest.writeByte((byte) (medicalHistoryFormEnabled ? 1 : 0));
        // Writes 1 only for a non-null true value, while both null and false give 0. The reading
        // side therefore cannot tell an absent value from false.
        if (attachmentDisabled != null && ! attachmentDisabled.equals(new Boolean(false))){
            dest.writeByte((byte) 1);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public boolean isMedicalHistoryFormEnabled() {
        return medicalHistoryFormEnabled;
    }

    public void setMedicalHistoryFormEnabled(boolean medicalHistoryFormEnabled) {
        this.medicalHistoryFormEnabled = medicalHistoryFormEnabled;
    }

    public Boolean getAttachmentDisabled() {
        return attachmentDisabled;
    }

    public void setAttachmentDisabled(Boolean attachmentDisabled) {
        this.attachmentDisabled = attachmentDisabled;
    }
}
