/*
 * Base for the app's web callbacks. The async HTTP library calls onStart, then onSuccess or
 * onFailure, then onFinish, and both result paths turn the text body into a typed value or an
 * ErrorResponse and hand everything to the abstract onResponse. Failures with a real HTTP status
 * are also sent as analytics events carrying the user id, partner id, request path, body and
 * status. The request path is found by stripping a known API base URL from the request URI, and
 * that path also gates the start and finish logging. data, error and errorResponse are instance
 * fields, so values set in one callback stay on the instance.
 */
package com.torsalia.urbani.web;

import android.content.Context;
import android.text.TextUtils;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.utils.piwik.PiwikAnalytic;
import com.torsalia.urbani.utils.piwik.PiwikEvent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Response handler with json-data
 * @param <T> The POJO data class
 */
public abstract class BaseResponseHandler<T> extends TextHttpResponseHandler {

    private final Gson gson;
    /**
     * Target type of the body: String.class keeps the raw text, Void.class skips parsing, and any
     * other class goes through Gson.
     */
    private final Class<T> dataClass;

    private T data;
    private Throwable error;
    private ErrorResponse errorResponse;

    /**
     * Taken from the application when the handler is built; used here only to read string
     * resources.
     */
    private Context context = Application.getContext();

    protected BaseResponseHandler(Gson gson, Class<T> dataClass) {
        this.gson = gson;
        this.dataClass = dataClass;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only requests whose URI starts with one of the known API base URLs are logged.
        if (!TextUtils.equals(getFullMethodFromUri(), "unknown")) {
            Logger.d("BaseResponseHandlerTest START uri = " + getRequestURI());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        try {
            Logger.d("ALEX onFailure %s = %s", statusCode, responseString);

            // Status 0 (no HTTP response) and 510 are not reported to analytics.
            if (statusCode > 0 && statusCode != 510) {
                sendErrorAnalyticsEvent(responseString, statusCode);
            }

            // A timeout with no HTTP response becomes a message-only ErrorResponse. For other
            // statuses the body is parsed as a JSON error only outside 500 through 503, so 404
            // parses the body and 502 does not. Any other status-0 failure leaves errorResponse as
            // it was.
            if (statusCode == 0 && throwable instanceof SocketTimeoutException) {
                errorResponse = ErrorResponse.getMessageError(throwable.getLocalizedMessage());
            } else if (statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR || statusCode > HttpURLConnection.HTTP_UNAVAILABLE)
                errorResponse = gson.fromJson(responseString, ErrorResponse.class);
        } catch (JsonSyntaxException e) {
            // An error body that is not valid JSON is logged and then handled as having no
            // ErrorResponse.
            Logger.w(e);
        }
        // The raw throwable is passed on only as a fallback when no ErrorResponse was built.
        if (errorResponse == null) {
            error = throwable;
        }
        onResponse(statusCode, data, errorResponse, error);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Logger.d("ALEX onSuccess %s=%s", statusCode, responseString);

        // This tests class equality, not assignability, so only exact String or Void targets take
        // the shortcut paths. A Void handler leaves data at its previous value, which is null on a
        // fresh instance.
        if (dataClass == String.class) {
            data = dataClass.cast(responseString);
        } else if (dataClass != Void.class) {
            try {
                data = gson.fromJson(responseString, dataClass);
            } catch (JsonSyntaxException | NumberFormatException e) {
                Logger.w(e);
                error = e;
            }
        }
        onResponse(statusCode, data, errorResponse, error);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (!TextUtils.equals(getFullMethodFromUri(), "unknown")) {
            Logger.d("BaseResponseHandlerTest onFinish uri = " + getRequestURI());
        }
    }

    /**
     * Single result hook for subclasses. data is filled only on success, and errorResponse only in
     * onFailure.
     */
    public abstract void onResponse(int statusCode, T data, ErrorResponse errorResponse, Throwable error);

    private void sendErrorAnalyticsEvent(String response, int statusCode) {
        Map<String, Object> eventAttributes = new HashMap<>();
        RealmHelper realmHelper = Application.getRealmHelper();
        Preferences preferences = Application.getPreferences();

        // A missing helper or profile just leaves UserId out of the attributes. Without
        // preferences, no event is sent at all.
        if (realmHelper != null) {
            Profile profile = realmHelper.getProfile();
            if (profile != null) {
                eventAttributes.put("UserId", profile.getUserId());
            }
        }

        if (preferences != null) {
            String eventName = "unknown";

            String fullMethod = getFullMethodFromUri();
            if (!TextUtils.isEmpty(fullMethod)) {
                int lastSlashIndex = fullMethod.lastIndexOf('/');
                // The event name uses the last path segment: "v2/users/login" has its last slash
                // at 8, giving "login". A path with no slash, one whose only slash comes first, or
                // the "unknown" fallback keeps the name "unknown".
                if (lastSlashIndex > 0) {
                    eventName = context.getString(R.string.event_name_request_failure, fullMethod.substring(lastSlashIndex + 1));
                }
            }

            eventAttributes.put("partner_id", preferences.getPartnerId());
            eventAttributes.put(context.getString(R.string.attribute_request_method), fullMethod);
            eventAttributes.put(context.getString(R.string.attribute_response_string), response);
            eventAttributes.put(context.getString(R.string.attribute_status_code), statusCode);

            trackAnalyticsEvent(eventName, eventAttributes);
        }
    }

    /**
     * Wraps the attributes in a JSONObject and sends them as an error-category Piwik event, with
     * this handler as both path and component. It is protected, so subclasses may override it.
     */
    protected void trackAnalyticsEvent(String eventName, Map<String, Object> eventAttributes) {
        JSONObject obj = new JSONObject(eventAttributes);
        PiwikAnalytic.newEventBuilder()
                .errorCategory()
                .setAction(eventName)
                .setPath(this)
                .setEvent(PiwikEvent.newBuilder()
                    .setComponent(this)
                    .setDetails(obj)
                    .build()
                )
                .trackEvent();
    }

    private String getFullMethodFromUri() {
        String fullMethod = "unknown";

        // String.valueOf turns a null URI into the text "null", which matches no base URL and so
        // yields "unknown".
        String methodUriStr = String.valueOf(getRequestURI());
        if (!TextUtils.isEmpty(methodUriStr)) {
            if (methodUriStr.startsWith(context.getString(R.string.web_api_base_url))) {
                fullMethod = methodUriStr.replace(context.getString(R.string.web_api_base_url), "");
            } else if (methodUriStr.startsWith(context.getString(R.string.web_api_base_url_new))) {
                fullMethod = methodUriStr.replace(context.getString(R.string.web_api_base_url_new), "");
            } else if (methodUriStr.startsWith(context.getString(R.string.web_api_base_url_new_preprod))) {
                fullMethod = methodUriStr.replace(context.getString(R.string.web_api_base_url_new_preprod), "");
            }
        }

        return fullMethod;
    }

    /**
     * Like getFullMethodFromUri, but it checks only the first two base URLs and returns the text
     * after the last slash. A path with no slash has lastIndexOf -1 and is returned whole.
     */
    private String getShortMethodFromUri() {
        String shortMethod = "unknown";

        String methodUriStr = String.valueOf(getRequestURI());
        if (!TextUtils.isEmpty(methodUriStr)) {

            String fullMethod = null;

            if (methodUriStr.startsWith(context.getString(R.string.web_api_base_url))) {
                fullMethod = methodUriStr.replace(context.getString(R.string.web_api_base_url), "");
            } else if (methodUriStr.startsWith(context.getString(R.string.web_api_base_url_new))) {
                fullMethod = methodUriStr.replace(context.getString(R.string.web_api_base_url_new), "");
            }

            if (!TextUtils.isEmpty(fullMethod)) {
                int lastSlashIndex = fullMethod.lastIndexOf('/');
                shortMethod = fullMethod.substring(lastSlashIndex + 1);
            }

        }

        return shortMethod;
    }
}
