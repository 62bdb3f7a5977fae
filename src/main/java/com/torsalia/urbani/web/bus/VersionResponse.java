package com.torsalia.urbani.web.bus;

/**
 * Posted only when all three values are non-empty.
 */
public final class VersionResponse {

    public final String version;
    public final String armAppUrl;
    public final String x86AppUrl;

    public VersionResponse(String version, String armAppUrl, String x86AppUrl) {
        this.version = version;
        this.armAppUrl = armAppUrl;
        this.x86AppUrl = x86AppUrl;
    }
}
