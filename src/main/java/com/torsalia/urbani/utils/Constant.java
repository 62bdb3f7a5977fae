/*
 * Shared string keys, the system WebView package name with its minimum version, and the intent
 * extra keys and request code for the video conference screen.
 */
package com.torsalia.urbani.utils;

public class Constant {

    public static final String PREPROD = "preprod";

    public static final String SYSTEM_WEBVIEW_PACKAGE = "com.google.android.webview";
    /**
     * Kept as a string, so it must be parsed before it is compared with an installed version
     * number.
     */
    public static final String MIN_WEB_VIEW_VERSION = "45";

    public static final String ENTERPRISE_ID = "enterpriseid";

    public static final String PEXIP_CONFERENCE_DATA = "PEXIP_CONFERENCE_DATA";
    public static final String PEXIP_ERROR = "PexipError";
    public static final int PEXIP_CONFERENCE_REQUEST_CODE = 1000;
    public static final String PEXIP_DATA_HOST = "url";
    public static final String PEXIP_DATA_PIN = "pin";
    public static final String PEXIP_DATA_SPECIALITY = "speciality";
    public static final String PEXIP_DATA_CALLEE = "callee";
}
