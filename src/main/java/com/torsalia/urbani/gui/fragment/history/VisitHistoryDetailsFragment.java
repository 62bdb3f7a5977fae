/*
 * Shows one stored visit read-only: each detail section is filled from the visit or hidden when
 * its value is empty, and attached files are listed as rows that open a local copy or download on
 * tap once both storage permissions are held. The visit, the pending forbidden file and the
 * current download task are shared between lifecycle methods and bus handlers. onCreate must load
 * the visit before onCreateView runs, because the view code reads it without a null check. A
 * forbidden link starts a reload of the visit, then the GetVisitResponse handler saves and
 * re-reads it and rebuilds the file rows, and addFileView restarts the download of the row whose
 * name matches the forbidden file.
 */
package com.torsalia.urbani.gui.fragment.history;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.UpdateForbiddenLink;
import com.torsalia.urbani.bus.UpdateLocationVisibilityEvent;
import com.torsalia.urbani.bus.UpdateSurveyVisibilityEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.RealmFileEntry;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.tasks.DownloadTask;
import com.torsalia.urbani.utils.FileUtils;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.bus.GetVisitResponse;
import com.hbb20.CountryCodePicker;

import io.realm.RealmList;

import java.io.File;
import java.net.HttpURLConnection;

public final class VisitHistoryDetailsFragment extends BaseFragment
    implements View.OnClickListener, FragmentCompat.OnRequestPermissionsResultCallback {

  /**
   * Request code that lets onRequestPermissionsResult tell this storage request apart from others,
   * which it passes to the superclass.
   */
  private static final int STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE = 3004;

  private Profile profile;
  /**
   * Empty string when no profile is stored; passed to every DownloadTask this fragment creates.
   */
  String ssoToken;

  private LayoutInflater layoutInflater;
  private TextViewWithFont editTextComments;
  private TextViewWithFont editTextReason;
  private CountryCodePicker phoneNumberPicker;
  private TextViewWithFont editTextPhone;
  /**
   * At most one download is tracked; starting another replaces the reference, and downloadFile
   * cancels an unfinished one for a different file first.
   */
  private DownloadTask downloadTask;
  private LinearLayout filesContainer;
  private LinearLayout mainLayout;
  private FrameLayout progressbar;
  private boolean isUrgentCare;
  /**
   * Replaced by a fresh read after each successful reload in the GetVisitResponse handler; cleared
   * in onDestroy.
   */
  private Visit visit;
  private View filesSection;
  /**
   * Chooses which stored visit is read and which id a reloaded visit is saved under, so both stay
   * on the same copy.
   */
  private boolean isFromProviderNotes;
  private View visitLocationSection;
  private View rootView;
  /**
   * Set only while a reload triggered by a forbidden link is pending; cleared once the file rows
   * are rebuilt or the reload fails to start.
   */
  private RealmFileEntry forbiddenFile;
  private View vTakeSurvey;
  private TextView txtTakeSurvey;

  /**
   * The flag travels in the arguments bundle, so onCreate can read it again when the fragment is
   * recreated.
   */
  public static VisitHistoryDetailsFragment create(boolean isFromProviderNotes) {
    VisitHistoryDetailsFragment visitHistoryDetailsFragment = new VisitHistoryDetailsFragment();
    Bundle bundle = new Bundle();
    bundle.putBoolean("VISIT_FROM_PROVIDER_NOTES", isFromProviderNotes);
    visitHistoryDetailsFragment.setArguments(bundle);
    return visitHistoryDetailsFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    profile = realmHelper.getProfile();
    ssoToken = profile == null ? "" : profile.getSsoToken();
    setHasOptionsMenu(true);

    // Without arguments the flag stays false and the history visit is used.
    Bundle bundle = getArguments();
    if (bundle != null) {
      isFromProviderNotes = bundle.getBoolean("VISIT_FROM_PROVIDER_NOTES");
    }
    if (isFromProviderNotes) {
      visit = realmHelper.getVisitForProviderNotes();
    } else {
      visit = realmHelper.getVisitFromHistory();
    }
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    layoutInflater = inflater;

    // Subscribed here and unsubscribed in onDestroyView, so the bus handlers, which touch views,
    // run only while the view exists.
    webApi.subscribe(this);

    rootView = inflater.inflate(R.layout.fragment_visit_history_details, container, false);

    // Only used to choose the comments hint branch below.
    isUrgentCare = StringUtils.visitIsUrgentCare(visit.getFormType(), "Urgent Care");

    mainLayout = (LinearLayout) ViewUtils.find(rootView, R.id.main_list);
    progressbar = (FrameLayout) ViewUtils.find(rootView, R.id.progressbar);
    filesSection = ViewUtils.find(rootView, R.id.files_section);
    filesContainer = (LinearLayout) ViewUtils.find(rootView, R.id.filesContainer);
    visitLocationSection = ViewUtils.find(rootView, R.id.visitLocationSection);
    // The section shows only when location is not hidden and both parts are present; for example a
    // country with an empty state hides it.
    if (preferences.isLocationHidden() || TextUtils.isEmpty(visit.getCountry()) || TextUtils.isEmpty(visit.getState())) {
      visitLocationSection.setVisibility(View.GONE);
    } else {
      TextView visitLocation = (TextView) ViewUtils.find(rootView, R.id.visit_location);
      visitLocation.setText(visit.getCountry() + ", " + visit.getState());
    }
    TextViewWithFont specializationHint = (TextViewWithFont) ViewUtils.find(rootView, R.id.doctors_spec_hint);
    String welcomeString = preferences.getVisitWelcomeString(getString(R.string.wr_doctor_specialization));
    specializationHint.setText(welcomeString);
    TextViewWithFont specialization = (TextViewWithFont) ViewUtils.find(rootView, R.id.doctors_spec);

    editTextPhone = (TextViewWithFont) ViewUtils.find(rootView, R.id.cell_phone);
    phoneNumberPicker = (CountryCodePicker) rootView.findViewById(R.id.ccpCellPhone);
    String phonePlaceHolder = preferences.getPhonePlaceHolder();
    if (TextUtils.isEmpty(phonePlaceHolder)) {
      editTextPhone.setHint(R.string.phone_mask);
    } else {
      editTextPhone.setHint(phonePlaceHolder);
    }

    editTextReason = (TextViewWithFont) ViewUtils.find(rootView, R.id.reason);
    String reason = visit.getReason();
    if (TextUtils.isEmpty(reason)) {
      View reasonSection = ViewUtils.find(rootView, R.id.reason_section);
      reasonSection.setVisibility(View.GONE);
    } else {
      editTextReason.setText(reason);
    }
    String phone = visit.getCallBackPhone();
    if (TextUtils.isEmpty(phone)) {
      View phoneSection = ViewUtils.find(rootView, R.id.phone_section);
      phoneSection.setVisibility(View.GONE);
    } else {
      // The edit text is registered before setFullNumber so the picker can place the number part
      // of the full number into it.
      phoneNumberPicker.registerCarrierNumberEditText(editTextPhone);
      phoneNumberPicker.setFullNumber(phone);
    }
    FrameLayout pharmacySection = (FrameLayout) ViewUtils.find(rootView, R.id.pharmacy_section);
    specialization.setText(visit.getServiceLine());
    String pharmacyName = visit.getPharmacy();
    if (TextUtils.isEmpty(pharmacyName)) {
      pharmacySection.setVisibility(View.GONE);
    } else {
      TextViewWithFont pharmacy = (TextViewWithFont) ViewUtils.find(rootView, R.id.pharmacy);
      pharmacy.setText(pharmacyName);
      pharmacySection.setVisibility(View.VISIBLE);
    }
    editTextComments = (TextViewWithFont) ViewUtils.find(rootView, R.id.comments);
    String comment = visit.getComments();
    if (isUrgentCare) {
      TextViewWithFont hint = (TextViewWithFont) ViewUtils.find(rootView, R.id.comments_hint);
      hint.setText(hint.getText());
    }
    if (TextUtils.isEmpty(comment)) {
      LinearLayout commentsSection = (LinearLayout) ViewUtils.find(rootView, R.id.comments_section);
      commentsSection.setVisibility(View.GONE);
    } else {
      editTextComments.setText(comment);
    }
    View couponSection = ViewUtils.find(rootView, R.id.coupon_section);
    TextViewWithFont coupon = (TextViewWithFont) ViewUtils.find(rootView, R.id.coupon);
    String couponCode = visit.getCouponCode();
    if (TextUtils.isEmpty(couponCode)) {
      couponSection.setVisibility(View.GONE);
    } else {
      coupon.setText(couponCode);
      couponSection.setVisibility(View.VISIBLE);
    }
    View vPaymentSection = ViewUtils.find(rootView, R.id.vPaymentSection);
    // Shown only for a strictly positive amount; zero hides the section.
    if (visit.getCoPayAmount() > 0) {
      TextViewWithFont amount = (TextViewWithFont) ViewUtils.find(rootView, R.id.amount);
      amount.setText(StringUtils.moneyString(visit.getCoPayAmount()));
      vPaymentSection.setVisibility(View.VISIBLE);
    } else {
      vPaymentSection.setVisibility(View.GONE);
    }
    TextViewWithFont hint = (TextViewWithFont) ViewUtils.find(rootView, R.id.cell_phone_hint);
    hint.setText(hint.getText());

    TextViewWithFont reasonHint = (TextViewWithFont) ViewUtils.find(rootView, R.id.reason_hint);
    reasonHint.setText(reasonHint.getText());

    // Clearing first keeps a recreated view from listing files twice and lets addFileView treat
    // the first added row as the top one.
    filesContainer.removeAllViews();
    RealmList<RealmFileEntry> files = visit.getFiles();
    if (files == null || files.isEmpty()) {
      filesSection.setVisibility(View.GONE);
    } else {
      for (RealmFileEntry realmFileEntry : files) {
        addFileView(realmFileEntry);
      }
    }

    vTakeSurvey = ViewUtils.find(rootView, R.id.vTakeSurveyLater);
    txtTakeSurvey = (TextView) ViewUtils.find(rootView, R.id.vTakeSurvey);
    Spannable s = (Spannable) Html.fromHtml(getString(R.string.take_survey_question));
    // Hide the underline of links in the survey question
    for (URLSpan u: s.getSpans(0, s.length(), URLSpan.class)) {
      // For each link span, an underline span with underlining turned off is laid over the same
      // range, so the links draw without an underline.
      s.setSpan(new UnderlineSpan() {
        public void updateDrawState(TextPaint tp) {
          tp.setUnderlineText(false);
        }
      }, s.getSpanStart(u), s.getSpanEnd(u), 0);
    }
    txtTakeSurvey.setText(s);
    ViewUtils.setLinksPrimaryColor(txtTakeSurvey);
    // The whole text view is the click target; onClick matches its id rather than reacting to a
    // single link.
    txtTakeSurvey.setOnClickListener(this);
    if (preferences.isSurveyHidden() || visit.isSurveyFilled()) {
      vTakeSurvey.setVisibility(View.GONE);
    } else {
      vTakeSurvey.setVisibility(View.VISIBLE);
    }

    return rootView;
  }

  @Override public void onResume() {
    super.onResume();
    // Can only hide the prompt, so once the survey is marked filled, returning to this screen
    // removes it.
    if (preferences.isSurveyHidden() || visit.isSurveyFilled()) {
      vTakeSurvey.setVisibility(View.GONE);
    }
  }

  public void onEventMainThread(UpdateLocationVisibilityEvent locationVisibilityEvent) {
    // A null event counts as not hidden; the section still stays hidden when country or state is
    // empty.
    boolean isHidden = locationVisibilityEvent != null && locationVisibilityEvent.isHidden;
    Logger.d("VisitHistoryDetailsFragment UpdateLocationVisibilityEvent isHidden = %s", isHidden);
    int prevVisibility = visitLocationSection.getVisibility();
    if (isHidden || TextUtils.isEmpty(visit.getCountry()) || TextUtils.isEmpty(visit.getState())) {
      visitLocationSection.setVisibility(View.GONE);
    }  else {
      TextView visitLocation = (TextView) ViewUtils.find(rootView, R.id.visit_location);
      visitLocation.setText(visit.getCountry() + ", " + visit.getState());
      visitLocationSection.setVisibility(View.VISIBLE);
    }

    // The toast appears only when the visibility really changed and the activity is visible, so
    // repeated identical events stay silent.
    if (MainActivity.isActivityVisible() && prevVisibility != visitLocationSection.getVisibility()) {
      Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG ).show();
    }
  }

  /**
   * Unlike onResume, this shows the prompt when not hidden, without checking whether the survey
   * was already filled.
   */
  public void onEventMainThread(UpdateSurveyVisibilityEvent surveyVisibilityEvent) {
    boolean isHidden = surveyVisibilityEvent != null && surveyVisibilityEvent.isHidden;
    Logger.d("VisitHistoryDetailsFragment UpdateSurveyVisibilityEvent isHidden = %s", isHidden);
    int prevVisibility = vTakeSurvey.getVisibility();
    if (isHidden) {
      vTakeSurvey.setVisibility(View.GONE);
    }  else {
      vTakeSurvey.setVisibility(View.VISIBLE);
    }
    if (MainActivity.isActivityVisible() && prevVisibility != vTakeSurvey.getVisibility()) {
      Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG ).show();
    }
  }

  public void onEventMainThread(UpdateForbiddenLink updateForbiddenLink) {
    Logger.d("UpdateForbiddenLink updateForbiddenLink = %s", updateForbiddenLink);
    // A second forbidden response for the same link stops here with a notice, so at most one
    // reload is tried.
    if (updateForbiddenLink.forbiddenSecondTime) {
      if (navigator != null) {
        navigator.showNotification(getString(R.string.access_forbidden));
      }
      return;
    }

    // Reload the visit so the forbidden file can be downloaded again with fresh links
    boolean success = navigator.getVisit(false, visit.getIntakeId(), null);
    // If the reload could not start, no retry will come, so the pending file is dropped and the
    // current download's progress is hidden.
    if (!success) {
      forbiddenFile = null;
      if (downloadTask != null) {
        downloadTask.hideProgress();
      }
    } else {
      // Kept until the reloaded visit arrives, where addFileView matches it by name and restarts
      // its download.
      forbiddenFile = updateForbiddenLink.realmFileEntry;
    }
  }

  public void onEventMainThread(GetVisitResponse getVisitResponse) {
    Logger.d("GetVisitResponse GetVisitResponse statusCode = %s", getVisitResponse.statusCode);
    VisitData visitData = getVisitResponse.data;
    // Only a 200 status with data updates anything; other responses are logged and ignored.
    if (getVisitResponse.statusCode == HttpURLConnection.HTTP_OK && visitData != null) {
      // Saving under the id that matches the flag makes the re-read below return the fresh copy.
      realmHelper.saveVisit(visitData, isFromProviderNotes ? RealmHelper.VISIT_FOR_CARE_PLAN_ID : RealmHelper.VISIT_FOR_HISTORY_SUMMARY_ID);

      if (isFromProviderNotes) {
        visit = realmHelper.getVisitForProviderNotes();
      } else {
        visit = realmHelper.getVisitFromHistory();
      }
      if (visit != null) {
        RealmList<RealmFileEntry> files = visit.getFiles();
        // File rows are rebuilt only while a forbidden-file retry is pending; other reloads update
        // the visit but leave the views.
        if (forbiddenFile != null) {
          Logger.d("forbiddenFile getFileName = %s", forbiddenFile.getFileName());
          Logger.d("forbiddenFile getServerFileUrl = %s", forbiddenFile.getServerFileUrl());
          if (files == null || files.isEmpty()) {
            filesSection.setVisibility(View.GONE);
          } else {
            // Old rows are removed so only the fresh entries remain and the first new row hides
            // its top line.
            filesContainer.removeAllViews();
            for (RealmFileEntry realmFileEntry : files) {
              addFileView(realmFileEntry);
            }
          }
          // Cleared after the rows are added, because the loop above has already started the
          // retry; later rebuilds will not restart it.
          forbiddenFile = null;
        }
      }
    }
  }

  @Override
  public void onDestroyView() {
    webApi.unsubscribe(this);
    // Text views are dropped with the view; onCreateView assigns them again.
    editTextPhone = null;
    editTextReason = null;
    editTextComments = null;
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    // The visit is read again in onCreate if the fragment is created anew.
    profile = null;
    visit = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The home button opens the side bar instead of navigating back.
      case android.R.id.home:
        navigator.openSideBar();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected boolean needsDrawer() {
    return true;
  }

  @Override
  public boolean onBackPressed() {
    return false;
  }

  public boolean isStoragePermissionGranted() {
    // Both read and write must be granted; either one missing counts as not granted.
    return ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  public void requestStorageDownloadPermissionsIfNeeded(RealmFileEntry realmFile, View progressbar) {
    if (isStoragePermissionGranted()) {
      downloadFile(realmFile, progressbar);
    } else {
      // The tapped file is not remembered, so after a grant the result handler starts no download
      // and the user taps the row again.
      requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
          STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE) {
      // Any result other than exactly two grants is a denial, including an empty array from a
      // cancelled request.
      if (grantResults.length != 2
          || grantResults[0] != PackageManager.PERMISSION_GRANTED
          || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
        // The rationale check returns false after the user chose not to be asked again, so the
        // notice appears when either permission is in that state.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ||
            !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          navigator.showNotification(getString(R.string.storage_permission), requestCode);
        }
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private void downloadFile(RealmFileEntry realmFileEntry, View progressbar) {
    // An entry without a server URL cannot be downloaded or opened here, so only a notice is
    // shown.
    if (TextUtils.isEmpty(realmFileEntry.getServerFileUrl())) {
      navigator.showNotification(getString(R.string.unsupported_URL));
    } else if (downloadTask == null || !realmFileEntry.equals(downloadTask.getRealmFileEntry())) {
      // An unfinished download of a different file is hidden and cancelled before the new file is
      // handled.
      if (downloadTask != null && !downloadTask.isDownloadFinished()) {
        downloadTask.hideProgress();
        downloadTask.cancel(true);
        downloadTask = null;
      }

      String localPath = realmFileEntry.getLocalFileUrl();
      Logger.d("OPEN_FILE localPath = " + localPath);

      boolean needDownload = true;
      // The local copy is looked up by file name in internal storage, not by the stored local
      // path; a download starts only when there is no local path or opening the file fails.
      if (!TextUtils.isEmpty(localPath)) {
        File filesDir = activity.getFilesDir();
        File file = new File(filesDir, realmFileEntry.getFileName());
        needDownload = !FileUtils.openFile(activity, file);
      }
      if (needDownload) {
        downloadTask = new DownloadTask(activity, realmFileEntry, ssoToken, progressbar);
        downloadTask.execute();
      }
    }
  }

  private void addFileView(RealmFileEntry realmFileEntry) {
    // Inflated without a parent; the layout params are supplied when the row is added below.
    View fileView = layoutInflater.inflate(R.layout.visit_file_item_layout_new, null);
    TextView linkName = (TextView) ViewUtils.find(fileView, R.id.item_name);
    ImageButton delete = (ImageButton) ViewUtils.find(fileView, R.id.btnRemoveFile);
    // The remove button is hidden because this list is read-only.
    delete.setVisibility(View.GONE);

    // Each row has its own progress bar, which is handed to the download task started from that
    // row.
    View progressbar = ViewUtils.find(fileView, R.id.progressbar);
    View vTopLine = ViewUtils.find(fileView, R.id.vTopLine);
    if (linkName != null) {
      linkName.setText(realmFileEntry.getFileName());
      ViewUtils.setPrimaryColor(linkName, false);
    }
    fileView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The entry and progress bar are captured per row, so each click handles only its own
        // file.
        requestStorageDownloadPermissionsIfNeeded(realmFileEntry, progressbar);
      }
    });

    // Checked before addView, so only the first row hides its top separator line.
    if (filesContainer.getChildCount() == 0) {
      vTopLine.setVisibility(View.GONE);
    }

    // Each row gets full width and a fixed height from a dimension resource.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        (int) getResources().getDimension(R.dimen.state_list_item_height));
    filesContainer.addView(fileView, lp);

    // Retry the download of the file that was forbidden before the visit was reloaded
    if (forbiddenFile != null) {
      Logger.d("forbiddenFile getFileName = %s", forbiddenFile.getFileName());
      Logger.d("realmFileEntry getFileName = %s", realmFileEntry.getFileName());
      // Names are compared without case because the reloaded entries are new objects; for example
      // a forbidden file named "Scan.PDF" matches a reloaded "scan.pdf".
      if (realmFileEntry.getFileName().equalsIgnoreCase(forbiddenFile.getFileName())) {
        downloadTask = new DownloadTask(activity, realmFileEntry, ssoToken, progressbar, true);
        downloadTask.execute();
      }
    }
  }

  @Override public void updateViewColors() {
    super.updateViewColors();
    // Reapplies the primary color to every file name after a color update, skipping rows without a
    // name view.
    if (filesContainer != null && filesContainer.getChildCount() > 0) {
      for (int i = 0; i < filesContainer.getChildCount(); i++) {
        TextView linkName = (TextView) ViewUtils.find(filesContainer.getChildAt(i), R.id.item_name);
        if (linkName != null) {
          ViewUtils.setPrimaryColor(linkName, false);
        }
      }
    }
  }

  @Override public void onClick(View view) {
    // Only the survey text view is wired to this listener; the flag tells the navigator which
    // visit source the survey belongs to.
    if (view.getId() == R.id.vTakeSurvey) {
      navigator.getVisitSurveyAndGo(isFromProviderNotes);
    }
  }
}
