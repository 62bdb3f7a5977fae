/*
 * Holds a version string and two download URLs, read from the keys version, arm_url and x86_url.
 * Each field only stores what Gson reads, with no comparison or URL checks.
 */
package com.torsalia.urbani.web.json;

import com.google.gson.annotations.SerializedName;

public class Version {

    @SerializedName("version")
    private String version;
    /**
     * Absent keys leave these fields null, so callers see null rather than an empty string.
     */
    @SerializedName("arm_url")
    private String armAppUrl;
    @SerializedName("x86_url")
    private String x86AppUrl;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getArmAppUrl() {
        return armAppUrl;
    }

    public void setArmAppUrl(String armAppUrl) {
        this.armAppUrl = armAppUrl;
    }

    public String getX86AppUrl() {
        return x86AppUrl;
    }

    public void setX86AppUrl(String x86AppUrl) {
        this.x86AppUrl = x86AppUrl;
    }
}
