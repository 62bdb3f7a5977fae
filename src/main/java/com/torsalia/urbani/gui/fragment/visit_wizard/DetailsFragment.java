/*
 * Runs one step of a visit wizard. It loads the stored visit and profile, binds the reason,
 * chief-complaint and comments fields to them so each edit is written back through realmHelper,
 * and lists, adds, removes and opens attached files. onCreate reads the model and onCreateView
 * builds and configures the views and text watchers. onViewCreated fills the file rows, onResume
 * attaches listeners and builds validators once per view, and onDestroyView disposes them again.
 * New attachments come from photo, video or file-picker flows: each passes a runtime permission
 * check, returns through onActivityResult, and is held to the byte limit kept in preferences. Web
 * responses arrive as onEventMainThread events from webApi and drive navigation, complaint lists
 * and the retry of downloads whose link was reported forbidden.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.Manifest.permission;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.UpdateAttachmentsEvent;
import com.torsalia.urbani.bus.UpdateForbiddenLink;
import com.torsalia.urbani.gui.dialog.AddFileBottomSheet;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.ButtonWithFont;
import com.torsalia.urbani.gui.view.EditTextWithFont;
import com.torsalia.urbani.gui.view.LockableScrollView;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.ComplaintsResult;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.RealmFileEntry;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.tasks.DownloadTask;
import com.torsalia.urbani.utils.ChangeWatcher;
import com.torsalia.urbani.utils.FileUtils;
import com.torsalia.urbani.utils.FilenameUtils;
import com.torsalia.urbani.utils.IntentUtils;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.RealPathUtil;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.FullnessValidator;
import com.torsalia.urbani.validator.OnInvalidFieldListener;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.web.bus.GetComplaintsResponse;
import com.torsalia.urbani.web.bus.GetMedicalHistoryResponse;
import com.torsalia.urbani.web.bus.GetVisitResponse;

import io.realm.RealmList;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Class DetailsFragment.
 * Visit wizard step that provides the possibility of entering information about the details of the visit
 */
