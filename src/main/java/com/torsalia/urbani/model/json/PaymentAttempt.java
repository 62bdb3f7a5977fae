/*
 * Holds one transationId string; it has only a getter, so parsing fills it.
 */
package com.torsalia.urbani.model.json;

public final class PaymentAttempt {
    private String transationId;

    public String getTransationId() {
        return transationId;
    }
}
