package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * A partner setting wrapped as {"value": ...}.
 */
public final class ConfigValue {

    @SerializedName("value")
    private String value;

    public String getValue() {
        return value;
    }
}
