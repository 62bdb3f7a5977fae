/*
 * Handles messages arriving on the Primus connection. onData reads each message's "type" and,
 * depending on it, answers the server, subscribes again, or turns the message into a Bundle for
 * PushUtils.processPush. All JSON fields are read on the calling thread, so a missing key raises
 * JSONException before anything is posted. Only the Bundle building and the processPush or
 * primusSubscribe calls run later, through the UI handler. The token and device id given to the
 * constructor are used only to answer the "token" request.
 */
package com.torsalia.urbani.primus;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.PushUtils;
import com.torsalia.urbani.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PrimusDataCallbackImpl implements Primus.PrimusDataCallback
{
    /**
     * Taken once from Application.getUiHandler() in the constructor; every Runnable in this class
     * is posted to it, so processPush and primusSubscribe run on that handler's thread.
     */
    private final Handler uiHandler;
    private final Primus primus;
    private final String ssoToken;
    private final String udid;

    public PrimusDataCallbackImpl(Primus primus, String ssoToken, String udid)
    {
        this.uiHandler = Application.getUiHandler();
        this.primus = primus;
        this.ssoToken = ssoToken;
        this.udid = udid;
    }

    @Override
    public void onData(JSONObject data) throws JSONException
    {
        Logger.d("Primus", "Received Data: " + data);

        // The type string picks the branch; a type that matches no case is only logged.
        switch (StringUtils.nullSafe(data.getString("type")))
        {
            case "token":
                // Answers the server's token request with a message built from the constructor's
                // ssoToken and udid, shaped as {"type":"token","token":...,"did":...}.
                primus.send(new JSONObject().put("type", "token").put("token", ssoToken).put("did", udid));
                break;

            case "token_err":
                // A rejected token leads to a new subscription. The call is posted rather than
                // made here, so it runs on the handler's thread after this callback returns.
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Application.getInstance().primusSubscribe();
                    }
                });
                break;

            case "visit_status":
                processVisitUpdateRequest(data);
                break;

            case "conference_started":
                processConferenceRequest(data);
                break;
            case "conference_ended":
                processConferenceEnded(data);
                break;

            case "profile_changed":
                processProfileUpdateRequest(data);
                break;

            case "password_changed":
                processPasswordChangeRequest(data);
                break;
        }
    }

    /**
     * Copies a visit status change into a Bundle of type visit_status, adding new_status and
     * IntakeID from the nested data object.
     */
    private void processVisitUpdateRequest(JSONObject data) throws JSONException
    {
        final String title = data.getString("message");
        final String message = data.getString("message_body");
        // message, message_body and suppress_message are all required here: getString and getInt
        // throw JSONException when a key is absent, which stops this message before anything is
        // posted.
        final int suppressMessage = data.getInt("suppress_message");

        JSONObject notifyData = data.getJSONObject("data");
        if (notifyData == null)
        {
            return;
        }

        final String status = notifyData.getString("new_status");
        final String intakeId = notifyData.getString("IntakeID");

        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle data = new Bundle();
                data.putString("type", "visit_status");
                data.putString("message", title);
                // A suppress_message of 1 leaves message_body out of the Bundle, so only the title
                // reaches processPush; any other value, such as 0, includes the body.
                if (suppressMessage != 1)
                {
                    data.putString("message_body", message);
                }
                data.putString("new_status", status);
                data.putString("IntakeID", intakeId);

                PushUtils.processPush(data);
            }
        });
    }

    /**
     * Builds a conference_started Bundle from the top-level message fields and the session fields
     * of the nested data object.
     */
    private void processConferenceRequest(JSONObject data) throws JSONException
    {
        final String title = data.getString("message");
        final String message = data.getString("message_body");
        final int suppressMessage = data.getInt("suppress_message");

        JSONObject notifyData = data.getJSONObject("data");
        if (notifyData == null)
        {
            return;
        }

        final String sessionId = notifyData.getString("session_id");
        final String token = notifyData.getString("session_token");
        final String callee = notifyData.getString("callee");
        final String apiKey = notifyData.getString("opentok_api_key");

        // A conference message without both a session id and a session token is dropped silently.
        // callee and opentok_api_key may be empty and are passed on as they are.
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(token))
        {
            return;
        }

        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle data = new Bundle();
                data.putString("type", "conference_started");
                data.putString("message", title);
                if (suppressMessage != 1)
                {
                    data.putString("message_body", message);
                }
                data.putString("callee", callee);
                data.putString("session_id", sessionId);
                data.putString("session_token", token);
                data.putString("opentok_api_key", apiKey);

                PushUtils.processPush(data);
            }
        });
    }

    /**
     * Same reading and checks as processConferenceRequest, but the Bundle is typed
     * conference_ended.
     */
    private void processConferenceEnded(JSONObject data) throws JSONException
    {
        final String title = data.getString("message");
        final String message = data.getString("message_body");
        final int suppressMessage = data.getInt("suppress_message");

        JSONObject notifyData = data.getJSONObject("data");
        if (notifyData == null)
        {
            return;
        }

        final String sessionId = notifyData.getString("session_id");
        final String token = notifyData.getString("session_token");
        final String callee = notifyData.getString("callee");
        final String apiKey = notifyData.getString("opentok_api_key");

        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(token))
        {
            return;
        }

        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle data = new Bundle();
                data.putString("type", "conference_ended");
                data.putString("message", title);
                if (suppressMessage != 1)
                {
                    data.putString("message_body", message);
                }
                data.putString("callee", callee);
                data.putString("session_id", sessionId);
                data.putString("session_token", token);
                data.putString("opentok_api_key", apiKey);

                PushUtils.processPush(data);
            }
        });
    }

    /**
     * Profile changes carry no nested data object; only the title and the optional body are
     * forwarded.
     */
    private void processProfileUpdateRequest(JSONObject data) throws JSONException
    {
        final String title = data.getString("message");
        final String message = data.getString("message_body");
        final int suppressMessage = data.getInt("suppress_message");

        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle data = new Bundle();
                data.putString("type", "profile_changed");
                data.putString("message", title);
                if (suppressMessage != 1)
                {
                    data.putString("message_body", message);
                }

                PushUtils.processPush(data);
            }
        });
    }

    /**
     * Handled like processProfileUpdateRequest, with the Bundle typed password_changed.
     */
    private void processPasswordChangeRequest(JSONObject data) throws JSONException
    {
        final String title = data.getString("message");
        final String message = data.getString("message_body");
        final int suppressMessage = data.getInt("suppress_message");

        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle data = new Bundle();
                data.putString("type", "password_changed");
                data.putString("message", title);
                if (suppressMessage != 1)
                {
                    data.putString("message_body", message);
                }

                PushUtils.processPush(data);
            }
        });
    }
}
