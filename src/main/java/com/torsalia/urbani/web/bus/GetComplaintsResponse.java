/*
 * Event for the complaints answer, carrying a ComplaintsResult with its status code, error body
 * and failure in ResponseEvent's final fields.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.ComplaintsResult;

public final class GetComplaintsResponse extends ResponseEvent<ComplaintsResult> {

    public GetComplaintsResponse(int statusCode, ComplaintsResult data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
