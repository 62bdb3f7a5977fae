/*
 * Event for the appointments answer, carrying an AppointmentsResult, the HTTP status, the error
 * body and any failure through ResponseEvent's public fields.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.AppointmentsResult;

public final class GetAppointmentsResponse extends ResponseEvent<AppointmentsResult> {

    public GetAppointmentsResponse(int statusCode, AppointmentsResult data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
