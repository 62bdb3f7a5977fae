/*
 * Pairs a count with a unit string, defaulting to 0 "weeks", for Gson's num and type keys and for
 * parcelling. The class has no accessors, so values enter only through Gson or the Parcel
 * constructor.
 */
package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class MedicalHistoryDurationData implements Parcelable {
    @SerializedName("num")
    private int num = 0;

    @SerializedName("type")
    private String type = "weeks";

    public MedicalHistoryDurationData() {
    }

    /**
     * Reads num and then type, the order writeToParcel writes them in.
     */
    protected MedicalHistoryDurationData(Parcel in) {
        num = in.readInt();
        type = in.readString();
    }

    public static final Creator<MedicalHistoryDurationData> CREATOR = new Creator<MedicalHistoryDurationData>() {
        @Override
        public MedicalHistoryDurationData createFromParcel(Parcel in) {
            return new MedicalHistoryDurationData(in);
        }

        @Override
        public MedicalHistoryDurationData[] newArray(int size) {
            return new MedicalHistoryDurationData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(num);
        parcel.writeString(type);
    }
}
