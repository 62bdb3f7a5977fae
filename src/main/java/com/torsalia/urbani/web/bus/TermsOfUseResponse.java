package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;

/**
 * html is null when the request failed or the body had no result.
 */
public final class TermsOfUseResponse {

    public final String html;
    public final ErrorResponse errorResponse;

    public TermsOfUseResponse(String html, ErrorResponse errorResponse) {
        this.html = html;
        this.errorResponse = errorResponse;
    }
}
