// Stand-in for Google Play services' InstanceID (play-services-iid is not served).
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * One id per install, made at random on first use and kept in SharedPreferences until the app's
 * data is cleared. Tokens are derived from the id, the sender and the scope, so the same request
 * always gives the same token and another install gets another one.
 */
public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid";
    private static final String KEY_ID = "id";
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        return new InstanceID(appContext != null ? appContext : context);
    }

    public String getId() {
        synchronized (InstanceID.class) {
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                byte[] bytes = new byte[8];
                new SecureRandom().nextBytes(bytes);
                id = Base64.encodeToString(bytes, BASE64_FLAGS);
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return id;
        }
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (TextUtils.isEmpty(authorizedEntity) || TextUtils.isEmpty(scope)) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String id = getId();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((id + "|" + authorizedEntity + "|" + scope).getBytes(Charset.forName("UTF-8")));
            return id + ":" + Base64.encodeToString(hash, BASE64_FLAGS);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
