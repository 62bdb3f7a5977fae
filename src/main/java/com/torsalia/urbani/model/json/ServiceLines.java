/*
 * Wraps the servicelines array of a response as a list of ServiceLine. The list is null when the
 * key is absent, and the getter returns that same list object.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class ServiceLines {
    @SerializedName(value = "servicelines")
    private ArrayList<ServiceLine> serviceLineLines;

    public ArrayList<ServiceLine> getServiceLineLines() {
        return serviceLineLines;
    }

    public void setServiceLineLines(ArrayList<ServiceLine> serviceLineLines) {
        this.serviceLineLines = serviceLineLines;
    }
}
