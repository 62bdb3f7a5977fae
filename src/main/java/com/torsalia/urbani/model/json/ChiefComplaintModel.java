/*
 * Visit reason made by Gson from the name and code keys, by either constructor, or from a Parcel.
 * Both Parcel methods keep the order name then code.
 */
package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A visit reason. Reasons from the server carry a code; the built-in list has names only.
 */
public final class ChiefComplaintModel implements Parcelable {

    public static final Parcelable.Creator<ChiefComplaintModel> CREATOR = new Parcelable.Creator<ChiefComplaintModel>() {

        public ChiefComplaintModel createFromParcel(Parcel in) {
            return new ChiefComplaintModel(in);
        }

        public ChiefComplaintModel[] newArray(int size) {
            return new ChiefComplaintModel[size];
        }
    };

    @SerializedName("name")
    private String name;
    @SerializedName("code")
    private String code;

    /**
     * Constructor for the built-in list: code stays null and goes through the Parcel as null.
     */
    public ChiefComplaintModel(String name) {
        this.name = name;
    }

    public ChiefComplaintModel(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Reads name before code, the order writeToParcel writes them in; swapping one side would swap
     * the two values.
     */
    protected ChiefComplaintModel(Parcel in) {
        name = in.readString();
        code = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
    }
}
