package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;

/**
 * Common shape of the response events WebApi posts: the HTTP status (0 without a response), the
 * parsed body or null, the parsed error body or null, and a parse or transport error or null.
 */
public abstract class ResponseEvent<T> {

    public final int statusCode;
    public final T data;
    public final ErrorResponse errorResponse;
    public final Throwable error;

    protected ResponseEvent(int statusCode, T data, ErrorResponse errorResponse, Throwable error) {
        this.statusCode = statusCode;
        this.data = data;
        this.errorResponse = errorResponse;
        this.error = error;
    }
}
