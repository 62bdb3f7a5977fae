package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One country of the countries list, passed to the country picker as a Parcelable.
 */
public final class Country implements Parcelable {

    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {

        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    @SerializedName("name_short")
    private String nameShort;
    @SerializedName("name_long")
    private String nameLong;
    /**
     * Number of states the country has; 0 when the state field does not apply.
     */
    @SerializedName("states_count")
    private int statesCount;

    protected Country(Parcel in) {
        nameShort = in.readString();
        nameLong = in.readString();
        statesCount = in.readInt();
    }

    public String getNameShort() {
        return nameShort;
    }

    public String getNameLong() {
        return nameLong;
    }

    public int getStatesCount() {
        return statesCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nameShort);
        dest.writeString(nameLong);
        dest.writeInt(statesCount);
    }
}
