package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class StatesList {

    /**
     * State names of the requested country. The list is null when the key is absent.
     */
    @SerializedName("states")
    private ArrayList<String> statesList;

    public ArrayList<String> getStatesList() {
        return statesList;
    }
}
