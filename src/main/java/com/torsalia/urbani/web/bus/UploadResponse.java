/*
 * Event for the upload answer, carrying an UploadUrlResponse body, the status code, the error body
 * and any failure through ResponseEvent.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.UploadUrlResponse;

public final class UploadResponse extends ResponseEvent<UploadUrlResponse> {

    public UploadResponse(int statusCode, UploadUrlResponse data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
