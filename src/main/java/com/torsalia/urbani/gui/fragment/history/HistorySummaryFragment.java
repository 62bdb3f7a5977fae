/*
 * Displays one stored visit, from either the history list or provider notes, as a ViewPager
 * holding a details page and, when the visit has any notes content, a care-plan page. onCreate
 * reads the provider-notes flag from the arguments and loads the matching visit from the database.
 * onCreateView then builds the pager, toolbar title and PDF button from that visit, and leaving
 * the screen clears the same visit from the database. The PDF button first tries a file already in
 * app storage, then downloads from the visit's URL, and otherwise decodes the Base64 summary once
 * storage permissions are granted. A pending download task is kept in a field, so a second tap
 * cannot start another and onDestroyView can cancel it.
 */
package com.torsalia.urbani.gui.fragment.history;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.CarePlanFragment;
import com.torsalia.urbani.model.json.FileEntry;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.tasks.DownloadPdfTask;
import com.torsalia.urbani.utils.FileUtils;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.ViewUtils;
import com.google.gson.Gson;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Fragment to show summary or notes from selected visit in history list.
 * includes two parts in view pager:
 * 1st for selected visit details
 * 2nd as a second step from 'provider notes'
 */
public final class HistorySummaryFragment extends BaseFragment implements
        View.OnClickListener,
        FragmentCompat.OnRequestPermissionsResultCallback {

    /**
     * Page count when the visit has notes content: the details page plus the care-plan page.
     */
    private static final int DEFAULT_PAGE_COUNT = 2;
    /**
     * Used when every notes field is empty and the attachments hold no entries, which leaves only
     * the details page.
     */
    private static final int EMPTY_PROVIDER_NOTES_PAGE_COUNT = 1;
    private static final String MIME_TYPE_PDF = "application/pdf";
    private static final String MIME_TYPE_PLAIN = "text/plain";
    /**
     * Shared by requestPermissions, onRequestPermissionsResult and onActivityResult, so each
     * permission route leads back to openPdfFile; it is also passed to showNotification.
     */
    private static final int STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE = 3004;

    /**
     * Tag of boolean argument to define whether the visit is opened from provider notes
     */
    public static final String VISIT_FROM_PROVIDER_NOTES = "VISIT_FROM_PROVIDER_NOTES";
    private final int REQUEST_CODE_SHOW_PDF = 3001;

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Loaded in onCreate; onCreateView reads its summary fields directly, so a visit must exist in
     * the database before the view is built.
     */
    private Visit visit;
    private Button btnOpenPdf;
    /**
     * Non-null while a download is pending; onClick starts no new download while it is set, and
     * onDestroyView cancels it.
     */
    private DownloadPdfTask downloadPdfTask;
    /**
     * Limits the survey dialog to one showing per fragment instance, even when the view is
     * rebuilt.
     */
    private boolean dialogShowed;
    /**
     * Chooses which stored visit is loaded and cleared, and how the toolbar and back navigation
     * behave.
     */
    private boolean isFromProviderNotes;
    /**
     * Set in onCreateView and read by the adapter's getCount, so it must be computed before
     * setAdapter.
     */
    private boolean isProviderNotesEmpty = false;
    /**
     * The last file handed to FileUtils.openFile.
     */
    private File pdfFile;

    /**
     * Factory method
     *
     * @param isFromProviderNotes true if fragment is for provider notes
     * @return new instance of this fragment
     */
    public static HistorySummaryFragment create(boolean isFromProviderNotes) {
        final HistorySummaryFragment fragment = new HistorySummaryFragment();
        // The field gives the value at once; the argument copy restores it when the system
        // recreates the fragment through the no-arg constructor.
        fragment.setIsFromProviderNotes(isFromProviderNotes);
        final Bundle args = new Bundle();
        args.putBoolean(VISIT_FROM_PROVIDER_NOTES, isFromProviderNotes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public empty constructor to recreate the fragment; state returns only
     * through the arguments.
     */
    public HistorySummaryFragment() {
    }

    /**
     * Initiate visit from database according to arguments ( from provider notes or not)
     *
     * @param savedInstanceState bundle from saved instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments the field keeps its current value, which is false for an instance
        // built by the empty constructor.
        Bundle args = getArguments();
        if (args != null) {
            isFromProviderNotes = args.getBoolean(VISIT_FROM_PROVIDER_NOTES);
        }

        if (isFromProviderNotes) {
            visit = realmHelper.getVisitForProviderNotes();
        } else {
            visit = realmHelper.getVisitFromHistory();
        }

        // Runs before the view exists, so it happens before any PDF in this fragment is written or
        // opened.
        FileUtils.deleteVisitSummaryPdf();
    }

    public boolean isFromProviderNotes() {
        return isFromProviderNotes;
    }

    private void setIsFromProviderNotes(boolean isFromProviderNotes) {
        this.isFromProviderNotes = isFromProviderNotes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Paired with unsubscribe in onDestroyView.
        webApi.subscribe(this);
        final View rootView = inflater.inflate(R.layout.fragment_history_summary, container, false);

        String visitSummary = visit.getVisitSummary();
        String carePlan = visit.getCarePlan();
        String diagnosis = visit.getDiagnosis();
        String prescriptions = visit.getPrescriptions();
        String attachments = visit.getAttachments();
        String ccdDocument = visit.getCcdDocument();
        Gson gson = null;
        FileEntry[] fileEntry = null;
        // Attachments are a JSON array of FileEntry; skipping the parse for an empty string leaves
        // fileEntry null, and the check below treats that like an empty array.
        if (!TextUtils.isEmpty(attachments)) {
            gson = new Gson();
            fileEntry = gson.fromJson(attachments, FileEntry[].class);
        }
        // Example: all five text fields empty and attachments "[]" give a zero-length array, so
        // this is true and getCount returns 1.
        isProviderNotesEmpty = TextUtils.isEmpty(visitSummary) && TextUtils.isEmpty(carePlan) && TextUtils.isEmpty(diagnosis) && TextUtils.isEmpty(prescriptions) && TextUtils.isEmpty(ccdDocument) && (fileEntry == null || fileEntry.length == 0);
        viewPager = ViewUtils.find(rootView, R.id.viewPager);
        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {

                // Any position except 1 gives the details page; with one page only position 0 is
                // requested.
                if (position != 1) {
                    return VisitHistoryDetailsFragment.create(isFromProviderNotes);
                } else {
                    return CarePlanFragment.create(isFromProviderNotes);
                }

            }

            @Override
            public int getCount() {
                return isProviderNotesEmpty ? EMPTY_PROVIDER_NOTES_PAGE_COUNT : DEFAULT_PAGE_COUNT;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        //Attach page indicator to the pager
        final CirclePageIndicator pageIndicator = ViewUtils.find(rootView, R.id.page_indicator);
        // The indicator shows one dot per adapter page.
        pageIndicator.setViewPager(viewPager);

        setupActionBar(rootView);
        btnOpenPdf = ViewUtils.find(rootView, R.id.btnOpenPdf);
        // The button stays visible when either a Base64 summary or a PDF URL exists; otherwise it
        // is hidden, so onClick can't be reached.
        if (visit != null && (!TextUtils.isEmpty(visit.getVisitSummaryBase64()) || !TextUtils.isEmpty(visit.getPdfUrl()))) {
            btnOpenPdf.setOnClickListener(this);
        } else {
            btnOpenPdf.setVisibility(View.GONE);
        }

        final View btnToggleMenu = ViewUtils.find(rootView, R.id.nav_toggle_menu);
        final View btnBackMenu = ViewUtils.find(rootView, R.id.nav_back_menu);
        final TextView txtToolbarTitle = ViewUtils.find(rootView, R.id.txtToolbarTitle);

        if (isFromProviderNotes) {
            txtToolbarTitle.setText(R.string.care_plan_title);
            btnBackMenu.setVisibility(View.GONE);
            btnToggleMenu.setVisibility(View.VISIBLE);
            // Opens on the care-plan page; with only one page, ViewPager clamps the index to 0.
            viewPager.setCurrentItem(1);
            // show the survey once if it is not hidden and not yet filled
            if (!dialogShowed &&
                    !preferences.isSurveyHidden() &&
                    !visit.isSurveyFilled()) {
                // Shown only when the survey is neither hidden in preferences nor already filled
                // for this visit.
                navigator.showSurveyDialog();
                dialogShowed = true;
            }
        } else {
            // If the service line is empty or the creation date is missing, the layout's default
            // title is kept.
            SpannableStringBuilder fullTitle = null;
            if (visit != null
                    && !TextUtils.isEmpty(visit.getServiceLine())
                    && visit.getDateCreate() != null) {
                fullTitle = getDateFormattedString(visit.getServiceLine(), visit.getDateCreate());
            }
            if (fullTitle != null) {
                txtToolbarTitle.setText(fullTitle);
            }
            btnToggleMenu.setVisibility(View.GONE);
            btnBackMenu.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Builds the title as the service line, two spaces, then the short-format date at 70% of the
     * normal text size; only the date part is scaled.
     */
    private SpannableStringBuilder getDateFormattedString(String serviceLine, Date dateCreate) {
        Spannable spannable1 = new SpannableString(serviceLine);
        Spannable spannable2 = new SpannableString(shortDateFormat.format(dateCreate));
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The span runs from 0 to the date's own length, so the service line keeps its full size.
        spannable2.setSpan(new RelativeSizeSpan(0.7f), 0, spannable2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb.append(spannable1).append("  ").append(spannable2);
    }

    @Override
    public void onDestroyView() {
        webApi.unsubscribe(this);
        pagerAdapter = null;
        viewPager = null;
        if (downloadPdfTask != null) {
            // cancel(true) allows the running download thread to be interrupted; clearing the
            // field lets a rebuilt view start a fresh download.
            downloadPdfTask.cancel(true);
            downloadPdfTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onNavigationChange(Runnable allowRunnable, Runnable disallowRunnable) {
        // Leaving through navigation removes the stored visit; for provider notes the saved intake
        // id is reset as well.
        super.onNavigationChange(allowRunnable, disallowRunnable);
        if (isFromProviderNotes) {
            preferences.setIntakeId(null);
        }
        clearVisitFromDb();
    }

    private void clearVisitFromDb() {
        // Skips clearing when no database helper is available.
        if (realmHelper != null) {
            if (isFromProviderNotes) {
                realmHelper.clearVisitForProviderNotes();
            } else {
                realmHelper.clearVisitForHistory();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Home/Up opens the side bar rather than going back.
                navigator.openSideBar();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request method to show drawer (side bar)
     *
     * @return true True if fragment needs show drawer (side bar), false otherwise
     */
    @Override
    protected boolean needsDrawer() {
        return true;
    }

    /**
     * Handles the back press by navigating back.
     *
     * @return always false
     */
    @Override
    public boolean onBackPressed() {
        goBack();
        return false;
    }

    /**
     * Method is invoked when Back handle user.
     * It undertakes actions to finish current fragment, if it's needed
     */
    @Override
    protected void goBack() {
        ViewUtils.hideKeyboard(activity);
        // For provider notes, the target depends on the saved previous fragment, checked in the
        // order profile, appointments, history, then the start fragment.
        if (isFromProviderNotes) {
            final String prevFragment = preferences.getPrevFragment();
            if (navigator.isProfileStage(prevFragment)) {
                //If user came from profile
                navigator.gotoProfile();
            } else if (navigator.isAppointmentsStage(prevFragment)) {
                //If user came from 'appointements' section
                navigator.getAppointmentsAndGoToList();
            } else if (navigator.isVisitHistoryStage(prevFragment)) {
                //If user came from 'history' section
                navigator.getVisitHistoryAndGoToList();
            } else {
                //By default return to 'start' fragment
                navigator.showStartFragment();
            }
        } else {
            navigator.goBackOrToDashboard();
        }
        // The stored visit is cleared on every back path, after the navigation call.
        clearVisitFromDb();
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        // Looked up from the current view, so this expects the view to exist.
        final CirclePageIndicator pageIndicator = ViewUtils.find(getView(), R.id.page_indicator);
        ViewUtils.setPrimaryColor(pageIndicator);
        ViewUtils.setPdfButtonPrimaryColor(btnOpenPdf);
    }

    /**
     * Checks if storage is granted to use for this app or not
     *
     * @return true if storage is granted, false if Not
     */
    public boolean isStoragePermissionGranted() {
        // Both read and write storage must be granted; one alone counts as not granted.
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request storage permission if it needed
     */
    public void requestStorageDownloadPermissionsIfNeeded() {
        // When already granted, the Base64 PDF is written and opened at once; otherwise the
        // outcome arrives in onRequestPermissionsResult.
        if (isStoragePermissionGranted()) {
            openPdfFile();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (
                        (
                                grantResults.length == 2
                                        &&
                                        (
                                                grantResults[0] == PackageManager.PERMISSION_GRANTED
                                                        &&
                                                        grantResults[1] == PackageManager.PERMISSION_GRANTED
                                        )

                        )
                ) {
                    // permission was granted
                    openPdfFile();
                } else {
                    // Shows the storage notification when either permission no longer calls for a
                    // rationale, as after the user chose not to be asked again.
                    if (!shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE")
                            || !shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        navigator.showNotification(getString(R.string.storage_permission), requestCode);
                    }
                }
            }
            // Stops this case here; other request codes go to the superclass.
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Writes the Base64 visit summary PDF to app storage and opens it
     */
    private void openPdfFile() {
        final String pdfImageData = visit.getVisitSummaryBase64();
        FileOutputStream fos = null;
        try {
            // With no Base64 data nothing is written or opened, and no message is shown.
            if (!TextUtils.isEmpty(pdfImageData)) {
                fos = activity.openFileOutput(getString(R.string.visit_summury_pdf_name), Context.MODE_PRIVATE);
                // Malformed Base64 throws IllegalArgumentException, which the catch below logs.
                byte[] pdfAsBytes = Base64.decode(pdfImageData, Base64.DEFAULT);
                fos.write(pdfAsBytes);
                fos.flush();
                fos.close();
                // getFileStreamPath resolves the same name in the app files directory that
                // openFileOutput wrote to, and this is the path onClick tries first.
                pdfFile = activity.getFileStreamPath(getString(R.string.visit_summury_pdf_name));
                FileUtils.openFile(activity, pdfFile);
            }
        } catch (Exception e) {
            Logger.w(e);
        } finally {
            // Also closes the stream when writing failed part way through.
            FileUtils.close(fos);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOpenPdf:
                // Tries a copy saved earlier in the files directory before downloading or decoding
                // anything.
                pdfFile = new File(activity.getFilesDir(), getString(R.string.visit_summury_pdf_name));
                boolean isFileOpened = FileUtils.openFile(activity, pdfFile);
                if (isFileOpened) {
                    Logger.d("File OPENED!");
                } else {
                    // When a URL exists it is used instead of the Base64 data, even if both are
                    // present.
                    if (!TextUtils.isEmpty(visit.getPdfUrl())) {
                        // Taps while a download is pending are ignored.
                        if (downloadPdfTask == null) {
                            downloadPdfTask = new DownloadPdfTask(activity, visit.getPdfUrl()) {

                                @Override
                                protected void onPreExecute() {
                                    // Set again when execution begins, ahead of the background
                                    // work.
                                    downloadPdfTask = this;
                                    showProgress(true);
                                }

                                @Override
                                protected void onPostExecute(String errorMessage) {
                                    showProgress(false);
                                    // Cleared on both success and error, so a later tap can start
                                    // a new download.
                                    downloadPdfTask = null;
                                    if (TextUtils.isEmpty(errorMessage)) {
                                        // An empty error message means success; the file is looked
                                        // up under the same storage name the Base64 route uses.
                                        pdfFile = activity.getFileStreamPath(getString(R.string.visit_summury_pdf_name));
                                        FileUtils.openFile(activity, pdfFile);
                                    } else {
                                        // navigator is checked for null before the error is
                                        // reported.
                                        if (navigator != null) navigator.showNotification(errorMessage);
                                    }
                                }
                            };
                            // Runs on the shared thread pool instead of the default serial
                            // executor, so it does not queue behind other AsyncTasks.
                            downloadPdfTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        requestStorageDownloadPermissionsIfNeeded();
                    }
                }
                break;
        }
    }

    /**
     * Return current visit id param
     *
     * @return actual visit id or null
     */
    public String getVisitId() {
        // Returns null when no visit was loaded.
        return visit != null ? visit.getIntakeId() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The same request code is reused here; the PDF opens only if both storage permissions
            // are granted on return.
            case STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE:
                if (isStoragePermissionGranted()) {
                    openPdfFile();
                }
                break;
            default:
        }
    }
}
