package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class AppointmentsResult {

    /**
     * The list is null when the key is absent.
     */
    @SerializedName("appointments")
    private ArrayList<Appointment> appointments;

    public ArrayList<Appointment> getAppointments() {
        return appointments;
    }
}
