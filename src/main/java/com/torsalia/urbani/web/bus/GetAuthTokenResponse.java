/*
 * Event for the auth token answer, handing the status, the AuthTokenResult body, the error body
 * and any failure to ResponseEvent.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.AuthTokenResult;

public final class GetAuthTokenResponse extends ResponseEvent<AuthTokenResult> {

    public GetAuthTokenResponse(int statusCode, AuthTokenResult data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
