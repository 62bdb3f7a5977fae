// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics is not served): keeps what it is given, sends nothing.
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {

    private static String userIdentifier;
    private static final Map<String, String> values = new HashMap<>();

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void setString(String key, String value) {
        values.put(key, value);
    }
}
