/*
 * Three feature switches that Gson reads as integers: scheduled appointments, clarifying location
 * for a visit, and a satisfaction survey. They are ints rather than booleans, so callers decide
 * what each value means, and an absent key leaves 0. Each setter only stores its value.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

public final class DarkFeatures {

    /**
     * The key string is spelled "SheduledAppointments" and must stay exactly so to match the JSON;
     * the field and accessors reuse that spelling.
     */
    @SerializedName("SheduledAppointments")
    private int SheduledAppointments;
    @SerializedName("ClarifyLocationForVisit")
    private int ClarifyLocationForVisit;
    @SerializedName("SatisfactionSurveyEnabled")
    private int SatisfactionSurveyEnabled;

    public int getClarifyLocationForVisit() {
        return ClarifyLocationForVisit;
    }

    public int getSheduledAppointments() {
        return SheduledAppointments;
    }

    public void setClarifyLocationForVisit(int clarifyLocationForVisit) {
        this.ClarifyLocationForVisit = clarifyLocationForVisit;
    }

    public void setSheduledAppointments(int sheduledAppointments) {
        this.SheduledAppointments = sheduledAppointments;
    }

    public int getSatisfactionSurveyEnabled() {
        return SatisfactionSurveyEnabled;
    }

    public void setSatisfactionSurveyEnabled(int satisfactionSurveyEnabled) {
        this.SatisfactionSurveyEnabled = satisfactionSurveyEnabled;
    }
}
