/*
 * Event for the registration answer, carrying the RegisterAttempt body, the status, the error body
 * and any failure in ResponseEvent.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.RegisterAttempt;

public final class RegisterResponse extends ResponseEvent<RegisterAttempt> {

    public RegisterResponse(int statusCode, RegisterAttempt data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
