/*
 * One past visit: intake and response ids, requesting location, service line, signing provider
 * name, status, and the dates the visit started and was signed. Gson fills it from JSON keys that
 * match the capitalized field names, and it travels between Android components as a Parcelable.
 * writeToParcel writes the dates as epoch milliseconds and the strings as they are, in a fixed
 * order that the Parcel constructor reads back identically.
 */
package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class HistoryVisit implements Parcelable {

    public static final Parcelable.Creator<HistoryVisit> CREATOR = new Parcelable.Creator<HistoryVisit>() {

        public HistoryVisit createFromParcel(Parcel in) {
            return new HistoryVisit(in);
        }

        public HistoryVisit[] newArray(int size) {
            return new HistoryVisit[size];
        }
    };
    /**
     * Gson must turn this value into a java.util.Date, so which date text it accepts depends on
     * how the Gson instance is configured.
     */
    @SerializedName("DateStarted")
    private Date DateStarted;
    @SerializedName("IntakeId")
    private String IntakeId;
    @SerializedName("RequestingLocation")
    private String RequestingLocation;
    @SerializedName("ResponseID")
    private String ResponseID;
    @SerializedName("ServiceLine")
    private String ServiceLine;
    @SerializedName("SigningProviderName")
    private String SigningProviderName;
    @SerializedName("Status")
    private String Status;
    @SerializedName("DateSigned")
    private Date DateSigned;

    /**
     * Empty instance for Gson and for callers, with every field null.
     */
    public HistoryVisit() {
    }

    /**
     * Read order: intake id, response id, start time, provider name, signed time, service line,
     * status, location; it mirrors writeToParcel, not the field declarations.
     */
    protected HistoryVisit(Parcel in) {
        IntakeId = in.readString();
        ResponseID = in.readString();

        // Dates travel as epoch milliseconds. Any value of 0 or below is read back as null, so
        // a null date written as 0 stays null.
        long timeStamp = in.readLong();
        DateStarted = timeStamp > 0 ? new Date(timeStamp) : null;
        SigningProviderName = in.readString();

        // The signed time is read only after the provider name, because the writer puts it there.
        timeStamp = in.readLong();
        DateSigned = timeStamp > 0 ? new Date(timeStamp) : null;
        ServiceLine = in.readString();
        Status = in.readString();
        RequestingLocation = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order requires the same change in the Parcel constructor, or values land
        // in the wrong fields.
        dest.writeString(IntakeId);
        dest.writeString(ResponseID);
        // Null is written as 0 so that the reader's greater-than-zero test restores null.
        dest.writeLong(DateStarted == null ? 0 : DateStarted.getTime());
        dest.writeString(SigningProviderName);
        dest.writeLong(DateSigned == null ? 0 : DateSigned.getTime());
        dest.writeString(ServiceLine);
        dest.writeString(Status);
        dest.writeString(RequestingLocation);
    }

    public Date getDateStarted() {
        return DateStarted;
    }

    public void setDateStarted(Date dateStarted) {
        this.DateStarted = dateStarted;
    }

    public Date getDateSigned() {
        return DateSigned;
    }

    public void setDateSigned(Date dateSigned) {
        this.DateSigned = dateSigned;
    }

    public String getIntakeId() {
        return IntakeId;
    }

    public void setIntakeId(String intakeId) {
        this.IntakeId = intakeId;
    }

    public String getRequestingLocation() {
        return RequestingLocation;
    }

    public void setRequestingLocation(String requestingLocation) {
        this.RequestingLocation = requestingLocation;
    }

    public String getResponseID() {
        return ResponseID;
    }

    public void setResponseID(String responseID) {
        this.ResponseID = responseID;
    }

    public String getServiceLine() {
        return ServiceLine;
    }

    public void setServiceLine(String serviceLine) {
        this.ServiceLine = serviceLine;
    }

    public String getSigningProviderName() {
        return SigningProviderName;
    }

    public void setSigningProviderName(String signingProviderName) {
        this.SigningProviderName = signingProviderName;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        this.Status = status;
    }
}
