/*
 * Event for a single visit answer, carrying VisitData, the status code, the error body and any
 * failure through ResponseEvent.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.VisitData;

public final class GetVisitResponse extends ResponseEvent<VisitData> {

    public GetVisitResponse(int statusCode, VisitData data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
