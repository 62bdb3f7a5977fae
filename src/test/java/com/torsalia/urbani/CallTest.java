package com.torsalia.urbani;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.torsalia.urbani.activity.TokboxActivity;
import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.gui.fragment.call.IncomingCallFragment;
import com.torsalia.urbani.gui.fragment.call.TokboxFragment;
import com.torsalia.urbani.model.realm.Tokbox;

import com.torsalia.urbani.utils.Preferences;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The provider calls the logged-in patient. The ring comes over the Primus channel
 * or as a push; OpenTok's engine cannot run here, so the OpenTok stand-in connects the call on the
 * device and the provider's side is played by announcing and dropping its stream in the session.
 */
public class CallTest extends CallRun {

    /**
     * The session id returned by providerCalls must match the stored Tokbox record, which shows
     * the ring was built from that call.
     */
    @Test
    public void theRingIsAnsweredWithVideo() {
        allowCameraAndMicrophone();
        logInAsDemo();
        String session = providerCalls("demo", "General Medicine", "TokRTC");

        waitForScreen(IncomingCallFragment.class);
        assertEquals(PROVIDER, ((TextView) find(R.id.call_name)).getText().toString());
        assertEquals(session, Application.getRealmHelper().getTokbox().getSessionId());
        // Accepting with video is expected to set the session mode to video once the call activity
        // is up.
        click(R.id.accept_call_video);

        TokboxActivity call = openStarted(TokboxActivity.class);
        assertTrue(call.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof TokboxFragment);
        assertEquals(Preferences.SESSION_MODE_VIDEO, Application.getPreferences().getSessionMode());
    }

