/*
 * Gson target whose "facilities" array becomes a list of FacilitiesModel; the list stays null when
 * the key is absent.
 */
package com.torsalia.urbani.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class FacilitiesResult {

    @SerializedName("facilities")
    private ArrayList<FacilitiesModel> facilities;

    public ArrayList<FacilitiesModel> getFacilities() {
        return facilities;
    }
}
