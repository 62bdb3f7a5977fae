/*
 * Event for one pharmacy's details, carrying PharmacyDetailsData with its status code, error body
 * and failure through ResponseEvent's public final fields.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.PharmacyDetailsData;

public final class PharmacyResponse extends ResponseEvent<PharmacyDetailsData> {

    public PharmacyResponse(int statusCode, PharmacyDetailsData data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
