/*
 * Adds session handling on top of the base handler. A 401 response logs the user out, first asking
 * the server to do so when the stored profile has an SSO token, and otherwise logging out locally
 * at once. Other statuses are left to subclasses, which must call this method from their own
 * onResponse.
 */
package com.torsalia.urbani.web;

import android.support.annotation.CallSuper;
import android.text.TextUtils;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.bus.LogoutEvent;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.Logger;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;

/**
 * Response handler with processing session errors
 * @param <T> The POJO data class
 */
public class SessionResponseHandler<T> extends BaseResponseHandler<T> {

    private final WebApi webApi;

    public SessionResponseHandler(WebApi webApi, Class<T> dataClass) {
        super(webApi.gson, dataClass);
        this.webApi = webApi;
    }

    @Override
    @CallSuper
    public void onResponse(final int statusCode, T data, final ErrorResponse errorResponseOriginal, Throwable error) {
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            final Profile profile = Application.getRealmHelper().getProfile();
            String ssoToken = null;
            String userName = null;
            if (profile != null) {
                ssoToken = profile.getSsoToken();
            }
            if (profile != null) {
                userName = profile.getUsername();
            }
            // With no profile or an empty token there is nothing to send to the server, so logout
            // happens locally right away.
            if (profile == null || TextUtils.isEmpty(ssoToken)) {
                makeLogout(errorResponseOriginal);
            } else {
                // The server's logout reply is kept as plain text. Whatever its status, the local
                // logout follows and carries the original 401 error rather than this reply's.
                webApi.requestLogout(userName, ssoToken, new BaseResponseHandler<String>(webApi.gson, String.class) {
                    @Override
                    public void onResponse(int statusCode, String data, ErrorResponse errorResponse, Throwable error) {
                        Logger.w("Logout %s %s", statusCode, data);
                        makeLogout(errorResponseOriginal);
                    }
                });
            }
        }
    }

    private void makeLogout(ErrorResponse errorResponse) {
        // Sticky posting keeps the LogoutEvent for subscribers that register after it was sent,
        // such as a screen created after the logout.
        Application.getInstance().performLogout();
        EventBus.getDefault().postSticky(new LogoutEvent(errorResponse));
    }
}
