/*
 * Event for the payment answer, carrying a PaymentAttempt, the status code, the error body and any
 * failure through ResponseEvent's fields.
 */
package com.torsalia.urbani.web.bus;

import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.PaymentAttempt;

public final class PaymentResponse extends ResponseEvent<PaymentAttempt> {

    public PaymentResponse(int statusCode, PaymentAttempt data, ErrorResponse errorResponse, Throwable error) {
        super(statusCode, data, errorResponse, error);
    }
}
