/*
 * Holds the string under the result key; it has only a getter, so parsing fills it.
 */
package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

public final class TermsOfUseResult {
    @SerializedName(value = "result")
    private String termsOfUseHtml;

    public String getTermsOfUseHtml() {
        return termsOfUseHtml;
    }
}
