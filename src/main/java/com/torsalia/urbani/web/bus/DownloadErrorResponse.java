/*
 * Immutable notice of a failed download, holding the HTTP status code and the parsed error body,
 * both set once in the constructor.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;

/**
 * Posted by DownloadTask when a file download fails.
 */
public final class DownloadErrorResponse {

    public final int statusCode;
    public final ErrorResponse errorResponse;

    public DownloadErrorResponse(int statusCode, ErrorResponse errorResponse) {
        this.statusCode = statusCode;
        this.errorResponse = errorResponse;
    }
}
