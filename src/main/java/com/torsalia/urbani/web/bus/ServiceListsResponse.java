/*
 * Event for the service lines answer, carrying a ServiceLines body, the status code, the error
 * body and any failure through ResponseEvent.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.ServiceLines;

public final class ServiceListsResponse extends ResponseEvent<ServiceLines> {

    public ServiceListsResponse(int statusCode, ServiceLines data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
