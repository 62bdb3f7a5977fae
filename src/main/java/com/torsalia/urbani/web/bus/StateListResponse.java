/*
 * Event for the state list answer, passing the status, the StatesList body, the error body and any
 * failure to ResponseEvent.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.StatesList;

public final class StateListResponse extends ResponseEvent<StatesList> {

    public StateListResponse(int statusCode, StatesList data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
