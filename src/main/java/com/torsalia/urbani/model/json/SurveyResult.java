package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to sending the survey; a non-empty message is shown to the user.
 */
public final class SurveyResult {

    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
