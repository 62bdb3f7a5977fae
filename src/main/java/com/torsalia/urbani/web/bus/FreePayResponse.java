/*
 * Event for the free payment answer, wrapping a PayResult with its status, error body and failure
 * in the ResponseEvent fields.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.PayResult;

public final class FreePayResponse extends ResponseEvent<PayResult> {

    public FreePayResponse(int statusCode, PayResult data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
