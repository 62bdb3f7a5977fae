/*
 * Gson target whose "complaints" array becomes a list of ChiefComplaintModel; the list stays null
 * when the key is absent.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class ComplaintsResult {

    @SerializedName("complaints")
    private ArrayList<ChiefComplaintModel> complaints;

    public ArrayList<ChiefComplaintModel> getComplaints() {
        return complaints;
    }
}
