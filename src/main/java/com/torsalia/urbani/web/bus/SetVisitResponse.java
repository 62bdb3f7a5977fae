/*
 * Event for the set-visit answer, carrying a SetVisitDataAttempt, the HTTP status, the error body
 * and any failure through ResponseEvent's public fields.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.SetVisitDataAttempt;

public final class SetVisitResponse extends ResponseEvent<SetVisitDataAttempt> {

    public SetVisitResponse(int statusCode, SetVisitDataAttempt data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
