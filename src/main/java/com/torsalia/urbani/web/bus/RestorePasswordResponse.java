/*
 * Event for the password restore answer, whose body is a plain String, kept with status, error
 * body and failure.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;

public final class RestorePasswordResponse extends ResponseEvent<String> {

    public RestorePasswordResponse(int statusCode, String data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
