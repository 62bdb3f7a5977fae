/*
 * Event for the partners answer; its body is a plain Partner array, kept with status, error body
 * and failure by ResponseEvent.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.Partner;

public final class PartnersListResponse extends ResponseEvent<Partner[]> {

    public PartnersListResponse(int statusCode, Partner[] data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
