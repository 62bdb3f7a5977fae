/*
 * On an Instance ID token refresh, starts UrbaniGcmTokenRegIntentService to fetch the new token
 * and register it.
 */
package com.torsalia.urbani.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public final class UrbaniInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, UrbaniGcmTokenRegIntentService.class);
        startService(intent);
    }
}
