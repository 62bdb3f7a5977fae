/*
 * Carries conference connection settings (host, pin, callee, speciality, ICE server urls and
 * credentials, and a minimize flag) as a Parcelable, so they can be passed between Android
 * components. Callers fill an instance through the setters; writeToParcel then writes the fields
 * in a fixed order, and CREATOR rebuilds an instance through the private Parcel constructor, which
 * reads them back in that same order.
 */
package com.torsalia.urbani.model.conference;

import android.os.Parcel;
import android.os.Parcelable;

public class PexipConferenceData implements Parcelable {

    /**
     * Parcelable requires this static CREATOR; it rebuilds single instances and sizes arrays.
     */
    public static final Parcelable.Creator<PexipConferenceData> CREATOR = new Parcelable.Creator<PexipConferenceData>() {

        public PexipConferenceData createFromParcel(Parcel in) {
            return new PexipConferenceData(in);
        }

        public PexipConferenceData[] newArray(int size) {
            return new PexipConferenceData[size];
        }
    };


    private String host;
    private String pin;
    private String callee;
    private String speciality;

    /**
     * ICE server urls are kept as one string, not a list.
     */
    private String iceUrls;
    private String iceUsername;
    private String iceCredential;

    private boolean isMinimizeAllowed;

    public PexipConferenceData() {

    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must be added at the same
     * position in both, or every later value shifts into the wrong field.
     */
    private PexipConferenceData(Parcel in) {
        this.host = in.readString();
        this.pin = in.readString();
        this.callee= in.readString();
        this.speciality = in.readString();
        this.iceUrls = in.readString();
        this.iceUsername = in.readString();
        this.iceCredential = in.readString();

        // The flag travels as one byte; only 1 reads as true, any other byte as false.
        this.isMinimizeAllowed = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
       parcel.writeString(this.host);
       parcel.writeString(this.pin);
       parcel.writeString(this.callee);
       parcel.writeString(this.speciality);
       parcel.writeString(this.iceUrls);
       parcel.writeString(this.iceUsername);
       parcel.writeString(this.iceCredential);

       // Written last as 1 or 0, matching the final byte read in the Parcel constructor.
       parcel.writeByte((byte) (this.isMinimizeAllowed ? 1 : 0));
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }


    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }



    public boolean isMinimizeAllowed() {
        return isMinimizeAllowed;
    }

    public void setMinimizeAllowed(boolean minimizeAllowed) {
        isMinimizeAllowed = minimizeAllowed;
    }

public String getIceCredential() {
        return iceCredential;
    }

    public void setIceCredential(String iceCredential) {
        this.iceCredential = iceCredential;
    }

    public String getIceUsername() {
        return iceUsername;
    }

    public void setIceUsername(String iceUsername) {
        this.iceUsername = iceUsername;
    }

    public String getIceUrls() {
        return iceUrls;
    }

    public void setIceUrls(String iceUrls) {
        this.iceUrls = iceUrls;
    }
}
