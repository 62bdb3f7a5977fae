package com.torsalia.urbani.model.json;

import com.google.gson.annotations.SerializedName;

/**
 * One survey answer: the question title, the answer and the question type.
 */
public final class KeyValueModel {

    @SerializedName("key")
    private String key;
    @SerializedName("value")
    private String value;
    @SerializedName("type")
    private String type;

    public KeyValueModel(String key, String value, String type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }
}
