/*
 * Holds an Intent and an isFromCreate flag, and on request pulls a partner id out of the Intent's
 * data URI.
 */
package com.torsalia.urbani.bus;

import android.content.Context;
import android.content.Intent;
import android.net.UrlQuerySanitizer;

import com.torsalia.urbani.R;

public final class StartWithUrlSchemeEvent {

    public final Intent urlScheme;

    public final boolean isFromCreate;


    /**
     * The single-argument form leaves isFromCreate false.
     */
    public StartWithUrlSchemeEvent(Intent urlScheme) {
        this.urlScheme = urlScheme;
        isFromCreate = false;
    }

    public StartWithUrlSchemeEvent(Intent urlScheme, boolean isFromCreate) {
        this.urlScheme = urlScheme;
        this.isFromCreate = isFromCreate ;
    }

    /**
     * Parses the data URI's query and returns the parameter named by the partner_id_key string
     * resource. The result is null when the Intent, its data or that parameter is absent.
     */
    public String getPartnerId(Context context){

        String partnerId = null;
        if (urlScheme != null && urlScheme.getData() != null) {
            String intentString = urlScheme.getData().toString();
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(intentString);
            partnerId = sanitizer.getValue(context.getString(R.string.partner_id_key));
        }

        return partnerId;
    }
}
