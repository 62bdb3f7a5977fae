/*
 * Gson fills the six string fields from one pharmacy in a search result. writeToParcel and the
 * Parcel constructor write and read those fields in one fixed order, so an instance can travel in
 * an Intent or Bundle. There are getters only, so after creation an instance changes only through
 * Gson or by being unparceled.
 */
package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One pharmacy of a search result, passed to the pharmacy list as a Parcelable.
 */
public final class PharmacyData implements Parcelable {

    /**
     * Android looks up this public static field by the exact name CREATOR to rebuild single
     * instances and arrays when it unparcels them.
     */
    public static final Parcelable.Creator<PharmacyData> CREATOR = new Parcelable.Creator<PharmacyData>() {

        public PharmacyData createFromParcel(Parcel in) {
            return new PharmacyData(in);
        }

        public PharmacyData[] newArray(int size) {
            return new PharmacyData[size];
        }
    };

    @SerializedName("pharmacy_id")
    private String pharmacyId;
    @SerializedName("name")
    private String name;
    @SerializedName("address1")
    private String address1;
    @SerializedName("city")
    private String city;
    @SerializedName("state")
    private String state;
    @SerializedName("zip")
    private String zip;

    /**
     * Read order must match writeToParcel.
     */
    protected PharmacyData(Parcel in) {
        pharmacyId = in.readString();
        name = in.readString();
        address1 = in.readString();
        city = in.readString();
        state = in.readString();
        zip = in.readString();
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is id, name, address1, city, state, zip. A new field has to go in at the same
        // position here and in the Parcel constructor, or every later value is read into the wrong
        // field.
        dest.writeString(pharmacyId);
        dest.writeString(name);
        dest.writeString(address1);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
    }
}
