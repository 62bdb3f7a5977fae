package com.torsalia.urbani;

import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.torsalia.urbani.gui.fragment.DashboardFragment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the dashboard and app-wide tests. */
public abstract class DashRun extends AppRun {

    /** Logs the demo user in and waits until the dashboard shows its widgets. */
    protected DashboardFragment toDashboard() {
        logIn("1001", "demo", "demo1234");
        DashboardFragment dashboard = waitForScreen(DashboardFragment.class);
        waitUntil("dashboard widgets", () -> find(R.id.systemWidget).isShown() && !find(R.id.progressbar).isShown());
        return dashboard;
    }

    protected DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits for the dialog under the tag to show its view, and returns it. */
    protected DialogFragment waitForDialog(final String tag) {
        waitUntil("dialog " + tag, () -> dialog(tag) != null && dialog(tag).getView() != null);
        return dialog(tag);
    }

    protected static void press(DialogFragment dialog, int buttonId) {
        dialog.getView().findViewById(buttonId).performClick();
        idle();
    }

    /** Lets time pass on the main looper (animations, the heartbeat, the minute polls). */
    protected static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    protected static void nextHeartbeat() {
        pass(Duration.ofSeconds(30));
    }
}
