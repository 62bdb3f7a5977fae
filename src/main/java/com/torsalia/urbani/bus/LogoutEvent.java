/*
 * Immutable holder for one ErrorResponse, which the constructor stores without checking for null.
 */
package com.torsalia.urbani.bus;

import com.torsalia.urbani.model.json.ErrorResponse;

public final class LogoutEvent {

    public final ErrorResponse errorResponse;

    public LogoutEvent( ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

}
