/*
 * Handles push payloads that arrive as a Bundle: processPush reads the type key, runs the matching
 * handler, and then always sends a heartbeat with the payload's notify id. A conference-start push
 * raises a call notification only when no call session is stored. A conference-end push clears the
 * stored session and tells the call service and the banner that there is no session. Visit-status
 * pushes go out on the event bus, profile changes renew the profile, and password changes log the
 * user out. Stored session state is read through the Realm helper.
 */
package com.torsalia.urbani.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.CallService;
import com.torsalia.urbani.bus.CallBannerEvent;
import com.torsalia.urbani.bus.LogoutEvent;
import com.torsalia.urbani.bus.VisitUpdateEvent;
import com.torsalia.urbani.model.realm.Tokbox;
import com.torsalia.urbani.persistence.RealmHelper;

import com.torsalia.urbani.web.WebApi;
import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.TimeZone;

public final class PushUtils {

    /**
     * Bundle keys and type values read from push payloads; every value arrives as a string, and
     * the handlers parse the numeric ones.
     */
    public static final String API_KEY = "opentok_api_key";
    public static final String SESSION_ID = "session_id";
    public static final String SESSION_TOKEN = "session_token";
    public static final String CALLEE = "callee";
    public static final String PROFILE_CHANGED = "profile_changed";
    public static final String PASSWORD_CHANGED = "password_changed";
    public static final String START_DATE = "start_date";
    public static final String DURATION = "duration";
    public static final String SERVICE_LINE = "serviceline";
    public static final String VISIT_STATUS = "visit_status";
    public static final String STATUS = "new_status";
    public static final String APPOINTMENT_LINK_ID = "AppointmentLinkID";
    public static final String INTAKE_ID = "IntakeID";
    public static final String MESSAGE_BODY = "message_body";
    public static final String MESSAGE_SUPPRESS = "suppress_message";
    public static final String MESSAGE = "message";
    public static final String NOTIFY_ID = "notify_id";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String CLIENT_KEY = "client";
    public static final String PEXIP_URL_KEY = "pexipUrl";
    public static final String PEXIP_ICE_URLS_KEY = "iceUrls";
    public static final String PEXIP_ICE_USERNAME_KEY = "iceUsername";
    public static final String PEXIP_ICE_CREDENTIAL_KEY = "iceCredential";

    public static final String TYPE = "type";
    public static final String DATA = "data";
    public static final String CONFERENCE_STARTED = "conference_started";
    public static final String CONFERENCE_ENDED = "conference_ended";

    /**
     * Builds a call notification from the payload. A call is shown only when the API key is
     * non-empty and no session id is stored, so a second conference-start push during an active
     * call is only logged.
     */
    private static void startConference(Bundle data) {
        final RealmHelper realmHelper = Application.getRealmHelper();
        final Tokbox tokbox = realmHelper.getTokbox();

        String title = data.getString(MESSAGE);
        String text = data.getString(MESSAGE_BODY);
        // A suppress value of 1 drops the body text but keeps the title.
        int suppress = StringUtils.stringToInt(data.getString(MESSAGE_SUPPRESS));
        if (suppress == 1) {
            text = null;
        }
        String callee = data.getString(CALLEE);
        String sessionId = data.getString(SESSION_ID);
        String token = data.getString(SESSION_TOKEN);
        String apiKey = data.getString(API_KEY);
        String type = "TokRTC", pexipUrl = null;

        String iceUrls = data.getString(PEXIP_ICE_URLS_KEY);
        String iceUsername = data.getString(PEXIP_ICE_USERNAME_KEY);
        String iceCredential = data.getString(PEXIP_ICE_CREDENTIAL_KEY);

        String client = data.getString(CLIENT_KEY);
        // The match ignores case, and type takes the client string as sent, so "pexip" gives type
        // "pexip"; any other client keeps "TokRTC" with no Pexip URL.
        if ("Pexip".equalsIgnoreCase(client)) {
            pexipUrl = data.getString(PEXIP_URL_KEY, pexipUrl);
            type = client;
        }

        // A missing or non-numeric timestamp leaves this null instead of failing the push.
        String timestampStr = data.getString(TIMESTAMP_KEY, null);
        Long timestamp = null;
        if (!TextUtils.isEmpty(timestampStr)) {
            try {
                timestamp = Long.parseLong(timestampStr);
            } catch (NumberFormatException ex) {
                Logger.e(ex);
            }
        }

        if (!TextUtils.isEmpty(apiKey)) {

            String oldSessionId = null;
            if (tokbox != null) {
                oldSessionId = tokbox.getSessionId();
            }
            Logger.d("New sessionId %s old %s", sessionId, oldSessionId);

            if (TextUtils.isEmpty(oldSessionId)) {
                // The call-notification counter is reset before the new notification is shown.
                Application.getPreferences().resetCallNotifCount(null);
                Application.showCallNotification(
                        apiKey, sessionId, type, token, pexipUrl,
                        callee, title, text, timestamp, iceUrls, iceUsername, iceCredential,
                        null
                );
            } else {
                Logger.i("Session already in use");
            }

        } else {
            Logger.d("OpenTok api key [%s]", apiKey);
        }
    }

