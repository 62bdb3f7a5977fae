/*
 * Gson fills this from a response whose "result" array holds the visits; the list stays null when
 * that key is absent.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model for response with list of visits
 *
 */
public final class VisitsHistoryResult {

    @SerializedName("result")
    private ArrayList<HistoryVisit> visitHistory;

    public ArrayList<HistoryVisit> getVisitHistory() {
        return visitHistory;
    }

    public void setVisitHistory(ArrayList<HistoryVisit> visitHistory) {
        this.visitHistory = visitHistory;
    }
}
