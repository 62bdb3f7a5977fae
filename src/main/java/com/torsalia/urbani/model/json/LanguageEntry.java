/*
 * Gson fills the three fields from one supported-language object, and the Parcelable pair lets an
 * entry pass between Android components. writeToParcel writes code, then name, then the enabled
 * flag as one byte, and the Parcel constructor reads them back in that same order.
 */
package com.torsalia.urbani.model.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One of a partner's "SupportedLanguages": the language code, its display name, and whether it
 * may be chosen.
 */
public final class LanguageEntry implements Parcelable {

    public static final Parcelable.Creator<LanguageEntry> CREATOR = new Parcelable.Creator<LanguageEntry>() {

        public LanguageEntry createFromParcel(Parcel in) {
            return new LanguageEntry(in);
        }

        public LanguageEntry[] newArray(int size) {
            return new LanguageEntry[size];
        }
    };

    @SerializedName("code")
    private String code;
    @SerializedName("name")
    private String name;
    @SerializedName("enabled")
    private boolean enabled;

    protected LanguageEntry(Parcel in) {
        code = in.readString();
        name = in.readString();
        // Only a byte of exactly 1 gives true; writeToParcel writes 1 or 0, so the flag comes back
        // unchanged after a round trip.
        enabled = in.readByte() == 1;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }
}
