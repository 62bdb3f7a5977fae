/*
 * Event for the login-token login answer; same LoginAttempt body as LoginResponse, kept as its own
 * type so receivers can separate them.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.LoginAttempt;

public final class SltLoginResponse extends ResponseEvent<LoginAttempt> {

    public SltLoginResponse(int statusCode, LoginAttempt data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
