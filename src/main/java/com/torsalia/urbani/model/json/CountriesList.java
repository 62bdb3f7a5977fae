package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class CountriesList {

    @SerializedName("countries")
    private ArrayList<Country> countriesList;
    /**
     * Short name (code) of the country to preselect.
     */
    @SerializedName("default_country")
    private String defaultCountry;

    public ArrayList<Country> getCountriesList() {
        return countriesList;
    }

    /**
     * Returns "" rather than null when the key is absent.
     */
    public String getDefaultCountry() {
        return defaultCountry == null ? "" : defaultCountry;
    }
}
