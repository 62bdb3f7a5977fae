/*
 * Facility record filled by Gson from the JSON keys on its fields, from a stored Visit, or from a
 * Parcel. writeToParcel and the Parcel constructor share one fixed field order, and getFilterValue
 * gives the name to CommonFilter. All eight fields are strings with no setters, so an instance
 * keeps the values it was built with.
 */
package com.torsalia.urbani.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.CommonFilter;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * One facility (visit location) of the facilities list, filtered by name and passed between
 * screens as a Parcelable.
 */
public final class FacilitiesModel implements CommonFilter.FilterableItem, Parcelable {

    /**
     * Android uses this to rebuild instances from a Parcel; newArray returns an array of the
     * requested size with every slot null.
     */
    public static final Parcelable.Creator<FacilitiesModel> CREATOR = new Parcelable.Creator<FacilitiesModel>() {

        public FacilitiesModel createFromParcel(Parcel in) {
            return new FacilitiesModel(in);
        }

        public FacilitiesModel[] newArray(int size) {
            return new FacilitiesModel[size];
        }
    };

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("street")
    private String street;
    @SerializedName("street2")
    private String street2;
    @SerializedName("city")
    private String city;
    /**
     * The state.
     */
    @SerializedName("region")
    private String region;
    @SerializedName("postal_code")
    private String postalCode;
    @SerializedName("country")
    private String country;

    /**
     * Rebuilds the facility the visit was set to from the visit's facility and location fields.
     */
    public FacilitiesModel(Visit visit) {
        // Each field copies the matching Visit getter: street and street2 take the first and
        // second address lines, region takes the visit's state and postalCode takes its zip code.
        id = visit.getFacilityId();
        name = visit.getFacilityName();
        street = visit.getFacilityAddress1();
        street2 = visit.getFacilityAddress2();
        city = visit.getCity();
        region = visit.getState();
        postalCode = visit.getZipCode();
        country = visit.getCountry();
    }

    /**
     * Read order must match writeToParcel.
     */
    protected FacilitiesModel(Parcel in) {
        // The values come back in the order id, name, street, street2, city, region, postalCode,
        // country, and a null that was written comes back as null.
        id = in.readString();
        name = in.readString();
        street = in.readString();
        street2 = in.readString();
        city = in.readString();
        region = in.readString();
        postalCode = in.readString();
        country = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public String getStreet2() {
        return street2;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }

    @Override
    @NotNull
    public String getFilterValue() {
        // A null name filters as the empty string, so the NotNull contract holds even for a
        // facility that came without a name.
        return name == null ? "" : name;
    }

    @Override
    public int describeContents() {
        // Only strings are written and no file descriptors are held, so there are no content
        // flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads; a new field has to go at the same place in
        // both methods.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(street);
        dest.writeString(street2);
        dest.writeString(city);
        dest.writeString(region);
        dest.writeString(postalCode);
        dest.writeString(country);
    }
}