public final class DetailsFragment extends BaseFragment
        implements View.OnClickListener, OnInvalidFieldListener, AddFileBottomSheet.onBottomSheetActionListener, FragmentCompat.OnRequestPermissionsResultCallback {

    /**
     * Request codes for the three permission flows. onActivityResult tests them before the
     * IntentUtils result codes, so a capture or pick result sharing one of these values would be
     * taken for a permission result.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 3001;
    private static final int VIDEO_PERMISSION_REQUEST_CODE  = 3002;
    private static final int STORAGE_PERMISSION_REQUEST_CODE  = 3003;
    /**
     * Returned by getSaveName.
     */
    public static final String DETAILS_FRAGMENT  = "DetailsFragment";

    /**
     * editTextReason is either an editable field or, for urgent care, a read-only field that opens
     * the reasons list when tapped. editTextChiefComplaint holds the stored reason only in the
     * "other" complaint case.
     */
    private EditTextWithFont  editTextReason, editTextComments, editTextChiefComplaint;
    private TextView commentsError, chiefComplaintError, commentsHint, reasonError, reasonHint, chiefComplaintHint;

    /**
     * Checked by goNext. Each view gets at most three validators: comments and chief complaint for
     * urgent care, and reason unless the visit needs no documentation.
     */
    private final ArrayList<Validator> validators = new ArrayList<>();

    /**
     * URI returned by IntentUtils when a photo or video capture starts. onActivityResult reads it
     * back to find the captured file, so it must survive until the capture result arrives.
     */
    private Uri mCurrentFileUri;
    private Visit          visit;
    private String         ssoToken;
    private Profile        profile;
    /**
     * The reason watcher writes the visit reason and can sit on either editTextReason or
     * editTextChiefComplaint, depending on the branch taken in onResume. The comments watcher
     * writes the visit comments.
     */
    private ChangeWatcher  changeWatcherReason, changeWatcherComments;
    private LinearLayout   filesContainer;
    private LayoutInflater layoutInflater;
    private LockableScrollView scroller;
    /**
     * Set in onCreateView from the visit form type. When true, the reason and comments are cleared
     * and disabled, and no reason validator is built.
     */
    private boolean        noDocumentation;
    /**
     * Read from the visit. Together with preferences.getNoAttachments() it hides the reason file
     * section and drops the stored files.
     */
    private boolean        attachmentDisabled;
    private boolean        isUrgentCare;
    /**
     * At most one download is tracked at a time. Starting a new download cancels an unfinished
     * one, and onDestroyView cancels it along with the view.
     */
    private DownloadTask   downloadTask;
    /**
     * Entry reported as forbidden, kept while the visit is fetched again. addFileView restarts the
     * download of a row whose stored name matches it, and the GetVisitResponse handler clears it
     * after rebuilding the rows.
     */
    private RealmFileEntry forbiddenFile;
    private View vOtherSection;

    /** Method on Create*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The visit is loaded before any view exists because onCreateView and the later callbacks
        // read it.
        visit = realmHelper.getVisit();
        profile = realmHelper.getProfile();
        // Without a profile the token becomes an empty string. Later calls to
        // profile.getSsoToken() do not use this fallback.
        ssoToken = profile == null ? "" : profile.getSsoToken();
        // Needed for onOptionsItemSelected to receive the home item.
        setHasOptionsMenu(true);
    }

    /** Method on Destroy*/
    @Override
    public void onDestroy() {
        // Drops the references to the Realm objects loaded in onCreate.
        visit = null;
        profile = null;
        super.onDestroy();
    }

    /** Method on Create View & Set up all the field of the page*/
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Subscribing lets the onEventMainThread handlers receive web responses and bus events.
        // onDestroyView unsubscribes, so events arrive only while the view exists.
        webApi.subscribe(this);
        // Kept for addFileView, which inflates file rows long after this method returns.
        layoutInflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_visit_details, container, false);
        editTextReason = (EditTextWithFont) rootView.findViewById(R.id.field_reason);
        vOtherSection = rootView.findViewById(R.id.vOtherSection);

        reasonHint = (TextView) rootView.findViewById(R.id.field_reason_hint);
        reasonError = (TextView) rootView.findViewById(R.id.field_reason_error);
        editTextComments = (EditTextWithFont) rootView.findViewById(R.id.field_comments);
        commentsHint = (TextView) rootView.findViewById(R.id.field_comments_hint);
        commentsError = (TextView) rootView.findViewById(R.id.field_comments_error);
        editTextChiefComplaint=(EditTextWithFont) rootView.findViewById(R.id.field_chief_complaint);
        chiefComplaintHint = (TextView) rootView.findViewById(R.id.field_chief_complaint_hint);
        chiefComplaintError = (TextView) rootView.findViewById(R.id.field_chief_complaint_error);
        filesContainer = (LinearLayout) ViewUtils.find(rootView, R.id.filesContainer);
        scroller = (LockableScrollView) ViewUtils.find(rootView, R.id.scroller);
        Button btnAddFile = (Button) ViewUtils.find(rootView, R.id.btnAddFile);
        setupActionBar(rootView);
        TextViewWithFont title = (TextViewWithFont) ViewUtils.find(rootView, R.id.details_title);
        // The step title is formatted with the visit's service line, and the second title copies
        // the finished text.
        title.setText(getString(R.string.step2_title, visit.getServiceLine()));
        TextViewWithFont tvTitleStep2 = (TextViewWithFont) ViewUtils.find(rootView, R.id.tvTitleStep2);
        tvTitleStep2.setText(title.getText());

        TextViewWithFont txtFileSizeLimit = (TextViewWithFont) ViewUtils.find(rootView, R.id.txtFileSizeLimit);
        // The limit is kept in bytes and shown in whole megabytes by integer division. For
        // example, 10,485,760 gives 10 and 15,000,000 gives 14, since the fraction is dropped.
        txtFileSizeLimit
                .setText(getString(R.string.file_size_limit, (preferences.getFileSizeLimit()) / (1024 * 1024)));

        String comment = visit.getComments();
        // Comments are only prefilled when stored. onResume sets them again from the visit in any
        // case.
        if (!TextUtils.isEmpty(comment)) {
            editTextComments.setText(comment);
        }

        // Both flags compare the visit form type with a fixed label. They decide how the reason
        // field behaves and whether the step needs any input.
        isUrgentCare = StringUtils.visitIsUrgentCare(visit.getFormType(), "Urgent Care");
        noDocumentation = StringUtils.visitIsNoDocumentation(visit.getFormType(), "No Documentation");
        attachmentDisabled = visit.getAttachmentDisabled();

        // Used only for the initial text here. onResume reloads the reason from the visit itself.
        final String reason = StringUtils.nullSafe(visit.getReason());

        // Built here but attached in onResume. That is why the setText calls below do not write
        // the reason back to storage.
        changeWatcherReason = new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                realmHelper.updateVisitReason(visit, s.toString());
            }
        };

        // In urgent care the reason cannot be typed: it has no input type, no focus and no key
        // listener. It acts as a tappable selector whose click listener is set in onResume and
        // routed through onClick. Its text size is 27sp on tablets and 19sp otherwise.
        if (isUrgentCare) {
            editTextReason.setSingleLine(true);
            editTextReason.setInputType(InputType.TYPE_NULL);
            editTextReason.setFocusable(false);
            editTextReason.setFocusableInTouchMode(false);
            editTextReason.setKeyListener(null);
            final boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
            editTextReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 27 : 19);

            // When isBlackwell() is true and the chief complaint code equals other_code, the
            // reason field shows the "other" label. The stored reason then moves into
            // editTextChiefComplaint, inside the section that is made visible.
            if(isBlackwell() &&
                    TextUtils.equals(visit.getChiefComplaintCode(), getString(R.string.other_code))){
                editTextReason.setText(getString(R.string.other));
                editTextChiefComplaint.setText(reason);
                vOtherSection.setVisibility(View.VISIBLE);
            } else {
                editTextReason.setText(reason);
                vOtherSection.setVisibility(View.GONE);
            }
        }else {
            // Outside urgent care the field is typed directly, so the compound drawables are
            // removed.
            editTextReason.setCompoundDrawables(null, null, null, null);
            editTextReason.setText(reason);
        }

        ViewUtils.bindTextToHint(editTextComments, commentsHint, isUrgentCare);
        ViewUtils.bindTextToHint(editTextChiefComplaint, chiefComplaintHint, isUrgentCare);
        ViewUtils.bindTextToHint(editTextReason, reasonHint, !noDocumentation);

        // Nothing is documented on this path, so the inputs are disabled and the stored reason,
        // comments and files are wiped. The watchers are not attached yet, so clearing the text
        // alone would not reach storage; the explicit realmHelper calls do that.
        if (noDocumentation) {
            editTextReason.setEnabled(false);
            editTextComments.setEnabled(false);
            btnAddFile.setEnabled(false);
            editTextReason.getText()
                    .clear();
            editTextComments.getText()
                    .clear();
            realmHelper.updateVisitComments(visit, "");
            realmHelper.updateVisitReason(visit, "");
            realmHelper.clearVisitFiles(visit);
        } else if (preferences.getNoAttachments() || attachmentDisabled) {
            View fileSection = ViewUtils.find(rootView, R.id.files_section_reason);
            if (fileSection != null) {
                fileSection.setVisibility(View.GONE);
            }
            realmHelper.clearVisitFiles(visit);
        } else {
            btnAddFile.setOnClickListener(this);
        }

        // Every comments edit removes the current notification through onFieldValid before storing
        // the text.
        changeWatcherComments = new ChangeWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                onFieldValid();
                realmHelper.updateVisitComments(visit, s.toString());
            }
        };

        // Back and next are dispatched by id in onClick.
        ButtonWithFont btnBack = (ButtonWithFont) ViewUtils.find(rootView, R.id.btnBack);
        ButtonWithFont nextButton = (ButtonWithFont) ViewUtils.find(rootView, R.id.btnNext);
        btnBack.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RealmList<RealmFileEntry> files = visit.getFiles();
        // The container is emptied first so that a recreated view does not show duplicate rows.
        // Each stored entry is passed along so addFileView reuses it instead of creating a new
        // record.
        filesContainer.removeAllViews();
        if (files != null && !files.isEmpty()) {
            for (RealmFileEntry realmFileEntry : files) {
                addFileView(realmFileEntry.getLocalFileUrl(), realmFileEntry);
            }
        }
    }

    /**GET region*/
    private void getComplaints(){
        // The progress shown here is hidden by the GetComplaintsResponse handler.
        showProgress(true);
        webApi.requestComplaints(profile.getSsoToken(), preferences.getPartnerId(), visit.getServiceLine());
    }

    /**
     * On HTTP 200 the reasons list opens with the received complaints, or with null when the body
     * is missing. Any other status shows the server error instead.
     */
    public void onEventMainThread(GetComplaintsResponse complaintsResponse) {
        final int statusCode = complaintsResponse.statusCode;
        showProgress(false);
        if (statusCode == HttpURLConnection.HTTP_OK) {
            ComplaintsResult complaintsResult = complaintsResponse.data;
            navigator.gotoReasonsList(complaintsResult != null ? complaintsResult.getComplaints() : null);
        } else{
            navigator.showErrorNotification(complaintsResponse.errorResponse);
        }
    }

    /**Click events*/
    @Override
    public void onClick(View view) {
        // field_reason clicks only arrive in urgent care, because only that branch of onResume
        // sets the listener. With isBlackwell() the complaints are fetched first, and the response
        // handler opens the list. Otherwise the list opens at once with no complaints.
        switch (view.getId()) {
            case R.id.btnAddFile:
                AddFileBottomSheet bottomSheetDialog = new AddFileBottomSheet();
                bottomSheetDialog.setOnBottomSheetActionListener(this);
                bottomSheetDialog.show(getFragmentManager(), AddFileBottomSheet.class.getSimpleName());
                break;
            case R.id.btnBack:
                goBack();
                break;
            case R.id.btnNext:
                goNext();
                break;
            case R.id.field_reason:
                if(isBlackwell()) { getComplaints();} else{ navigator.gotoReasonsList(null);}
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Validators are made once per view; onDestroyView disposes and empties the list.
        final boolean newView = validators.isEmpty();
        // On a fresh view the comments watcher is attached only at the end of this method, so this
        // reload does not write the comments back.
        editTextComments.setText(visit.getComments());

        if(isUrgentCare){
            // The read-only reason field becomes the entry point to the reasons list.
            editTextReason.setOnClickListener(this);

            if (newView) validators.add(new FullnessValidator(editTextComments, commentsError, this,
                    R.string.comments, R.string.urgent_comment_error));

            // In the "other" case the reason watcher moves to editTextChiefComplaint, so typed
            // chief-complaint text is stored as the visit reason. It is removed from
            // editTextReason before the label is set, otherwise the "other" label would overwrite
            // the stored reason.
            if(isBlackwell() &&
                    TextUtils.equals(visit.getChiefComplaintCode(), getString(R.string.other_code))){
                editTextChiefComplaint.setText(visit.getReason());
                editTextReason.removeTextChangedListener(changeWatcherReason);
                editTextChiefComplaint.addTextChangedListener(changeWatcherReason);
                editTextReason.setText(getString(R.string.other));
                vOtherSection.setVisibility(View.VISIBLE);

                // The chief complaint must be filled only when the "other" section is shown.
                if (newView) validators.add(new FullnessValidator(editTextChiefComplaint, chiefComplaintError, this,
                        R.string.chief_complaint_placeholder, R.string.urgent_chief_complaint_error));
            } else {
                // Here the watcher moves back to the reason field. The stored reason is set before
                // the watcher is added, so reloading it does not trigger a write.
                vOtherSection.setVisibility(View.GONE);
                editTextChiefComplaint.removeTextChangedListener(changeWatcherReason);
                editTextReason.setText(visit.getReason());
                editTextReason.addTextChangedListener(changeWatcherReason);
            }
        }else{
            // The watcher is attached before setText, so the stored reason is written back once
            // with the same value.
            editTextReason.addTextChangedListener(changeWatcherReason);
            editTextReason.setText(visit.getReason());
        }

        // This section follows the global no-attachments preference on every resume and drops
        // stored files when it is set. It has a different id from the reason file section hidden
        // in onCreateView.
        View fileSection = ViewUtils.find(getView(), R.id.files_section);
        if (fileSection != null) {
            if (preferences.getNoAttachments()) {
                fileSection.setVisibility(View.GONE);
                realmHelper.clearVisitFiles(visit);
            } else {
                fileSection.setVisibility(View.VISIBLE);
            }
        }

        editTextComments.addTextChangedListener(changeWatcherComments);

        // The reason validator is labelled chief_complaint for urgent care and reason_visit
        // otherwise.
        int reasonHintId;
        if (isUrgentCare) {
            reasonHintId = R.string.chief_complaint;
        } else {
            reasonHintId = R.string.reason_visit;
        }
        // No reason validator is built for no-documentation visits, because that field is disabled
        // and cleared.
        if (newView && !noDocumentation) {
            validators.add(new FullnessValidator(editTextReason, reasonError, this, reasonHintId, R.string.this_field_must_not_be_empty));
        }
    }

    @Override
    public void onDestroyView() {
        Validator.dispose(validators);
        webApi.unsubscribe(this);
        // Urgent care removes only the click listener, and other visits remove only the reason
        // watcher from editTextReason.
        if (isUrgentCare) {
            editTextReason.setOnClickListener(null);
        } else {
            editTextReason.removeTextChangedListener(changeWatcherReason);
        }
        changeWatcherReason = null;
        editTextReason = null;

        editTextComments.removeTextChangedListener(changeWatcherComments);
        changeWatcherComments = null;
        editTextComments = null;
        // The download's progress bar belongs to the view being destroyed, so an unfinished
        // download is hidden and cancelled. A finished task stays referenced.
        if (downloadTask != null && !downloadTask.isDownloadFinished()) {
            downloadTask.hideProgress();
            downloadTask.cancel(true);
            downloadTask = null;
        }
        super.onDestroyView();
    }

    /**Option item events: home opens the side bar*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the side bar; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                navigator.openSideBar();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The navigation next button
     * */
    private void goNext() {
        ViewUtils.hideKeyboard(activity);
        // All validators run; failures report through onFieldInvalid.
        boolean isValid = Validator.validate(validators);

        if (isValid) {
            // With isBlackwell() and pharmacy disabled for the visit, the stored pharmacy is reset
            // and the wizard jumps to the summary. Otherwise it continues to pharmacy search.
            if(isBlackwell() && (!visit.isPharmacyEnabled())){
                realmHelper.resetVisitPharmacy(visit);
                navigator.gotoVisitSummary(true);
            } else {
                navigator.gotoPharmacySearch();
            }
        } else {
            // On failure the page scrolls to the top and focuses the reason field.
            scroller.fullScroll(View.FOCUS_UP);
            editTextReason.requestFocus();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {

            // Permission request codes are handled first and ignore resultCode. If the grant now
            // holds, the matching capture or pick flow starts; otherwise nothing happens.
            if (requestCode == CAMERA_PERMISSION_REQUEST_CODE || requestCode == VIDEO_PERMISSION_REQUEST_CODE) {
                if (isCameraPermissionGranted()) {
                    if (requestCode == VIDEO_PERMISSION_REQUEST_CODE) {
                        makeVideoIntent();
                    } else {
                        makePhotoIntent();
                    }
                }
            } else if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
                if (isStoragePermissionGranted()) {
                    attachFileIntent();
                }
            } else {
                // Capture and pick results count only with RESULT_OK. Each one compares the file
                // size in bytes with the limit and either adds a row or reports the file as too
                // large. For example, 26,214,400 bytes against a 20,971,520 limit is reported as
                // 25 MB over 20 MB.
                if (resultCode == Activity.RESULT_OK) {
                    final long fileSizeLimitBytes = preferences.getFileSizeLimit();
                    final long fileSizeLimitMegaBytes = preferences.getFileSizeLimit() / (1024 * 1024);
                    switch (requestCode) {
                        // photo taken
                        case IntentUtils.REQUEST_IMAGE_CAPTURE:
                            if (mCurrentFileUri != null) {
                                final long fileSize = FileUtils.getFileSize(activity, mCurrentFileUri);
                                if (fileSize > fileSizeLimitBytes) {
                                    // The too-large notice is posted 100 ms later on a Handler,
                                    // and the captured file is then deleted by name.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            final String fileName = FileUtils.getFileName(activity, mCurrentFileUri);
                                            navigator.showNotification(getString(R.string.file_size_too_large, fileName,
                                                    fileSize / (1024 * 1024), fileSizeLimitMegaBytes));
                                            FileUtils.deleteFileFromDir(fileName);
                                        }
                                    }, 100);
                                } else {
                                    addFileView(mCurrentFileUri);
                                }
                                Logger.d("onActivityResult photoUri = " + mCurrentFileUri.getPath());
                            }
                            break;
                        // video taken
                        case IntentUtils.REQUEST_VIDEO_CAPTURE:
                            // If no capture URI was stored, the video URI is taken from the
                            // returned intent instead. That fallback posts its notice without a
                            // delay.
                            if (mCurrentFileUri != null) {
                                Logger.d("onActivityResult videoPath = " + mCurrentFileUri.getPath());
                                final long fileSize = FileUtils.getFileSize(activity, mCurrentFileUri);
                                if (fileSize > preferences.getFileSizeLimit()) {
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            final String fileName = FileUtils.getFileName(activity, mCurrentFileUri);
                                            navigator.showNotification(getString(R.string.file_size_too_large, fileName,
                                                    fileSize / (1024 * 1024), fileSizeLimitMegaBytes));
                                            FileUtils.deleteFileFromDir(fileName);
                                        }
                                    }, 100);
                                } else {
                                    addFileView(mCurrentFileUri);
                                }
                            } else {
                                if (data != null) {
                                    final Uri videoUri = data.getData();
                                    Logger.d("onActivityResult videoUri = " + videoUri);
                                    final long fileSize = FileUtils.getFileSize(activity, videoUri);
                                    if (fileSize > fileSizeLimitBytes) {
                                        Handler handler = new Handler();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                final String fileName = FileUtils.getFileName(activity, videoUri);
                                                navigator.showNotification(getString(R.string.file_size_too_large, fileName,
                                                        fileSize / (1024 * 1024), fileSizeLimitMegaBytes));
                                                FileUtils.deleteFileFromDir(fileName);
                                            }
                                        });
                                    } else {
                                        addFileView(videoUri);
                                    }
                                }
                            }
                            break;
                        // file picked
                        case IntentUtils.REQUEST_PICK_FILE:
                            // A picked file that is too large only triggers the notice. Unlike
                            // captured files, it is not deleted.
                            Uri fileUri = data.getData();
                            Logger.d("onActivityResult fileUri = " + fileUri);
                            if (fileUri != null) {
                                final long fileSize = FileUtils.getFileSize(activity, fileUri);
                                if (fileSize > fileSizeLimitBytes) {
                                    Handler handler = new Handler();
                                    final Uri finalUri  = fileUri;
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            navigator.showNotification(getString(R.string.file_size_too_large,
                                                    FileUtils.getFileName(activity, finalUri), fileSize / (1024 * 1024), fileSizeLimitMegaBytes));
                                        }
                                    }, 100);
                                } else {
                                    addFileView(fileUri);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // The superclass is called for every request code, including the ones handled above.
            super.onActivityResult(requestCode, resultCode, data);
        }



    /**
     * Go in the navigation back button
     */
    @Override
    protected void goBack() {
        ViewUtils.hideKeyboard(activity);
        // When medical history is hidden or its form is disabled for the visit, navigation goes
        // straight back. Otherwise the history list is requested, and the
        // GetMedicalHistoryResponse handler finishes the navigation.
        boolean isMedicalHistoryHidden = preferences.isMedicalHistoryHidden();
        if (isMedicalHistoryHidden || !visit.isMedicalHistoryFormEnabled()) {
            navigator.goBackOrToVisit();
        } else {
            navigator.requestMedicalHistoryListAndGo(true);
        }
    }

    public void onEventMainThread(GetMedicalHistoryResponse medicalHistoryResponse) {
        showGlobalProgress(false);
        // Navigation needs HTTP 200 and medical history data in the body. The data is saved before
        // navigating, and anything else shows the server error.
        if (medicalHistoryResponse.statusCode == HttpURLConnection.HTTP_OK
                && medicalHistoryResponse.data != null
                && medicalHistoryResponse.data.getMedicalHistoryData() != null) {
            realmHelper.saveMedicalHistory(medicalHistoryResponse.data.getMedicalHistoryData());
            navigator.goBackOrToMedicalHistory(visit.isMedicalHistoryFormEnabled(), medicalHistoryResponse.getMedicalList());
        } else {
            navigator.showErrorNotification(medicalHistoryResponse.errorResponse);
        }
    }

    /**
     * some field invalid callback
     */
    @Override
    public boolean onFieldInvalid(String error) {
        // Each invalid field shows its error as a notification.
        navigator.showNotification(error);
        return true;
    }

    /**
     * all field valid callback
     */
    @Override
    public void onFieldValid() {
        // Called on every comments edit. The notification is only removed while a fragment manager
        // is present.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            navigator.removeNotification();
        }
    }

    /**
     *  Check if the drawer needed
     */
    @Override
    protected boolean needsDrawer() {
        // This step keeps the navigation drawer.
        return true;
    }

    /**
     * Get Save Name
     */
    @Override
    public String getSaveName() {
        return DETAILS_FRAGMENT;
    }

    /** AddFileBottomSheet.onBottomSheetActionListener method */
    @Override
    public void makePhoto() {
        // Photo, video and file actions from the bottom sheet all pass through a permission check
        // before any intent starts.
        requestCameraPermissionsIfNeeded(false);
    }

    @Override
    public void makeVideo() {
        requestCameraPermissionsIfNeeded(true);
    }

    @Override
    public void attachFile() {
         requestStoragePermissionsIfNeeded();
    }

    public void makePhotoIntent() {
        // The old URI is cleared first, then replaced by whatever IntentUtils returns for the new
        // capture.
        mCurrentFileUri = null;
        this.mCurrentFileUri = IntentUtils.dispatchTakePictureIntent(this);
        Logger.d("makePhoto photoPath = " + mCurrentFileUri.getPath());
    }

    public void makeVideoIntent() {
        mCurrentFileUri = null;
        // The byte limit is passed to the video capture dispatcher.
        this.mCurrentFileUri = IntentUtils.dispatchTakeVideoIntent(this, preferences.getFileSizeLimit());
        Logger.d("makeVideo videoPath = " + mCurrentFileUri.getPath());
    }

    public void attachFileIntent() {
        IntentUtils.dispatchPickFileIntent(this);
    }

    /**
     * A capture needs both CAMERA and WRITE_EXTERNAL_STORAGE.
     */
    public boolean isCameraPermissionGranted() {
        return (ActivityCompat.checkSelfPermission(activity, permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Picking a file needs both READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE.
     */
    public boolean isStoragePermissionGranted() {
        return (ActivityCompat.checkSelfPermission(activity, permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * If the permissions are already granted, the flow starts at once. Otherwise both are
     * requested, and the request code records photo or video so the callback restarts the right
     * flow.
     */
    public void requestCameraPermissionsIfNeeded(boolean isMakeVideo) {
        if (isCameraPermissionGranted()) {
            if (isMakeVideo) {
                makeVideoIntent();
            } else {
                makePhotoIntent();
            }
        } else {
            requestPermissions(new String[]{permission.CAMERA, permission.WRITE_EXTERNAL_STORAGE}, isMakeVideo ? VIDEO_PERMISSION_REQUEST_CODE : CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    public void requestStoragePermissionsIfNeeded() {
        if (isStoragePermissionGranted()) {
            attachFileIntent();
        } else {
            requestPermissions(new String[]{permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Callback for the results of the permission requests made by this fragment
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE || requestCode == VIDEO_PERMISSION_REQUEST_CODE) {
            // Two results are expected because CAMERA and WRITE_EXTERNAL_STORAGE are requested; an
            // empty result, as from a cancelled dialog, counts as denied.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == VIDEO_PERMISSION_REQUEST_CODE) {
                    makeVideoIntent();
                } else {
                    makePhotoIntent();
                }
            } else if (!shouldShowRequestPermissionRationale(permission.CAMERA)) {
                navigator.showNotification(getString(R.string.camera_permission), requestCode);
            }
        } else if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // Storage also expects exactly two granted results.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                attachFileIntent();
            } else {
                // The notification appears when a rationale would not be shown for either
                // permission.
                if (!shouldShowRequestPermissionRationale(permission.READ_EXTERNAL_STORAGE)
                        || !shouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE)) {
                    navigator.showNotification(getString(R.string.storage_permission), requestCode);
                }
            }
        } else {
            // Codes this fragment did not issue go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Used for newly captured or picked files. The null entry makes addFileView create and store a
     * new record.
     */
    private void addFileView(Uri filePathUri) {
        addFileView(filePathUri, null);
    }

    /**
     * Stored entries keep their local URL as text. An entry with an empty local URL gets no row,
     * even if it was uploaded.
     */
    private void addFileView(String filePath, RealmFileEntry realmFileEntry) {
        if (!TextUtils.isEmpty(filePath)) {
            Uri uri = Uri.parse(filePath);
            addFileView(uri, realmFileEntry);
        }
    }
    /**
     * Adds a view for an attached file to the page
     */
    private void addFileView(final Uri filePathUri, RealmFileEntry realmFileEntry) {
        // A row needs a URI with a path, plus either a resolvable real path or an entry already
        // marked uploaded.
        if (filePathUri != null && !TextUtils.isEmpty(filePathUri.getPath())) {
            String realFilePath = RealPathUtil.getPath(activity, filePathUri);
            Logger.e("realFilePath = " + realFilePath);
            if (!TextUtils.isEmpty(realFilePath)
                    || (realmFileEntry != null && realmFileEntry.getUploaded())) {
                String realFileName = null;
                // An uploaded entry keeps its stored file name. Otherwise the name comes from the
                // resolved path through FilenameUtils.getName, and without a name no row is added.
                if (realmFileEntry != null && realmFileEntry.getUploaded()
                        && !TextUtils.isEmpty(realmFileEntry.getFileName())) {
                    realFileName = realmFileEntry.getFileName();
                } else if (!TextUtils.isEmpty(realFilePath)) {
                    realFileName = FilenameUtils.getName(realFilePath);
                }

                Logger.d("realFileName = " + realFileName);

                if (!TextUtils.isEmpty(realFileName)) {
                    RealmFileEntry realmFile = realmFileEntry;
                    // A new record is stored on the visit, and the last entry of the visit's file
                    // list is then used as the stored record. The remove and open handlers
                    // therefore work on that record.
                    if (realmFile == null) {
                        realmFile = new RealmFileEntry(filePathUri.toString(), realFileName);
                        realmHelper.addVisitFile(visit, realmFile);
                        realmFile = visit.getFiles()
                                .last();
                    }

                    final View fileView = layoutInflater.inflate(R.layout.visit_file_item_layout_new, null);
                    TextView linkName = (TextView) ViewUtils.find(fileView, R.id.item_name);
                    ImageButton btnRemoveFile = (ImageButton) ViewUtils.find(fileView, R.id.btnRemoveFile);
                    View selectedIcon = ViewUtils.find(fileView, R.id.selected_icon);
                    ViewUtils.setAccentColor(selectedIcon);
                    final View progressbar = ViewUtils.find(fileView, R.id.progressbar);
                    View vTopLine = ViewUtils.find(fileView, R.id.vTopLine);
                    View vBottomLine = ViewUtils.find(fileView, R.id.vBottomLine);
                    if (linkName != null) {
                        linkName.setText(realmFile.getFileName());
                        ViewUtils.setPrimaryColor(linkName, false);
                    }
                    // Uploaded files get no remove button; only local files can be removed here.
                    if (realmFile.getUploaded()) {
                        btnRemoveFile.setVisibility(View.GONE);
                    } else {
                        final RealmFileEntry finalRealmFileEntry1 = realmFile;
                        btnRemoveFile.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The row disappears only if the record was removed. The new first
                                // row then shows its top line, which only the first row draws.
                                boolean wasRemoved = realmHelper.removeVisitFile(visit, finalRealmFileEntry1);
                                if (wasRemoved) {
                                    filesContainer.removeView(fileView);
                                    if (filesContainer.getChildCount() > 0) {
                                        View vTopLine = ViewUtils.find(filesContainer.getChildAt(0), R.id.vTopLine);
                                        vTopLine.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                    }
                    final RealmFileEntry finalRealmFileEntry = realmFile;
                    fileView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (finalRealmFileEntry.getUploaded()) {

                                // For uploaded files, an empty server URL gives a notice, and a
                                // click on the entry already held by downloadTask does nothing.
                                if (TextUtils.isEmpty(finalRealmFileEntry.getServerFileUrl())) {
                                    navigator.showNotification(getString(R.string.unsupported_URL));
                                } else if (downloadTask != null && finalRealmFileEntry.equals(downloadTask.getRealmFileEntry())) {
                                    //the job already started.
                                    return;
                                } else {
                                    // Any other unfinished download is cancelled, so only one runs
                                    // at a time.
                                    if (downloadTask != null && !downloadTask.isDownloadFinished()) {
                                        downloadTask.hideProgress();
                                        downloadTask.cancel(true);
                                        downloadTask = null;
                                    }
                                    Logger.d("OPEN_FILE getFileName = " + finalRealmFileEntry.getFileName());
                                    // First it tries to open a copy with the stored name in the
                                    // app files directory. A download starts only when there is no
                                    // name or openFile returns false.
                                    boolean needDownload = true;
                                    if (!TextUtils.isEmpty(finalRealmFileEntry.getFileName())) {
                                        File filesDir = activity.getFilesDir();
                                        File file = new File(filesDir, finalRealmFileEntry.getFileName());
                                        Logger.d("OPEN_FILE file.exists() = " + file.exists());
                                        needDownload = !FileUtils.openFile(activity, file);
                                    }
                                    if (needDownload) {
                                        downloadTask = new DownloadTask(activity, finalRealmFileEntry, profile.getSsoToken(), progressbar);
                                        downloadTask.execute();
                                    }
                                }
                            } else {
                                // Local files open with ACTION_VIEW and read permission granted,
                                // typed by the MIME type of their extension; a missing handler is
                                // only logged. Without an extension, a chooser opens with the
                                // wildcard type.
                                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                                String fileExt = FilenameUtils.getExtension(finalRealmFileEntry.getFileName());
                                if (!TextUtils.isEmpty(fileExt)) {
                                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                                    String mimeType = myMime.getMimeTypeFromExtension(fileExt);
                                    newIntent.setDataAndType(filePathUri, mimeType);
                                    newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    try {
                                        startActivity(newIntent);
                                    } catch (ActivityNotFoundException e) {
                                        Logger.e(e);
                                    }
                                } else {
                                    newIntent.setDataAndType(filePathUri, "*/*");
                                    startActivity(Intent.createChooser(newIntent, getString(R.string.open_file_with)));
                                }
                            }
                        }
                    });

                    // Only the first row in the container shows a top line, and every row shows a
                    // bottom line.
                    if (filesContainer.getChildCount() == 0) {
                        vTopLine.setVisibility(View.VISIBLE);
                    } else {
                        vTopLine.setVisibility(View.GONE);
                    }
                    vBottomLine.setVisibility(View.VISIBLE);
                    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDimension(R.dimen.state_list_item_height));

                    filesContainer.addView(fileView, lp);

                    // While a forbidden entry is pending, a rebuilt row whose stored name matches
                    // it, ignoring case, starts a new download with the extra true flag.
                    if (forbiddenFile != null && realmFileEntry != null) {
                        Logger.d("forbiddenFile getFileName = %s", forbiddenFile.getFileName());
                        Logger.d("realmFileEntry getFileName = %s", realmFileEntry.getFileName());
                        if (realmFileEntry.getFileName().equalsIgnoreCase(forbiddenFile.getFileName())) {
                            downloadTask = new DownloadTask(activity, realmFileEntry, profile.getSsoToken(), progressbar, true);
                            downloadTask.execute();
                        }
                    }
                }
            }
        }
    }

    /**
     * The update of attachments event
     * @param attachmentsEvent should the field be hidden or not
     */
    public void onEventMainThread(UpdateAttachmentsEvent attachmentsEvent) {
        // A null event is treated as not hidden and shows the section.
        Logger.d("DetailFragment UpdateAttachmentsEvent isHidden = %s", attachmentsEvent != null ? attachmentsEvent.isHidden : null);
        View fileSection = ViewUtils.find(getView(), R.id.files_section);
        if (fileSection != null) {
            if (attachmentsEvent != null && attachmentsEvent.isHidden) {
                fileSection.setVisibility(View.GONE);
                realmHelper.clearVisitFiles(visit);
            } else {
                fileSection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The update of forbidden link
     * @param updateForbiddenLink event for link forbidden
     */
    public void onEventMainThread(UpdateForbiddenLink updateForbiddenLink) {
        Logger.d("UpdateForbiddenLink updateForbiddenLink = %s", updateForbiddenLink);
        // A second forbidden report only shows a notice. Otherwise, when navigator.getVisit
        // returns false, the pending entry is dropped and its progress hidden. When it returns
        // true, the entry is kept so the GetVisitResponse handler can retry it.
        if(updateForbiddenLink.forbiddenSecondTime) {
            if (navigator != null) {
                navigator.showNotification(getString(R.string.access_forbidden));
            }
        } else if (!navigator.getVisit(false, visit.getIntakeId(), null)) {
            forbiddenFile = null;
            if (downloadTask != null) {
                downloadTask.hideProgress();
            }
        } else {
            forbiddenFile = updateForbiddenLink.realmFileEntry;
        }
    }

    /**
     * Bringing information up about a visit event
     * @param getVisitResponse event for response about current visit
     */
    public void onEventMainThread(GetVisitResponse getVisitResponse) {
        Logger.d("GetVisitResponse GetVisitResponse statusCode = %s", getVisitResponse.statusCode);
        VisitData visitData = getVisitResponse.data;
        // On HTTP 200 with data, the visit is saved and loaded again. The file rows are rebuilt
        // only while a forbidden entry is pending, so that addFileView can restart its download.
        // forbiddenFile is cleared after the loop, because the rebuild must still see it.
        if (getVisitResponse.statusCode == HttpURLConnection.HTTP_OK && visitData != null) {
            realmHelper.saveVisit(visitData);
            visit = realmHelper.getVisit();
            if (visit != null) {
                RealmList<RealmFileEntry> files = visit.getFiles();
                if (forbiddenFile != null) {
                    Logger.d("forbiddenFile getFileName = %s", forbiddenFile.getFileName());
                    Logger.d("forbiddenFile getServerFileUrl = %s", forbiddenFile.getServerFileUrl());
                    filesContainer.removeAllViews();
                    if (files != null && !files.isEmpty()) {
                        for (RealmFileEntry realmFileEntry : files) {
                            addFileView(realmFileEntry.getLocalFileUrl(), realmFileEntry);
                        }
                    }
                    forbiddenFile = null;
                }
            }
        }
    }
    @Override
    public void updateViewColors() {
        // Colors are applied again to the fields and buttons and to the name of every file row
        // present.
        super.updateViewColors();
        View rootView = getView();

        ButtonWithFont nextButton = (ButtonWithFont) ViewUtils.find(rootView, R.id.btnNext);
        ButtonWithFont btnBack = (ButtonWithFont) ViewUtils.find(rootView, R.id.btnBack);
        ButtonWithFont btnAddFile = (ButtonWithFont) ViewUtils.find(rootView, R.id.btnAddFile);

        ViewUtils.setPrimaryColor(editTextReason);
        ViewUtils.setPrimaryColor(editTextComments);
        ViewUtils.setButtonPrimaryColor(btnAddFile, false);
        ViewUtils.setButtonFullPrimaryColor(btnBack);
        ViewUtils.setButtonAccentColor(nextButton, true);

        if (filesContainer != null && filesContainer.getChildCount() > 0) {
            for (int i = 0; i < filesContainer.getChildCount(); i++) {
                TextView linkName = (TextView) ViewUtils.find(filesContainer.getChildAt(i), R.id.item_name);
                if (linkName != null) {
                    ViewUtils.setPrimaryColor(linkName, false);
                }
            }
        }

    }
}
