package com.torsalia.urbani;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.BandwidthMeasuredEvent;
import com.torsalia.urbani.bus.ConnectivityEvent;
import com.torsalia.urbani.gui.dialog.NeedUpdateDialogFragment;
import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.gui.fragment.NotifRequestFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import backend.Backend;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notices, heartbeat, connectivity, self-update, root block and home-screen shortcut. */
public class AppWideTest extends DashRun {

    // ------------------------------------------------------------------------------- notices

    /** Offline, a refresh shows the no-connection notice with Wi-Fi settings; reconnecting clears it. */
    @Test
    public void offlineNoticeOpensWifiSettingsAndGoesOnReconnect() {
        DashboardFragment dashboard = toDashboard();
        setOnline(false);
        dashboard.onRefresh();
        waitUntil("offline notice", () -> noticeShows(activity.getString(R.string.no_internet_connection_message)));
        click(R.id.open_settings_button);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        setOnline(true);
        // The reconnect reloads the dashboard, whose widgets are set once the answers are in.
        waitUntil("notice removed", answered(() -> find(R.id.top_notif_text) == null));
        assertTrue(find(R.id.appointmentWidget).isShown());
    }

    /** A server outage shows a notice with Retry; Retry once the service is back reloads the dashboard. */
    @Test
    public void serverErrorNoticeRetriesTheDashboard() {
        DashboardFragment dashboard = toDashboard();
        Backend.provider().setOutage(true);
        dashboard.onRefresh();
        // The notice comes with the first failed answer; the widgets are set once both are in.
        waitUntil("error notice", answered(() -> noticeShows(activity.getString(R.string.invalid_response_from_server))));
        assertFalse(find(R.id.appointmentWidget).isShown());
        Backend.provider().setOutage(false);
        click(R.id.open_settings_button);
        waitUntil("reloaded", () -> find(R.id.top_notif_text) == null && find(R.id.appointmentWidget).isShown());
    }

    // ----------------------------------------------------------------------------- heartbeat

    /** A heartbeat answered 426 blocks the app with an update dialog that cannot be put off. */
    @Test
    public void heartbeatOfOutdatedAppForcesUpdate() {
        toDashboard();
        Backend.provider().setMinimumVersion("99.0");
        nextHeartbeat();
        DialogFragment update = waitForDialog("NEED UPDATE");
        assertFalse(update.isCancelable());
        assertEquals("This version of the app is no longer supported. Please update it.", text(update.getView(), R.id.content_text));
        assertFalse(update.getView().findViewById(R.id.negative_button).isShown());
        press(update, R.id.positive_button);
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(update.isAdded());
    }

