/*
 * Event for the medical list answer, passing the status, the MedicalListResult body, the error
 * body and any failure to ResponseEvent unchanged.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.MedicalListResult;

public final class GetMedicalListResponse extends ResponseEvent<MedicalListResult> {

    public GetMedicalListResponse(int statusCode, MedicalListResult data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
