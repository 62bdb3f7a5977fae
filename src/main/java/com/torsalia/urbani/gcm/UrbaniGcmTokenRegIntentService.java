/*
 * Fetches the GCM registration token for the app's sender id on the IntentService worker thread
 * and stores it when it differs from the saved token or no primus URL is saved. The backend
 * registration call is then posted to the UI handler, and is made only if notifications are
 * allowed and the stored profile has both an SSO token and a username.
 */
package com.torsalia.urbani.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.web.WebApi;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public final class UrbaniGcmTokenRegIntentService extends IntentService {
    private final Handler uiHandler;
    private final WebApi webApi;
    private Preferences preferences;

    public UrbaniGcmTokenRegIntentService() {
        // The canonical class name becomes the name of the worker thread.
        super(UrbaniGcmTokenRegIntentService.class.getCanonicalName());

        uiHandler = Application.getUiHandler();
        webApi = Application.getWebApi();
        preferences = Application.getPreferences();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (this) {
            String token = null;
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                String senderId = getString(R.string.gcm_sender_id);
                token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                Logger.d("GCM Registration Token received");
            } catch (Exception e) {
                // Any failure leaves token null, which skips all of the storing and registering
                // below.
                Logger.d("Failed to complete token refresh", e);
            }

            String prevToken = preferences.getGcmToken();
            String primusUrl = preferences.getPrimusUrl();
            // Case-insensitive match: an unchanged token with a stored primus URL does nothing,
            // while an empty primus URL forces re-registration even if the token is the same.
            if (!TextUtils.isEmpty(token) && (!token.equalsIgnoreCase(prevToken) || TextUtils.isEmpty(primusUrl))) {
                // The token is saved before the permission and profile checks, so if those fail, a
                // later run with the same token will not retry unless the primus URL is empty.
                preferences.setGcmToken(token);
                final String pushRegId = token;
                if(Application.getPreferences().areNotifsAllowed()) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Profile profile = Application.getRealmHelper().getProfile();
                            // A missing profile gives null values, which fail the emptiness check,
                            // so no request is sent.
                            String ssoToken = profile != null ? profile.getSsoToken() : null;
                            String userName = profile != null ? profile.getUsername() : null;
                            if (!TextUtils.isEmpty(ssoToken) && !TextUtils.isEmpty(userName)) {
                                webApi.requestGcmTokenRegister(ssoToken, pushRegId, userName);
                            }
                        }
                    });
                }
            }
        }
    }
}
