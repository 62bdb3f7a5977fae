package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.MedicalHistoryResult;
import com.torsalia.urbani.model.json.MedicalList;

/**
 * The medical list is set only when the history was fetched right after the list (in the visit
 * wizard); WebApi's own event leaves it null.
 */
public final class GetMedicalHistoryResponse extends ResponseEvent<MedicalHistoryResult> {

    private final MedicalList medicalList;

    public GetMedicalHistoryResponse(int statusCode, MedicalHistoryResult data, ErrorResponse errorResponse, Throwable error) {
        this(statusCode, data, null, errorResponse, error);
    }

    public GetMedicalHistoryResponse(int statusCode, MedicalHistoryResult data, MedicalList medicalList, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
        this.medicalList = medicalList;
    }

    public MedicalList getMedicalList() {
        return medicalList;
    }
}
