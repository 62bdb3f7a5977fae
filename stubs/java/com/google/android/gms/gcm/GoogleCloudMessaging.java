// Stand-in for Google Play services GCM's GoogleCloudMessaging (play-services-gcm is not served).
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** Scope of a token that lets the sender push messages to this install. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
