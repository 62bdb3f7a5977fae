package com.torsalia.urbani;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.gui.fragment.history.HistorySummaryFragment;
import com.torsalia.urbani.gui.fragment.history.VisitCanceledHistoryDetailsFragment;
import com.torsalia.urbani.gui.fragment.history.VisitHistoryFragment;
import com.torsalia.urbani.model.realm.RealmFileEntry;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The visit history from the side menu, a completed and a cancelled visit, and their files.
 * The past visits are put in place through the backend stand-in, as the visit wizard and the
 * provider leave them: Provider.finishedVisit (a control added for these tests: a paid visit with an
 * uploaded lab report, completed by the provider; each call signs the file's link anew, so a link
 * handed out before answers 403) and Provider.paidVisit followed by cancelVisit. Opening a file
 * starts an outside viewer: a PDF viewer is installed on the device.
 */
public class VisitHistoryTest extends AppRun {

    private String completedIntakeId;

    /** One completed visit, then one cancelled; logs in and opens Visits from the side menu. */
    private RecyclerView openHistory() {
        backend.Provider provider = backend.Backend.provider();
        completedIntakeId = provider.finishedVisit("demo");
        provider.paidVisit("demo", "Urgent Care", "Cough");
        provider.cancelVisit("demo");
        logIn("1001", "demo", "demo1234");
        waitForScreen(DashboardFragment.class);
        click(R.id.nav_visits_btn);
        waitForScreen(VisitHistoryFragment.class);
        final RecyclerView list = (RecyclerView) find(R.id.visit_list);
        waitUntil("the history rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        return list;
    }

    private void installPdfViewer() {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("application/pdf");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        packageManager.addIntentFilterForActivity(viewer, filter);
    }

    /** The intent the app starts for the outside viewer, and the text of the file it hands over. */
    private String openedInViewer() throws IOException {
        final Intent[] started = new Intent[1];
        waitUntil("the viewer to be started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("application/pdf", started[0].getType());
        assertTrue((started[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Read as the viewer reads it. The stream is left to the collector: Robolectric cannot
        // close a ParcelFileDescriptor on this JDK.
        InputStream in = activity.getContentResolver().openInputStream(started[0].getData());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private HistorySummaryFragment openCompletedVisit() {
        openHistory().getChildAt(1).performClick();
        return waitForScreen(HistorySummaryFragment.class);
    }

    /** The attachment row of the visit details page. */
    private View fileRow() {
        return (View) find(R.id.item_name).getParent().getParent();
    }

    @Test
    public void visitsMenuListsPastVisitsNewestFirst() {
        RecyclerView list = openHistory();
        assertEquals("Urgent Care", text(list.getChildAt(0), R.id.service_name));
        assertEquals("Canceled", text(list.getChildAt(0), R.id.visit_status));
        assertEquals("General Medicine", text(list.getChildAt(1), R.id.service_name));
        assertEquals("Completed", text(list.getChildAt(1), R.id.visit_status));
    }

    @Test
    public void completedVisitShowsRecordCarePlanAndPdf() throws IOException {
        HistorySummaryFragment summary = openCompletedVisit();
        assertEquals(completedIntakeId, summary.getVisitId());
        assertEquals("General Medicine", text(R.id.doctors_spec));
        assertEquals("Sore throat", text(R.id.reason));
        assertEquals("lab_results.pdf", text(R.id.item_name));
        assertEquals("Assessment of Sore throat (General Medicine)", text(R.id.diagnosis));

        installPdfViewer();
        click(R.id.btnOpenPdf);
        assertTrue(openedInViewer().contains("Visit summary " + completedIntakeId));
    }

    @Test
    public void cancelledVisitShowsItsDetails() {
        openHistory().getChildAt(0).performClick();
        waitForScreen(VisitCanceledHistoryDetailsFragment.class);
        assertEquals("Urgent Care", text(R.id.doctors_spec));
        assertEquals("Cough", text(R.id.reason));

        click(R.id.btnBack);
        waitForScreen(VisitHistoryFragment.class);
    }

    @Test
    public void attachmentIsDownloadedOpenedAndKept() throws IOException {
        openCompletedVisit();
        installPdfViewer();
        fileRow().performClick();
        assertTrue(openedInViewer().contains("Blood test"));
        RealmFileEntry stored = activity.getRealmHelper().getVisitFromHistory().getFiles().get(0);
        assertFalse(TextUtils.isEmpty(stored.getLocalFileUrl()));
        String link = stored.getServerFileUrl();

        // The kept copy opens again, with no reload for the link that no longer works.
        backend.Backend.provider().finishedVisit("demo");
        fileRow().performClick();
        assertTrue(openedInViewer().contains("Blood test"));
        assertEquals(link, activity.getRealmHelper().getVisitFromHistory().getFiles().get(0).getServerFileUrl());
    }

    @Test
    public void forbiddenAttachmentLinkReloadsTheVisitAndRetries() throws IOException {
        openCompletedVisit();
        // The link the screen holds expires: the download answers 403.
        backend.Backend.provider().finishedVisit("demo");
        installPdfViewer();
        fileRow().performClick();
        assertTrue(openedInViewer().contains("Blood test"));
    }
}
