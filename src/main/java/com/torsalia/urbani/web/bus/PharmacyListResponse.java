/*
 * Event for the pharmacy list answer, passing the status, the Pharmacies body, the error body and
 * any failure to ResponseEvent.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.Pharmacies;

public final class PharmacyListResponse extends ResponseEvent<Pharmacies> {

    public PharmacyListResponse(int statusCode, Pharmacies data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
