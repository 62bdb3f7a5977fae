/*
 * Event for the visits history answer, wrapping a VisitsHistoryResult with its status code, error
 * body and failure in ResponseEvent's public fields.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.VisitsHistoryResult;

public final class GetVisitsHistoryResponse extends ResponseEvent<VisitsHistoryResult> {

    public GetVisitsHistoryResponse(int statusCode, VisitsHistoryResult data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
