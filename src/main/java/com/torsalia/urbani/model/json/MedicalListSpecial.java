/*
 * Holds labels for special answers such as none, other, yes and no, with built-in fallbacks when
 * Gson finds no matching key, and parcels all eight strings in a fixed order. The *_KEY constants
 * repeat four of the JSON key names so other code can refer to those entries by key. Every
 * construction, including Gson's and unparcelling, runs the notNow initializer, which needs
 * Application.getContext() to be available.
 */
package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.google.gson.annotations.SerializedName;

public final class MedicalListSpecial implements Parcelable {

    @SerializedName("none")
    private String none = "None";

    @SerializedName("other")
    private String other = "Other";

    @SerializedName("yes")
    private String yes = "Yes";

    @SerializedName("no")
    private String no = "No";

    /**
     * unknown, daily and socially fall back to empty strings, unlike the English defaults above.
     */
    @SerializedName("unknown")
    private String unknown = "";

    /**
     * Read from the app's not_now string resource rather than a literal, so the fallback follows
     * the app's resources.
     */
    @SerializedName("notnow")
    private String notNow = Application.getContext().getString(R.string.not_now);

    @SerializedName("daily")
    private String daily = "";

    @SerializedName("socially")
    private String socially = "";

    public MedicalListSpecial() {
    }

    /**
     * The field initializers run first and are then overwritten by eight strings read in the same
     * order writeToParcel writes them.
     */
    protected MedicalListSpecial(Parcel in) {
        none = in.readString();
        other = in.readString();
        yes = in.readString();
        no = in.readString();
        unknown = in.readString();
        notNow = in.readString();
        daily = in.readString();
        socially = in.readString();
    }

    public static final Creator<MedicalListSpecial> CREATOR = new Creator<MedicalListSpecial>() {
        @Override
        public MedicalListSpecial createFromParcel(Parcel in) {
            return new MedicalListSpecial(in);
        }

        @Override
        public MedicalListSpecial[] newArray(int size) {
            return new MedicalListSpecial[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(none);
        dest.writeString(other);
        dest.writeString(yes);
        dest.writeString(no);
        dest.writeString(unknown);
        dest.writeString(notNow);
        dest.writeString(daily);
        dest.writeString(socially);
    }

    public String getNone() {
        return none;
    }

    public String getOther() {
        return other;
    }

    public String getYes() {
        return yes;
    }

    public String getNo() {
        return no;
    }

    public String getUnknown() {
        return unknown;
    }

    public String getNotNow() {
        return notNow;
    }

    public String getDaily() {
        return daily;
    }

    public String getSocially() {
        return socially;
    }

    /**
     * These match the SerializedName keys of none, yes, no and notNow.
     */
    public static final String NONE_KEY = "none";
    public static final String YES_KEY = "yes";
    public static final String NO_KEY = "no";
    public static final String NOT_NOW_KEY = "notnow";
}
