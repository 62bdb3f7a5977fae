/*
 * Covers calls in the native client and on the WebView call page, each begun from CallRun's setup
 * by a provider call that the test accepts on IncomingCallFragment. openStarted takes the call
 * activity the app started and runs it, and the test checks its views and how the call ends. For
 * the call page the test plays the page: pageLoaded fires onPageFinished and pageEvent calls the
 * bridge's onEvent. Each step then asserts the last script the app evaluated, so the calls must
 * follow the page's own order: load, setup, connect, then the controls.
 */
package com.torsalia.urbani;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.activity.PexipActivity;
import com.torsalia.urbani.activity.VidyoActivity;
import com.torsalia.urbani.gui.fragment.call.IncomingCallFragment;
import com.torsalia.urbani.gui.view.PexView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vidyo and Pexip calls. Vidyo: the app's native methods run in the C stand-in built for this machine
 * (stubs/jni), which reports login and call start back as the SDK does; no media flows. Pexip: the
 * call page's WebView has no JavaScript engine here, so the test plays the page: it reports the
 * page loaded and sends the page's events through the "Pex" bridge, and reads the calls the app
 * makes into the page.
 */
public class VideoVisitTest extends CallRun {

    @Test
    public void aVidyoAudioVisitStartsInTheNativeClientAndEndsInTheApp() {
        // Camera and microphone are allowed before the call so no permission request stops the
        // accept step.
        allowCameraAndMicrophone();
        logInAsDemo();
        providerCalls("demo", "General Medicine", "Vidyo");
        waitForScreen(IncomingCallFragment.class);
        click(R.id.accept_call_audio);

        final VidyoActivity call = openStarted(VidyoActivity.class);
        assertEquals(PROVIDER, ((TextView) call.findViewById(R.id.tokbox_name)).getText().toString());
        waitFor("the call to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The progress bar goes away once the native side reports that the call started.
                return call.findViewById(R.id.vidyo_progressbar).getVisibility() == View.GONE;
            }
        });
        // The call was accepted as audio, so the audio layout must be shown.
        assertEquals(View.VISIBLE, call.findViewById(R.id.audioCallContainer).getVisibility());

        call.onBackPressed();
        waitFor("the call to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return call.isFinishing();
            }
        });
        // The app is restarted through the application context, so the started activity is read
        // from the application's shadow, not the call activity's.
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPexipVisitRunsThroughTheCallPage() throws Exception {
        allowCameraAndMicrophone();
        logInAsDemo();
        providerCalls("demo", "General Medicine", "Pexip");
        waitForScreen(IncomingCallFragment.class);
        click(R.id.accept_call_video);

        final PexipActivity call = openStarted(PexipActivity.class);
        PexView page = (PexView) call.findViewById(R.id.pexipView);
        ShadowWebView engine = shadowOf(page);
        // After the page load the app's first script is makeCall with host, room, display name and
        // fixed settings, asserted word for word.
        pageLoaded(page);
        assertEquals("makeCall(\"127.0.0.1:18080\",\"7001\",\"Dana Miller - Patient\",false,384,1024);",
                engine.getLastEvaluatedJavascript());

        // Event values are passed as a JSON array in a string, as the page would send them.
        pageEvent(page, "onSetup", "[\"none\"]");
        assertEquals("connect(\"4321\",\"7001\",\"stun:127.0.0.1:3478\",\"pexip\",\"pexip-secret\");",
                engine.getLastEvaluatedJavascript());
        // The mic button stays disabled until onConnect delivers a stream, then setVideo is called
        // with that stream id.
        assertFalse(call.findViewById(R.id.tokbox_mic).isEnabled());
        pageEvent(page, "onConnect", "[\"stream:1\"]");
        assertEquals("setVideo(\"stream:1\");", engine.getLastEvaluatedJavascript());
        assertTrue(call.findViewById(R.id.tokbox_mic).isEnabled());
        call.findViewById(R.id.tokbox_mic).performClick();
        assertEquals("muteAudio();", engine.getLastEvaluatedJavascript());

        call.findViewById(R.id.tokbox_end_call).performClick();
        // The end button first sends disconnect to the page; the activity finishes afterwards, so
        // it is awaited.
        assertEquals("disconnect();", engine.getLastEvaluatedJavascript());
        waitFor("the call to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return call.isFinishing();
            }
        });
    }

    @Test
    public void aConferenceLinkOpensThePexipRoomAndAnUnknownRoomIsRefused() {
        grantStorage();
        allowCameraAndMicrophone();
        // A link to an unknown room must end in the refusal notice on the main screen, with no
        // call activity started.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("urbani://startconference?enterprise_id=5001&room_id=7002")));
        waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView notice = (TextView) activity.findViewById(R.id.top_notif_text);
                return notice != null && notice.getText().toString().equals("This conference does not exist");
            }
        });

        // The second link goes to the running activity as a new intent, not a fresh launch.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("urbani://startconference?enterprise_id=5001&room_id=7001")));
        PexipActivity call = openStarted(PexipActivity.class);
        assertEquals(PROVIDER, ((TextView) call.findViewById(R.id.tokbox_name)).getText().toString());
        pageLoaded((PexView) call.findViewById(R.id.pexipView));
        // Without a logged-in user, the display name is built from the default session name and
        // the patient string, joined by " - ".
        assertEquals("makeCall(\"127.0.0.1:18080\",\"7001\",\"" + call.getString(R.string.user_default_session_name)
                + " - " + call.getString(R.string.patient) + "\",false,384,1024);",
                shadowOf((PexView) call.findViewById(R.id.pexipView)).getLastEvaluatedJavascript());
    }

    /**
     * The WebView reports the call page loaded. (Its last loaded URL is not read: the app's
     * connection probe may have run "javascript:" URLs since.)
     */
    private static void pageLoaded(PexView page) {
        // The client's onPageFinished is called by hand with the asset URL of the call page, since
        // no real load happens; idle then lets the app's reaction run.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/pexip/index.html");
        idle();
    }

    /** What the call page reports through the app's "Pex" bridge. */
    private static void pageEvent(PexView page, String name, String values) throws Exception {
        // The bridge's class is reached by reflection, and setAccessible lets invoke call its
        // public method even when the class itself is not public.
        Object bridge = shadowOf(page).getJavascriptInterface("Pex");
        Method onEvent = bridge.getClass().getMethod("onEvent", String.class, String.class);
        onEvent.setAccessible(true);
        onEvent.invoke(bridge, name, values);
        // idle runs the app's reaction to the event, so the script it evaluates is in place before
        // the caller asserts it.
        idle();
    }
}
