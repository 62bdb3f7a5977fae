/*
 * Shows the details of a canceled visit taken from history, hiding each optional section whose
 * value is empty. onCreate loads the profile and visit from realmHelper, and onCreateView needs
 * that visit to fill the views. Each attached file becomes a tappable row; a tap checks storage
 * permissions, then opens a local copy or starts a DownloadTask. Event handlers cover three cases.
 * A forbidden-link event asks the navigator to refetch the visit and remembers the file in
 * forbiddenFile. A GetVisitResponse saves the refetched visit and rebuilds the rows, so
 * addFileView restarts that file's download. A location event shows or hides the location section.
 */
package com.torsalia.urbani.gui.fragment.history;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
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
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.ButtonWithFont;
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
import java.util.Date;

public final class VisitCanceledHistoryDetailsFragment extends BaseFragment implements View.OnClickListener, FragmentCompat.OnRequestPermissionsResultCallback {
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult, so this fragment's
	 * storage request is told apart from requests that are forwarded to super.
	 */
	private static final int STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE = 3004;

	/**
	 * Loaded from history in onCreate, replaced after a successful GetVisitResponse and cleared in
	 * onDestroy; most of the view setup reads it without a null check, so it must be loaded before
	 * onCreateView runs.
	 */
	private Visit visit;
    private Profile profile;
	private LinearLayout mainLayout;
	private boolean hideBack;
	private LinearLayout filesContainer;
	private View filesSection;
	private View rootView;
	private LayoutInflater layoutInflater;
    private View visitLocationSection;
	/**
	 * The one download this fragment tracks; downloadFile compares new taps against its entry and
	 * cancels it if unfinished before starting another.
	 */
	private DownloadTask downloadTask;
	/**
	 * Set while a refetch caused by a forbidden link is pending; while it is non-null, addFileView
	 * restarts the download of the row whose file name matches it ignoring case.
	 */
	private RealmFileEntry forbiddenFile;

	private CountryCodePicker phoneNumberPicker;
	private TextViewWithFont editTextReason;
	private TextViewWithFont editTextPhone;
	private TextViewWithFont editTextComments;

	public static VisitCanceledHistoryDetailsFragment create() {
		return create(false);
	}