    /**
     * Ends the stored call session if there is one. It then always starts the call service with
     * the "ignore" action and posts a no-session banner event, even when nothing was stored.
     */
    private static void endConference(Bundle data) {
        String title = data.getString(MESSAGE);
        String text = data.getString(MESSAGE_BODY);

        int suppress = StringUtils.stringToInt(data.getString(MESSAGE_SUPPRESS));
        if (suppress == 1) {
        }

        String callee = data.getString(CALLEE);
        String sessionId = data.getString(SESSION_ID);
        String token = data.getString(SESSION_TOKEN);
        String apiKey = data.getString(API_KEY);

        final RealmHelper realmHelper = Application.getRealmHelper();
        final Tokbox tokbox = realmHelper.getTokbox();

        String oldSessionId = null;
        if (tokbox != null) {
            oldSessionId = tokbox.getSessionId();
        }
        Logger.d("New sessionId %s old %s", sessionId, oldSessionId);

        // end other session
        if (!TextUtils.isEmpty(oldSessionId)) {
            realmHelper.clearTokboxData();
        }

        // From API 26 a background start must go through startForegroundService, which expects the
        // service to enter the foreground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(Application.getInstance(),
                    new Intent(Application.getInstance(), CallService.class).setAction("ignore"));
        } else {
            Application.getInstance().startService(
                    new Intent(Application.getInstance(), CallService.class).setAction("ignore"));
        }
        Application.getEventBus().post(new CallBannerEvent(CallBannerEvent.CallSession.NOSESSION, null));

    }


    private static void updateProfile() {
        Application.getInstance().renewProfile();
    }

    /**
     * The logout event is sticky, so screens that register with the bus after this point still
     * receive it.
     */
    private static void logout() {
        Application.getInstance().performLogout();
        EventBus.getDefault().postSticky(new LogoutEvent(null));
    }

    /**
     * The heartbeat at the end runs for every type, unknown ones included; shouldIgnoreResponse
     * can only become true for a timely conference-start push.
     */
    public static void processPush(Bundle data) {
        String notifyId = data.getString(NOTIFY_ID);
        boolean shouldIgnoreResponse = false;
        // Types with no matching case go straight to the heartbeat.
        switch (StringUtils.nullSafe(data.getString(TYPE))) {
            case CONFERENCE_STARTED:
                startConference(data);

                String timestampStr = data.getString(TIMESTAMP_KEY, null);
                // -1 marks a missing or unparseable timestamp; the check below skips it, so the
                // heartbeat response is honoured.
                long timestamp = -1;
                if (!TextUtils.isEmpty(timestampStr)) {
                    try {
                        timestamp = Long.parseLong(timestampStr);
                    } catch (NumberFormatException ex) {
                        Logger.e(ex);
                    }
                }
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                final int heartbeatTime = Application.getInstance().getHeartbeatTime(); //milliseconds
                Logger.d("timestamp = " + timestamp);
                Logger.d("calendar.getTimeInMillis() = " + calendar.getTimeInMillis());
                Logger.d("DURATION = " + (calendar.getTimeInMillis() - timestamp));
                if (timestamp > 0) {
                    // The push counts as timely when it falls within one heartbeat period either
                    // side of now. For example, with a heartbeat of 30000 ms a timestamp 20000 ms
                    // old passes and one 40000 ms old does not. A GMT calendar still gives epoch
                    // milliseconds.
                    if (Math.abs(calendar.getTimeInMillis() - timestamp) <= heartbeatTime) {
                        /* push arrived within the heartbeat period and partner id is 5000 or above */
                        Preferences preferences = Application.getPreferences();
                        String partnerIdStr = preferences.getPartnerId();
                        // An empty or non-numeric partner id stays 0 and so never reaches the
                        // threshold.
                        int partnerId = 0;
                        if (!TextUtils.isEmpty(partnerIdStr)) {
                            try {
                                partnerId = Integer.parseInt(partnerIdStr);
                            } catch (NumberFormatException ex) {
                                Logger.e(ex);
                            }
                        }
                        if (partnerId >= WebApi.BASE_URL_SWITCHER) {
                            shouldIgnoreResponse = true;
                        }
                    }
                }
                break;
            case CONFERENCE_ENDED:
                endConference(data);
                break;
            case VISIT_STATUS:
                EventBus.getDefault().post(new VisitUpdateEvent(data));
                break;
            case PROFILE_CHANGED:
                updateProfile();
                break;
            case PASSWORD_CHANGED:
                logout();
                break;
        }
        Application.getInstance().sendHeartBeat(notifyId, shouldIgnoreResponse);
    }
}
