/*
 * Event for saving the medical history; its body is a PayResult, kept with status, error body and
 * failure by ResponseEvent.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.PayResult;

public final class SetMedicalHistoryResponse extends ResponseEvent<PayResult> {

    public SetMedicalHistoryResponse(int statusCode, PayResult data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