	/**
	 * The flag is stored in the arguments bundle under "HIDE_BACK_BUTTON" and read back in
	 * onCreate, so it survives the fragment being recreated.
	 */
	public static VisitCanceledHistoryDetailsFragment create(boolean hideBack) {
		VisitCanceledHistoryDetailsFragment fragment = new VisitCanceledHistoryDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("HIDE_BACK_BUTTON", hideBack);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Empty when there is no profile; handed to every DownloadTask this fragment creates.
	 */
	String ssoToken;
	private boolean isUrgentCare;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        profile = realmHelper.getProfile();
		visit = realmHelper.getVisitFromHistory();
		// Falls back to an empty string when no profile is stored, so a missing profile is not
		// dereferenced here.
		ssoToken = profile == null ? "" : profile.getSsoToken();
		Bundle bundle = getArguments();
		if (bundle != null) {
			hideBack = bundle.getBoolean("HIDE_BACK_BUTTON", false);
		}
		// Needed so onOptionsItemSelected receives the toolbar home item.
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		layoutInflater = inflater;
		// Paired with the unsubscribe in onDestroyView; while subscribed, the onEventMainThread
		// handlers below receive events.
		webApi.subscribe(this);

		View rootView = inflater.inflate(R.layout.fragment_visit_canceled_history_details, container, false);
		this.rootView = rootView;
		// Only used further down to decide whether the comments hint is refreshed.
		isUrgentCare = StringUtils.visitIsUrgentCare(visit.getFormType(), "Urgent Care");

		mainLayout = (LinearLayout) ViewUtils.find(rootView, R.id.main_list);
		filesSection = ViewUtils.find(rootView, R.id.files_section);
		filesContainer = (LinearLayout) ViewUtils.find(rootView, R.id.filesContainer);
        visitLocationSection = ViewUtils.find(rootView, R.id.visitLocationSection);
        // Location is shown only when preferences do not hide it and both country and state are
        // non-empty, in the form "country, state"; otherwise the whole section is GONE.
        if (!preferences.isLocationHidden() && !TextUtils.isEmpty(visit.getCountry()) && !TextUtils.isEmpty(visit.getState())) {
            TextView visitLocation = (TextView) ViewUtils.find(rootView, R.id.visit_location);
            visitLocation.setText(visit.getCountry() + ", " + visit.getState());
        }else {
            visitLocationSection.setVisibility(View.GONE);
        }

		TextViewWithFont specializationHint = (TextViewWithFont) ViewUtils.find(rootView, R.id.doctors_spec_hint);
        String welcomeString = preferences.getVisitWelcomeString(getString(R.string.wr_doctor_specialization));
        specializationHint.setText(welcomeString);

		TextViewWithFont specialization = (TextViewWithFont) ViewUtils.find(rootView, R.id.doctors_spec);

		editTextPhone = (TextViewWithFont) ViewUtils.find(rootView, R.id.cell_phone);
		phoneNumberPicker = (CountryCodePicker) rootView.findViewById(R.id.ccpCellPhone);
		// An empty placeholder from preferences falls back to the phone mask string resource.
		String phonePlaceHolder = preferences.getPhonePlaceHolder();
		if (TextUtils.isEmpty(phonePlaceHolder)) {
			editTextPhone.setHint(R.string.phone_mask);
		} else {
			editTextPhone.setHint(phonePlaceHolder);
		}

		editTextReason = (TextViewWithFont) ViewUtils.find(rootView, R.id.reason);
		// Each optional field below follows the same rule: an empty value hides its section with
		// GONE, otherwise the value is written into the field.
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
			// The edit text is registered before setFullNumber so the picker has a field to write
			// the number part into after it takes the country code.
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
		// Shown only for a strictly positive co-pay; zero or a negative amount hides the payment
		// section.
		if (visit.getCoPayAmount() > 0) {
			TextViewWithFont amount = (TextViewWithFont) ViewUtils.find(rootView, R.id.amount);
			amount.setText(StringUtils.moneyString(visit.getCoPayAmount()));
			vPaymentSection.setVisibility(View.VISIBLE);
		}else {
			vPaymentSection.setVisibility(View.GONE);
		}


		ButtonWithFont btnBack = (ButtonWithFont) ViewUtils.find(rootView, R.id.btnBack);
		// INVISIBLE keeps the button's space in the layout, unlike GONE, and no click listener is
		// attached while it is hidden.
		if (hideBack) {
			btnBack.setVisibility(View.INVISIBLE);
		} else {
			btnBack.setOnClickListener(this);
		}

		TextViewWithFont hint = (TextViewWithFont) ViewUtils.find(rootView, R.id.cell_phone_hint);
		hint.setText(hint.getText());

		hint = (TextViewWithFont) ViewUtils.find(rootView, R.id.reason_hint);
		hint.setText(hint.getText());


		// Summary, care plan, diagnosis and prescriptions are all rendered as HTML through
		// StringUtils.html rather than as plain text.
		String visitSummary = visit.getVisitSummary();
		if(TextUtils.isEmpty(visitSummary)) {
			ViewUtils.find(rootView, R.id.visit_summary_section).setVisibility(View.GONE);
		}else {
			TextViewWithFont textView = (TextViewWithFont) ViewUtils.find(rootView, R.id.visit_summary);
			textView.setText(StringUtils.html(visitSummary));
		}


		String carePlan = visit.getCarePlan();
		if(TextUtils.isEmpty(carePlan)) {
			ViewUtils.find(rootView, R.id.cary_plan_section).setVisibility(View.GONE);
		}else {
			TextViewWithFont textView = (TextViewWithFont) ViewUtils.find(rootView, R.id.cary_plan);
			textView.setText(StringUtils.html(carePlan));
		}

		String diagnosis = visit.getDiagnosis();
		if(TextUtils.isEmpty(diagnosis)) {
			ViewUtils.find(rootView, R.id.diagnosis_section).setVisibility(View.GONE);
		}else {
			TextViewWithFont textView = (TextViewWithFont) ViewUtils.find(rootView, R.id.diagnosis);
			textView.setText(StringUtils.html(diagnosis));
		}

		String prescriptions = visit.getPrescriptions();
		if(TextUtils.isEmpty(prescriptions)) {
			ViewUtils.find(rootView, R.id.prescriptions_section).setVisibility(View.GONE);
		}else {
			TextViewWithFont textView = (TextViewWithFont) ViewUtils.find(rootView, R.id.prescriptions);
			textView.setText(StringUtils.html(prescriptions));
		}

		setupActionBar(rootView);

		// The container starts empty, so addFileView's first-child check hides the top divider on
		// exactly the first row.
		filesContainer.removeAllViews();
		RealmList<RealmFileEntry> files = visit.getFiles();
		if (files != null && !files.isEmpty()) {
			for (RealmFileEntry realmFileEntry : files) {
				addFileView(realmFileEntry);
			}
		} else {
			filesSection.setVisibility(View.GONE);
		}

		SpannableStringBuilder title = null;
		// The title is built only when both service line and creation date exist; otherwise the
		// toolbar keeps the text from the layout.
		if(visit != null && !TextUtils.isEmpty(visit.getServiceLine()) && visit.getDateCreate() != null ) {
			title = getDateFormattedString(visit.getServiceLine(), visit.getDateCreate());
		}
		if(title != null) {
			TextView txtToolbarTitle = (TextView) ViewUtils.find(rootView, R.id.txtToolbarTitle);
			txtToolbarTitle.setText(title);
		}

		return rootView;
	}