    /** A soft update notice can be put off; the app does not ask again for this version. */
    @Test
    public void updateNoticePutOffIsNotShownAgain() {
        toDashboard();
        Backend.provider().setUpdateRequired(true, "Version 11 is out.");
        nextHeartbeat();
        DialogFragment update = waitForDialog("NEED UPDATE");
        assertTrue(update instanceof NeedUpdateDialogFragment);
        assertEquals("Version 11 is out.", text(update.getView(), R.id.content_text));
        press(update, R.id.negative_button);
        assertNull(dialog("NEED UPDATE"));

        relaunch();
        nextHeartbeat();
        // The heartbeats' answers arrive within this second; none may bring the notice back.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            idle();
            assertNull(dialog("NEED UPDATE"));
        }
    }

    // -------------------------------------------------------------------------- connectivity

    /** Offline marks the connection widget; back online, the measured bandwidth sets its icon. */
    @Test
    @Config(shadows = SlowLink.class)
    public void connectionWidgetFollowsConnectivityAndBandwidth() throws InterruptedException {
        // A fresh app process: the sampler singleton may still be on from an earlier test's app.
        if (DeviceBandwidthSampler.getInstance().isSampling()) {
            DeviceBandwidthSampler.getInstance().stopSampling();
        }
        toDashboard();
        waitUntil("login measurement done", () -> !DeviceBandwidthSampler.getInstance().isSampling());
        setOnline(false);
        assertEquals(R.drawable.btn_widget_connection_no_inet, connectionIcon());
        assertTrue(find(R.id.btnWidgetConnectionState).isShown());
        assertEquals(ConnectionQuality.UNKNOWN, EventBus.getDefault().getStickyEvent(BandwidthMeasuredEvent.class).state);

        // Back online, the app measures its image downloads while about 50 kbit/s arrive. The main
        // looper is held meanwhile, so the downloads wait while the phone's clock runs.
        switchNetwork(true);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!DeviceBandwidthSampler.getInstance().isSampling() && !main.isIdle()) {
            main.runOneTask();
        }
        long deadline = System.currentTimeMillis() + 10000;
        while (EventBus.getDefault().getStickyEvent(BandwidthMeasuredEvent.class).state != ConnectionQuality.POOR) {
            assertTrue("bandwidth measured", System.currentTimeMillis() < deadline);
            SlowLink.received += 6 * 1024;
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        idle();
        assertEquals(R.drawable.btn_widget_connection_poor, connectionIcon());
        assertFalse(find(R.id.btnWidgetConnectionState).isShown());
        assertEquals(ConnectionQuality.POOR, EventBus.getDefault().getStickyEvent(BandwidthMeasuredEvent.class).state);
    }

    // --------------------------------------------------------------------------- self-update

    /** A debug build offered a newer version downloads it and opens the installer. */
    @Test
    public void newerVersionIsDownloadedAndInstalled() {
        Backend.provider().setLatestVersion("10.19.0", "http://127.0.0.1:18080/apk/urbani-arm.apk",
                "http://127.0.0.1:18080/apk/urbani-x86.apk");
        grantStorage();
        launch();
        waitUntil("new version offered", () -> dialog("NEW VERSION") != null && dialog("NEW VERSION").getDialog() != null);
        AlertDialog alert = (AlertDialog) dialog("NEW VERSION").getDialog();
        assertEquals(activity.getString(R.string.new_version_available_android, "10.19.0"),
                shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(Uri.parse("http://127.0.0.1:18080/apk/urbani-arm.apk"), shadowOf(request).getUri());
        // The download finishes; Android tells every app.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** Versions compare by number, so 10.9 is older than this 10.18 build. */
    @Test
    public void olderVersionIsNotOffered() {
        Backend.provider().setLatestVersion("10.9", "http://127.0.0.1:18080/apk/urbani-arm.apk",
                "http://127.0.0.1:18080/apk/urbani-x86.apk");
        toDashboard();
        assertNull(dialog("NEW VERSION"));
    }

    // ---------------------------------------------------------------------------- root check

    @Test
    public void cleanPhoneRunsTheApp() {
        launch();
        waitForScreen(NotifRequestFragment.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** With a root manager installed, a dialog that cannot be left blocks the app. */
    @Test
    public void rootedPhoneIsBlocked() {
        PackageInfo superuser = new PackageInfo();
        superuser.packageName = "eu.chainfire.supersu";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(superuser);
        launch();
        AlertDialog block = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(block.isShowing());
        assertEquals(activity.getString(R.string.root_title), shadowOf(block).getTitle().toString());
        assertFalse(shadowOf(block).isCancelable());
        block.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != block && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // ------------------------------------------------------------------------------ shortcut

    /** The first start offers a home-screen shortcut; Yes pins one that opens the app. */
    @Test
    public void shortcutIsPinnedWhenAccepted() {
        toDashboard();
        DialogFragment ask = waitForDialog(Navigator.DIALOG_TAG);
        assertEquals(activity.getString(R.string.ask_shortcut_msg), text(ask.getView(), R.id.content_text));
        press(ask, R.id.positive_button);
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(MainActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        assertTrue(activity.getPreferences().getShortcutAsked());
    }

    /** Answered No, the shortcut is not made and not offered again. */
    @Test
    public void shortcutDeclinedIsNotAskedAgain() {
        toDashboard();
        press(waitForDialog(Navigator.DIALOG_TAG), R.id.negative_button);
        assertTrue(activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
        relaunch();
        assertNull(dialog(Navigator.DIALOG_TAG));
    }

    // ------------------------------------------------------------------------------------------

    /**
     * The phone's per-app traffic counter, which the library reads from the kernel: what the app has
     * received since the last reading, as the test feeds it; -1 at the first reading.
     */
    @Implements(className = "com.facebook.network.connectionclass.QTagParser")
    public static class SlowLink {
        static volatile long received;
        private static long read = -1;

        @Implementation
        protected long parseDataUsageForUidAndTag(int uid) {
            long since = read < 0 ? -1 : received - read;
            read = received;
            return since;
        }
    }

    private int connectionIcon() {
        return shadowOf(((ImageView) find(R.id.btnWidgetConnection)).getDrawable()).getCreatedFromResId();
    }

    private boolean noticeShows(String text) {
        return find(R.id.top_notif_text) != null && text.equals(text(activity.getWindow().getDecorView(), R.id.top_notif_text));
    }

    /** Switches the network and lets the app hear it. */
    private void setOnline(boolean online) {
        switchNetwork(online);
        idle();
        assertEquals(online, EventBus.getDefault().getStickyEvent(ConnectivityEvent.class).isConnected);
    }

    /** Switches the network and sends Android's connectivity broadcast. */
    private void switchNetwork(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Closes the app and starts it again from the launcher. */
    private void relaunch() {
        controller.pause().stop().destroy();
        launch();
        waitForScreen(DashboardFragment.class);
    }
}
