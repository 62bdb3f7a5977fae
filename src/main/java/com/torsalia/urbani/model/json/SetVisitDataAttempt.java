/*
 * Gson fills the four fields from the answer to adding or removing a visit. There are only
 * getters, so the values cannot be changed after parsing.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to adding or removing a visit. The keys are those of VisitData.
 */
public final class SetVisitDataAttempt {

    @SerializedName("IntakeID")
    private String intakeId;
    @SerializedName("status")
    private String status;
    @SerializedName("transactionid")
    private String transactionId;
    /**
     * A primitive float, so a missing coPayAmount key leaves it at 0.0 rather than null.
     */
    @SerializedName("coPayAmount")
    private float coPayAmount;

    public String getIntakeId() {
        return intakeId;
    }

    public String getStatus() {
        return status;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public float getCoPayAmount() {
        return coPayAmount;
    }
}