	/**
	 * Joins the text and the date formatted by the inherited shortDateFormat with two spaces, the
	 * date drawn at 70% size; for example "Dermatology" and a date give "Dermatology  " followed
	 * by the smaller date.
	 */
	private SpannableStringBuilder getDateFormattedString(String text, Date date) {
		Spannable startText = new SpannableString(text);
		Spannable time = new SpannableString(shortDateFormat.format(date));
		SpannableStringBuilder builder = new SpannableStringBuilder();
		time.setSpan(new RelativeSizeSpan(0.7f), 0, time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(startText).append("  ").append(time);
		return builder;
	}

	public void onEventMainThread(final UpdateLocationVisibilityEvent locationVisibilityEvent) {

		// A null event counts as not hidden, so the location is shown when country and state are
		// present.
		boolean isHidden = false;
		if (locationVisibilityEvent != null && locationVisibilityEvent.isHidden) {
			isHidden = true;
		}

		Logger.d("VisitSummaryFragment UpdateLocationVisibilityEvent isHidden = %s", isHidden);
		// Captured before any change so the toast below fires only when the visibility really
		// changed.
		int prevVisibility = visitLocationSection.getVisibility();

		if (!isHidden && !TextUtils.isEmpty(visit.getCountry()) && !TextUtils.isEmpty(visit.getState())) {
			TextView visitLocation = (TextView) ViewUtils.find(rootView, R.id.visit_location);
			visitLocation.setText(visit.getCountry() + ", " + visit.getState());
			visitLocationSection.setVisibility(View.VISIBLE);
		}else {
			visitLocationSection.setVisibility(View.GONE);
		}

		// The toast is limited to when MainActivity reports itself visible and the section
		// actually switched between shown and hidden.
		if(MainActivity.isActivityVisible() && prevVisibility != visitLocationSection.getVisibility()) {
			Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void updateViewColors() {
		super.updateViewColors();

		// Reapplies the primary color to the back button and to each file row's name, since those
		// colors are set in code rather than in the layout.
		ButtonWithFont btnBack = (ButtonWithFont) ViewUtils.find(rootView, R.id.btnBack);
		ViewUtils.setButtonFullPrimaryColor(btnBack);

        if(filesContainer != null && filesContainer.getChildCount() > 0) {
            for(int i = 0; i < filesContainer.getChildCount(); i++) {
                TextView linkName = (TextView) ViewUtils.find(filesContainer.getChildAt(i), R.id.item_name);
                if(linkName != null) {
                    ViewUtils.setPrimaryColor(linkName, false);
                }
            }

        }

	}

	@Override
	public void onDestroyView() {
		// Unsubscribes before views go away so no event handler touches a destroyed view;
		// showProgress(false) dismisses any progress left showing.
		webApi.unsubscribe(this);
		editTextPhone = null;
		editTextReason = null;
		editTextComments = null;
		showProgress(false);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		profile = null;
		visit = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home item opens the side bar instead of navigating back.
			case android.R.id.home:
				navigator.openSideBar();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				goBack();
				break;
		}
	}

	@Override
	protected void goBack() {
		ViewUtils.hideKeyboard(activity);
		navigator.goBackOrToDashboard();
	}

	@Override
	protected boolean needsDrawer() {
		return true;
	}

	/**
	 * True only when both read and write external storage are granted; one without the other
	 * counts as not granted.
	 */
	public boolean isStoragePermissionGranted() {
		return ActivityCompat.checkSelfPermission(activity,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * With permission the download starts at once; otherwise both permissions are requested, and
	 * the result handler below does not start the download.
	 */
	public void requestStorageDownloadPermissionsIfNeeded(final RealmFileEntry realmFile, final View progressbar) {
		if (isStoragePermissionGranted()) {
			downloadFile(realmFile, progressbar);
		} else {
			requestPermissions(new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		if (requestCode == STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE) {
			// A notification appears when the result is not two grants and at least one permission
			// no longer asks for a rationale; both granted, or both denied with rationale still
			// allowed, show nothing.
			if ((grantResults.length != 2
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) && (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
				navigator.showNotification(getString(R.string.storage_permission), requestCode);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * An empty server URL only shows a notification; otherwise the method skips repeat taps,
	 * cancels an unfinished other download, and tries a local copy before downloading.
	 */
	private void downloadFile(RealmFileEntry realmFileEntry, View progressbar) {
		if(TextUtils.isEmpty(realmFileEntry.getServerFileUrl())) {
			navigator.showNotification(getString(R.string.unsupported_URL));
		}else {

			// A tap on the entry already held by downloadTask starts nothing, whether or not that
			// task has finished.
			if(downloadTask != null && realmFileEntry.equals(downloadTask.getRealmFileEntry())) {
				return;
			}

			if(downloadTask != null && !downloadTask.isDownloadFinished()) {
				downloadTask.hideProgress();
				downloadTask.cancel(true);
				downloadTask = null;
			}

			boolean needDownload = true;

			String localPath = realmFileEntry.getLocalFileUrl();
			Logger.d("OPEN_FILE localPath = " + localPath);
			// The local path is only tested for emptiness; the file actually opened is the file
			// name inside the app's files directory, and a failed open falls through to a
			// download.
			if (!TextUtils.isEmpty(localPath)) {
				File files = activity.getFilesDir();
				final File imageFile = new File(files, realmFileEntry.getFileName());
				if (FileUtils.openFile(activity, imageFile)) {
					needDownload = false;
				}
			}

			if (needDownload) {
				downloadTask = new DownloadTask(activity, realmFileEntry, ssoToken, progressbar);
				downloadTask.execute();
			}
		}
	}

	/**
	 * Builds one tappable row per file with its remove button hidden; the row's progress bar is
	 * handed to whichever DownloadTask the tap starts.
	 */
	private void addFileView(final RealmFileEntry realmFileEntry) {
		View fileView = layoutInflater.inflate(R.layout.visit_file_item_layout, null);
		TextView linkName = (TextView) ViewUtils.find(fileView, R.id.item_name);
		final ImageButton btnRemove = (ImageButton) ViewUtils.find(fileView, R.id.btnRemoveFile);
		btnRemove.setVisibility(View.GONE);

		final View progressbar = ViewUtils.find(fileView, R.id.progressbar);
		View vTopLine = ViewUtils.find(fileView, R.id.vTopLine);
		if (linkName != null) {
			linkName.setText(realmFileEntry.getFileName());
			ViewUtils.setPrimaryColor(linkName, false);
		}
		fileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStorageDownloadPermissionsIfNeeded(realmFileEntry, progressbar);
            }
        });

		// The container is still empty only for the first row, so just that row loses its top
		// divider.
		if (filesContainer.getChildCount() == 0) {
			vTopLine.setVisibility(View.GONE);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) getResources().getDimension(R.dimen.state_list_item_height));
		filesContainer.addView(fileView, lp);

		// Retry the download of a file whose link was refreshed after a forbidden response
		if(forbiddenFile != null) {
			Logger.d("forbiddenFile getFileName = %s", forbiddenFile.getFileName());
			Logger.d("realmFileEntry getFileName = %s", realmFileEntry.getFileName());
			// Matched by file name because, after a refetch, the rows are built from new entry
			// objects; this retry uses the DownloadTask constructor with the extra true argument.
			if(realmFileEntry.getFileName().equalsIgnoreCase(forbiddenFile.getFileName())) {
				downloadTask = new DownloadTask(activity, realmFileEntry, ssoToken, progressbar, true);
				downloadTask.execute();
			}
		}
	}


	public void onEventMainThread(final UpdateForbiddenLink updateForbiddenLink) {
		Logger.d("UpdateForbiddenLink updateForbiddenLink = %s", updateForbiddenLink);

		// A second forbidden response only shows a notification; a first one asks the navigator to
		// refetch the visit.
		if(updateForbiddenLink.forbiddenSecondTime) {
			if(navigator != null) {
				navigator.showNotification(getString(R.string.access_forbidden));
			}
		}else {
			// When the navigator reports no refetch, the pending retry is dropped and the current
			// download's progress hidden; otherwise the entry is kept until GetVisitResponse
			// arrives.
			boolean isNeedToUpdate = navigator.getVisit(false, visit.getIntakeId(), null);
			if(!isNeedToUpdate) {
				forbiddenFile = null;
				if(downloadTask != null) {
					downloadTask.hideProgress();
				}
			}else {
				forbiddenFile = updateForbiddenLink.realmFileEntry;
			}
		}

	}

	public void onEventMainThread(@NonNull final GetVisitResponse getVisitResponse) {
		Logger.d("GetVisitResponse GetVisitResponse statusCode = %s", getVisitResponse.statusCode);
		VisitData visitData = getVisitResponse.data;

		// Only an HTTP 200 response with data is handled; any other response is logged and
		// ignored.
		if(getVisitResponse.statusCode == HttpURLConnection.HTTP_OK && visitData != null) {

			// Saved under the history summary id before reloading, so getVisitFromHistory returns
			// the visit with refreshed file links.
			realmHelper.saveVisit(visitData, RealmHelper.VISIT_FOR_HISTORY_SUMMARY_ID);
			visit = realmHelper.getVisitFromHistory();

			if(visit != null) {
				RealmList<RealmFileEntry> files = visit.getFiles();
				// Rows are rebuilt only when a forbidden retry is pending, which lets addFileView
				// restart that file's download.
				if(forbiddenFile != null) {
					Logger.d("forbiddenFile getFileName = %s", forbiddenFile.getFileName());
					Logger.d("forbiddenFile getServerFileUrl = %s", forbiddenFile.getServerFileUrl());

					if (files != null && !files.isEmpty()) {
						filesContainer.removeAllViews();
						for (RealmFileEntry realmFileEntry : files) {
							addFileView(realmFileEntry);
						}
					} else {
						filesSection.setVisibility(View.GONE);
					}
					// Cleared after the loop, so every addFileView call in it still sees the
					// pending file, and the retry runs only once per refetch.
					forbiddenFile = null;
				}
			}
		}
	}

	/**
	 * Returns null once onDestroy has cleared the visit or when none was loaded.
	 */
	public String getVisitId() {
		if(visit != null) {
			return visit.getIntakeId();
		}
		return null;
	}

}
