/*
 * Event for the insurance plans answer, carrying an InsurancePlansList, the status code, the error
 * body and any failure through ResponseEvent.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.InsurancePlansList;

public final class InsuranceListResponse extends ResponseEvent<InsurancePlansList> {

    public InsuranceListResponse(int statusCode, InsurancePlansList data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
