/*
 * These tests complete a visit at the backend and follow the app from the completion dialog to the
 * care plan summary. From there they either open the two documents or fill in the survey.
 * openCarePlan keeps the intake id in a field so that the survey test can find its answers under
 * that key in the backend state. Each document is checked twice: the URI in the intent the app
 * fires, and the bytes the app wrote to its files directory. nextViewerIntent, sharedUri and read
 * support those checks.
 */
package com.torsalia.urbani;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.torsalia.urbani.gui.fragment.SurveyFragment;
import com.torsalia.urbani.gui.fragment.history.HistorySummaryFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The provider signs the visit; the patient reads the care plan, opens its PDF and CCD
 * (handed to a viewer through the FileProvider) and answers the survey.
 */
public class CarePlanTest extends CallRun {

    /**
     * This is set by openCarePlan and is only meaningful after that call.
     */
    private String intakeId;

    /** The visit is completed at the backend; the status dialog leads to the provider's notes. */
    private HistorySummaryFragment openCarePlan() {
        logInAsDemo();
        backend.Provider provider = backend.Backend.provider();
        intakeId = provider.paidVisit("demo", "General Medicine", "Sore throat");
        provider.joinVisit("demo", PROVIDER);
        provider.completeVisit("demo");
        // The dialog is matched by its exact title text.
        clickInDialog("Your visit is complete", R.id.positive_button);
        return waitForScreen(HistorySummaryFragment.class);
    }

    @Test
    public void theCarePlanShowsTheNotesAndHandsOverThePdfAndCcd() throws IOException {
        openCarePlan();
        // Negative on the feedback dialog skips the survey and stays on the care plan.
        clickInDialog(activity.getString(R.string.feedback), R.id.negative_button);
        waitFor("the care plan page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(R.id.cary_plan) != null;
            }
        });
        assertTrue(((TextView) find(R.id.cary_plan)).getText().toString().startsWith("Rest, drink plenty of fluids"));
        assertTrue(((TextView) find(R.id.diagnosis)).getText().toString().contains("Sore throat"));

        click(R.id.btnOpenPdf);
        Intent pdf = nextViewerIntent();
        // The PDF is exposed as a content URI under the app's FileProvider authority, while the
        // check below reads the same file straight from the files directory.
        assertEquals("content://com.torsalia.urbani.fileprovider/files/visit_summary.pdf", sharedUri(pdf).toString());
        assertTrue(read(new File(activity.getFilesDir(), "visit_summary.pdf")).startsWith("%PDF"));

        click(R.id.btnOpenCcd);
        Intent ccd = nextViewerIntent();
        assertEquals("content://com.torsalia.urbani.fileprovider/files/visit_summary.xml", sharedUri(ccd).toString());
        // The viewer can only open the content URI if the intent carries the read grant flag.
        assertTrue((ccd.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(read(new File(activity.getFilesDir(), "visit_summary.xml")).contains("<ClinicalDocument>"));
    }

    @Test
    public void theSurveyAnswersReachTheServer() {
        openCarePlan();
        clickInDialog(activity.getString(R.string.feedback), R.id.positive_button);
        waitForScreen(SurveyFragment.class);

        LinearLayout questions = (LinearLayout) find(R.id.main_survey_list);
        int rated = 0;
        // Rating bars get 5, 4, 3 and so on in list order, and each comment field gets the same
        // text. For example, three rating bars get 5, 4 and 3, leaving rated at 3.
        for (int i = 0; i < questions.getChildCount(); i++) {
            RatingBar rating = (RatingBar) questions.getChildAt(i).findViewById(R.id.ratingTest);
            EditText comments = (EditText) questions.getChildAt(i).findViewById(R.id.field_comments);
            if (rating != null) {
                rating.setRating(5 - rated++);
            } else if (comments != null) {
                comments.setText("Quick and friendly.");
            }
        }
        click(R.id.btnSendFeedback);
        clickInDialog(activity.getString(R.string.feedback), R.id.positive_button);

        JsonArray answers = state("demo").getAsJsonObject("surveys").getAsJsonArray(intakeId);
        // This expects one answer per rating plus one for the comment; with three ratings, that is
        // four entries, the first with value "5".
        assertEquals(rated + 1, answers.size());
        assertEquals("5", answers.get(0).getAsJsonObject().get("value").getAsString());
        assertTrue(answers.toString().contains("Quick and friendly."));
        assertTrue(Application.getRealmHelper().getVisitForProviderNotes().isSurveyFilled());
    }

    /** A survey reply without questions opens an empty survey instead of crashing. */
    @Test
    public void aSurveyWithoutQuestionsOpensEmpty() {
        logInAsDemo();
        // A null survey stands for a reply without questions; the screen must open with no
        // question rows.
        activity.getNavigator().gotoVisitSurvey(null, true);
        waitForScreen(SurveyFragment.class);
        assertEquals(0, ((LinearLayout) find(R.id.main_survey_list)).getChildCount());
    }

    /**
     * Each poll takes one intent from the started-activity queue. Intents other than VIEW or SEND
     * are consumed and dropped, and polling stops at the first match.
     */
    private Intent nextViewerIntent() {
        final Intent[] viewer = new Intent[1];
        waitFor("a viewer to be asked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent != null && (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction()))) {
                    viewer[0] = intent;
                }
                return viewer[0] != null;
            }
        });
        return viewer[0];
    }

    private static Uri sharedUri(Intent intent) {
        // A VIEW intent carries the URI as its data, while a SEND intent carries it as
        // EXTRA_STREAM.
        return intent.getData() != null ? intent.getData() : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static String read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            // The loop repeats because a single read may return fewer bytes than asked.
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
        }
        // ISO-8859-1 maps each byte to one char, so the "%PDF" header compares correctly whatever
        // binary data follows.
        return new String(data, "ISO-8859-1");
    }
}
