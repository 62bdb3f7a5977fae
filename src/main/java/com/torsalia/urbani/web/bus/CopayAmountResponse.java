/*
 * Event for the copay amount answer, carrying the status, the parsed CopayAmount or null, an error
 * body and a failure through ResponseEvent.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.CopayAmount;

public final class CopayAmountResponse extends ResponseEvent<CopayAmount> {

    public CopayAmountResponse(int statusCode, CopayAmount data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
