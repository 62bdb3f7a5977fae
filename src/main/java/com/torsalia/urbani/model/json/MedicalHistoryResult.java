/*
 * Wraps the server's "result" element and turns it into MedicalHistoryData on demand with the
 * application's shared Gson, returning a default instance when the element is empty.
 */
package com.torsalia.urbani.model.json;

import com.torsalia.urbani.Application;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public final class MedicalHistoryResult {

    @SerializedName("result")
    private JsonElement medicalHistoryData;

    public MedicalHistoryData getMedicalHistoryData() {
        if (isEmpty()) {
            return new MedicalHistoryData();
        }
        return Application.getWebApi().gson.fromJson(medicalHistoryData, MedicalHistoryData.class);
    }

    /**
     * Empty means absent, JSON null, or an object with no members; an array or primitive reaches
     * getAsJsonObject, which Gson rejects with an IllegalStateException.
     */
    public boolean isEmpty() {
        return medicalHistoryData == null || medicalHistoryData.isJsonNull()
                || medicalHistoryData.getAsJsonObject() != null && medicalHistoryData.getAsJsonObject().size() == 0;
    }
}
