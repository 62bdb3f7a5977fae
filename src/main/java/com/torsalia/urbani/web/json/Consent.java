/*
 * Gson model of the consent answer: the top-level result object holds the content string, which
 * callers read through Result.getContent.
 */
package com.torsalia.urbani.web.json;

import com.google.gson.annotations.SerializedName;

/**
 * Consent text answer, shaped like {"result":{"content":"<html>"}}.
 */
public class Consent {

    @SerializedName("result")
    public Result result;

    public static class Result {
        @SerializedName("content")
        private String content;

        public String getContent() {
            return content;
        }
    }
}
