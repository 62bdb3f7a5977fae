/*
 * Holds a copay amount that Gson reads from the JSON key "result"; an absent key leaves 0.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

public class CopayAmount {

    @SerializedName("result")
    private float copayAmount;

    public float getCopayAmount() {
        return copayAmount;
    }

    public void setCopayAmount(float copayAmount) {
        this.copayAmount = copayAmount;
    }
}