    @Test
    public void aDeclinedCallStaysOnTheBannerAndATapRejoinsIt() {
        allowCameraAndMicrophone();
        logInAsDemo();
        providerCalls("demo", "General Medicine", "TokRTC");
        waitForScreen(IncomingCallFragment.class);

        // Back on the ring screen declines the call without ending it, so the dashboard shows a
        // banner that is both visible and enabled.
        activity.onBackPressed();
        waitForScreen(DashboardFragment.class);
        final View banner = find(R.id.call_banner);
        waitFor("the call banner", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE && banner.isEnabled();
            }
        });
        assertTrue(((TextView) find(R.id.call_banner_text)).getText().toString().contains(PROVIDER));

        // The banner is tapped with a raw down/up pair, not performClick, so its touch handling
        // runs. Both events share one down time, and the up comes 50 ms later at the same point.
        long now = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        openStarted(TokboxActivity.class);
    }

    @Test
    public void theRingStopsWhenTheProviderHangsUp() {
        logInAsDemo();
        providerCalls("demo", "General Medicine", "TokRTC");
        waitForScreen(IncomingCallFragment.class);

        // After the provider hangs up, the ring screen gives way to the dashboard. The stored
        // Tokbox is either gone or has no session id, and no banner is left.
        backend.Backend.provider().endCall("demo");
        waitForScreen(DashboardFragment.class);
        Tokbox tokbox = Application.getRealmHelper().getTokbox();
        assertTrue(tokbox == null || android.text.TextUtils.isEmpty(tokbox.getSessionId()));
        assertFalse(find(R.id.call_banner).getVisibility() == View.VISIBLE);
    }

    /** A push from GCM on a partner from 5000 on: the app answers without asking the server again. */
    @Test
    public void aCallPushOnANewPartnerIsAnsweredFromItsOwnData() {
        allowCameraAndMicrophone();
        // This test logs in on partner 5001 as demo2, so the call comes through the push path.
        logInAs("5001", "demo2", "demo12345");
        // The provider's call goes out as a push only; this device has no real-time channel.
        Application.getInstance().primusUnsubscribe();
        // With the backend counting zero connections, providerCalls skips its wait for the
        // provider's joining, which happens only when a connection is open.
        waitFor("the channel to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return state("demo2").get("primusConnections").getAsInt() == 0;
            }
        });
        providerCalls("demo2", "Primary Care", "TokRTC");
        // Every key of the push is filled from the backend's call record, so the app has session
        // id, token and API key without asking the server again.
        JsonObject call = state("demo2").getAsJsonObject("call");
        Bundle push = new Bundle();
        push.putString("type", "conference_started");
        push.putString("message", "Incoming video call");
        push.putString("message_body", call.get("text").getAsString());
        push.putString("callee", call.get("hostName").getAsString());
        push.putString("session_id", call.get("session_id").getAsString());
        push.putString("session_token", call.get("token").getAsString());
        push.putString("opentok_api_key", call.get("api_key").getAsString());
        push.putString("timestamp", String.valueOf(System.currentTimeMillis()));
        push.putString("notify_id", "n-1");
        receivePush(push);

        waitForScreen(IncomingCallFragment.class);
        assertEquals("TokRTC", Application.getRealmHelper().getTokbox().getType());
        // Accepting with audio is expected to set the session mode to audio.
        click(R.id.accept_call_audio);
        openStarted(TokboxActivity.class);
        assertEquals(Preferences.SESSION_MODE_AUDIO, Application.getPreferences().getSessionMode());
    }

    @Test
    public void anOpenTokVisitShowsTheProviderAndEndsInTheApp() throws Exception {
        allowCameraAndMicrophone();
        logInAsDemo();
        final String session = providerCalls("demo", "General Medicine", "TokRTC");
        waitForScreen(IncomingCallFragment.class);
        click(R.id.accept_call_video);
        final TokboxActivity call = openStarted(TokboxActivity.class);
        final TokboxFragment screen = (TokboxFragment) call.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);

        // The provider's camera joins the session.
        Session.announceStream(session, "provider-camera");
        // The provider's video counts as shown once the subscriber container holds exactly one
        // child and the progress bar is gone.
        waitFor("the provider's video", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((android.view.ViewGroup) call.findViewById(R.id.tokbox_subscriber)).getChildCount() == 1
                        && call.findViewById(R.id.tokbox_progressbar).getVisibility() == View.GONE;
            }
        });
        assertEquals(PROVIDER, ((TextView) call.findViewById(R.id.tokbox_name)).getText().toString());
        // The publisher field is private to TokboxFragment, so it is read through field(); its
        // name shows what the app publishes under.
        PublisherKit publisher = (PublisherKit) field(TokboxFragment.class, "publisher").get(screen);
        assertEquals("Dana", field(PublisherKit.class, "name").get(publisher));

        // The mic button turns off publishing audio. Camera off then switches the stored session
        // mode to audio.
        call.findViewById(R.id.tokbox_mic).performClick();
        idle();
        assertFalse(publisher.getPublishAudio());
        call.findViewById(R.id.tokbox_camera_off).performClick();
        idle();
        assertEquals(Preferences.SESSION_MODE_AUDIO, Application.getPreferences().getSessionMode());

        // The provider hangs up: the app reloads the visit and returns to its main screen.
        backend.Backend.provider().endCall("demo");
        Session.dropStream(session, "provider-camera");
        // The call activity must finish by itself, and the next started activity must be
        // MainActivity.
        waitFor("the call to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return call.isFinishing();
            }
        });
        assertEquals(com.torsalia.urbani.activity.MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Refusing the camera: the call screen shows the notice and the call goes on without video. */
    @Test
    public void aRefusedCameraIsNoticedInTheCallScreen() {
        // The camera is left out of the grant. The activity's own request then gets results
        // marking the third requested permission as denied, which these assertions treat as the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        logInAsDemo();
        providerCalls("demo", "General Medicine", "TokRTC");
        waitForScreen(IncomingCallFragment.class);
        click(R.id.accept_call_video);
        TokboxActivity call = openStarted(TokboxActivity.class);

        ShadowActivity.PermissionsRequest asked = shadowOf(call).getLastRequestedPermission();
        call.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(call.getString(R.string.camera_permission),
                ((TextView) call.findViewById(R.id.top_notif_text)).getText().toString());
        // The call is expected to continue in audio mode with the camera notice shown, not to
        // finish.
        assertFalse(call.isFinishing());
        assertEquals(Preferences.SESSION_MODE_AUDIO, Application.getPreferences().getSessionMode());
    }

    /**
     * getDeclaredField looks only at the class given, not its superclasses, and a wrong name
     * throws NoSuchFieldException.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
