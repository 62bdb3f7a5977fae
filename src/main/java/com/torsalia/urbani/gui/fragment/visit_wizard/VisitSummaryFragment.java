/*
 * Runs the last step of the visit wizard. It renders the locally stored Visit (service line,
 * location, pharmacy, callback phone, reason, comments, coupon, co-pay and attachments) and writes
 * phone, reason and comment edits back through realmHelper. On submit it validates the form and
 * uploads each attachment that is not yet uploaded, one at a time, before sending the visit to
 * webApi.requestSetVisit with operation "add". Server results come back as bus events to the
 * onEventMainThread overloads, which update the stored visit and move the navigator on. A visit
 * that already has an intake id is shown read-only, and its submit button only advances the
 * wizard. Attachments are captured or picked after runtime permission checks, shown as rows kept
 * in mFilesMap, and opened or downloaded when tapped.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.bus.UpdateAttachmentsEvent;
import com.torsalia.urbani.bus.UpdateForbiddenLink;
import com.torsalia.urbani.bus.UpdateLocationVisibilityEvent;
import com.torsalia.urbani.di.Injector;
import com.torsalia.urbani.gui.dialog.AddFileBottomSheet;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.ButtonWithFont;
import com.torsalia.urbani.gui.view.EditTextWithFont;
import com.torsalia.urbani.gui.view.LockableScrollView;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.ConsentRequest;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.FileEntry;
import com.torsalia.urbani.model.json.SetVisitDataAttempt;
import com.torsalia.urbani.model.json.UploadUrlResponse;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.RealmFileEntry;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.tasks.DownloadTask;
import com.torsalia.urbani.tasks.UploadTask;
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
import com.torsalia.urbani.validator.PhoneValidator;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.torsalia.urbani.web.bus.GetVisitResponse;
import com.torsalia.urbani.web.bus.SetVisitResponse;
import com.torsalia.urbani.web.json.Consent;
import com.hbb20.CountryCodePicker;
import com.loopj.android.http.RequestHandle;
import com.network.ApiPatient;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.RealmList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * A fragment that listens to its own buttons, receives validator callbacks through onFieldInvalid
 * and onFieldValid, and gets the photo, video and file choices from AddFileBottomSheet. Most state
 * lives in the Realm-backed visit and profile objects loaded in onCreate; the view fields are
 * filled in onCreateView and cleared again in onDestroyView.
 */
public final class VisitSummaryFragment extends BaseFragment
        implements View.OnClickListener, OnInvalidFieldListener,
        AddFileBottomSheet.onBottomSheetActionListener {

    /**
     * Key returned by getSaveName, which identifies this screen to the base class.
     */
    public static final String VISIT_SUMMARY_FRAGMENT = "VisitSummaryFragment";

    /**
     * Request codes for the permission prompts. onRequestPermissionsResult and onActivityResult
     * compare these values before any IntentUtils capture code, so they must stay distinct from
     * each other and from those codes. Camera and video ask for the same permissions; their codes
     * differ only so the result knows which capture intent to start.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 3001;
    private static final int VIDEO_PERMISSION_REQUEST_CODE = 3002;
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 3003;
    private static final int STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE = 3004;

    /**
     * Rebuilt on every onResume and disposed in onDestroyView. It is filled only for visits
     * without an intake id, so a submitted visit has no field validation.
     */
    private final ArrayList<Validator> validators = new ArrayList<>();

    private View rootView;
    private ButtonWithFont nextButton;
    private TextView consentContent;
    private LinearLayout filesContainer;
    private LayoutInflater layoutInflater;
    /**
     * Maps each attachment row view to its Realm entry. The LinkedHashMap keeps insertion order,
     * so sendPhotoAndVisit uploads files in the order the rows were added. Rows and map entries
     * are added and removed together in addFileView and in the row's remove button.
     */
    private Map<View, RealmFileEntry> mFilesMap = new LinkedHashMap<>();

    private View bottomBarShadow;
    private View topBarShadow;

    private View topShadowFiles;
    private View visitLocationSection, attachmentsSection;
    private EditTextWithFont editFirstName, editLastName;
    private LinearLayout minorFields;
    private CountryCodePicker phoneNumberPicker;
    private ImageButton editLocation, editDoctor, editReason, editPharmacy;
    private FrameLayout progressbar;
    private EditTextWithFont editTextPhone, editTextReason, editTextComments;
    private LockableScrollView scroller;
    private Button btnAddFile, btnBack, btnCancelProgress;
    private AppCompatCheckBox checkBox;
    private TextViewWithFont errorName, errorLastName;
    private TextView commentsError;
    private LinearLayout frameUser;

    /**
     * noDocumentation and isUrgentCare come from the visit's form type and decide which sections
     * and validators exist. isSavingVisit chooses between retrying a save and retrying a cancel on
     * RetryEvent. stopUploading tells pending upload callbacks to stop instead of starting the
     * next step.
     */
    private boolean noDocumentation;
    private boolean isUrgentCare;
    private boolean isSavingVisit;
    private boolean stopUploading;
    private boolean attachmentDisabled;

    /**
     * Handle of the in-flight upload-URL request. It is cancelled and cleared by the
     * cancel-progress button and by onDestroyView.
     */
    private RequestHandle requestHandle;

    private Profile profile;
    private Visit visit;
    private ChangeWatcher changeWatcherPhone, changeWatcherReason, changeWatcherComments;

    private DownloadTask downloadTask;
    private CompositeDisposable disposable;
    /**
     * URI that the photo or video capture intent writes to. It is set before the intent starts and
     * read back in onActivityResult.
     */
    private Uri mCurrentFileUri;

    @Inject
    ApiPatient apiPatient;
    String ssoToken;

    /**
     * Attachment whose download was refused. UpdateForbiddenLink sets it, addFileView uses it to
     * restart the matching download, and GetVisitResponse clears it after the rows are rebuilt.
     */
    private RealmFileEntry forbiddenFile;

    /**
     * The file and row views of a download that is waiting for the storage permission result.
     * onRequestPermissionsResult consumes them.
     */
    private RealmFileEntry pendingDownloadFile;
    private View pendingDownloadProgress, pendingDownloadIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are read once from Realm. onCreateView calls methods on visit without a null check,
        // so a visit must already exist when this fragment is created.
        profile = realmHelper.getProfile();
        visit = realmHelper.getVisit();
        ssoToken = profile == null ? "" : profile.getSsoToken();
        // Required for onOptionsItemSelected to receive the home item that opens the sidebar.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Injection must come before getConsentText, which uses apiPatient further down in this
        // method.
        Injector.getInstance().component.inject(this);

        // Registers this fragment for the bus events handled by the onEventMainThread methods.
        // onDestroyView removes the registration.
        webApi.subscribe(this);
        rootView = inflater.inflate(R.layout.fragment_visit_summary, container, false);

        // A fresh container is made for each view. onDestroyView disposes it, which cuts off a
        // consent request that is still running.
        disposable = new CompositeDisposable();
        isUrgentCare = StringUtils.visitIsUrgentCare(visit.getFormType(), "Urgent Care");
        noDocumentation = StringUtils.visitIsNoDocumentation(visit.getFormType(), "No Documentation");
        attachmentDisabled = visit.getAttachmentDisabled();

        layoutInflater = inflater;
        consentContent = (TextView) ViewUtils.find(rootView, R.id.content_consent);
        filesContainer = (LinearLayout) ViewUtils.find(rootView, R.id.filesContainer);
        progressbar = (FrameLayout) ViewUtils.find(rootView, R.id.progressbar);
        editDoctor = (ImageButton) ViewUtils.find(rootView, R.id.edit_doctor);
        editLocation = (ImageButton) ViewUtils.find(rootView, R.id.edit_location);

        minorFields = (LinearLayout) ViewUtils.find(rootView, R.id.field_minor);
        editFirstName = (EditTextWithFont) ViewUtils.find(rootView, R.id.first_name);
        editLastName = (EditTextWithFont) ViewUtils.find(rootView, R.id.last_name);
        frameUser = (LinearLayout) ViewUtils.find(rootView, R.id.frame_consent);
        checkBox = (AppCompatCheckBox) ViewUtils.find(rootView, R.id.check_consent);

        // Unchecking the consent box shows the same error styling that saveVisit applies, and
        // scrolls to the bottom where the consent frame sits. Checking it restores the white
        // background.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    navigator.showErrorNotification(new ErrorResponse(new ErrorResponse.Error(getString(R.string.must_accept_consent))));
                    frameUser.setBackgroundResource(R.drawable.border_error);
                    scroller.fullScroll(View.FOCUS_DOWN);
                } else {
                    frameUser.setBackgroundResource(R.color.white);
                }
            }
        });

        errorName = (TextViewWithFont) ViewUtils.find(rootView, R.id.first_name_error);
        errorLastName = (TextViewWithFont) ViewUtils.find(rootView, R.id.last_name_error);

        visitLocationSection = ViewUtils.find(rootView, R.id.visitLocationSection);
        // The location row is shown only when the preferences do not hide it and both country and
        // state are set. For example, a visit with a country but an empty state hides the whole
        // section. The UpdateLocationVisibilityEvent handler applies the same rule later.
        if (preferences.isLocationHidden() || TextUtils.isEmpty(visit.getCountry()) || TextUtils.isEmpty(visit.getState())) {
            visitLocationSection.setVisibility(View.GONE);
        } else {
            TextView visitLocation = (TextView) ViewUtils.find(rootView, R.id.visit_location);
            visitLocation.setText(visit.getCountry() + ", " + visit.getState());
        }

        TextViewWithFont specializationHint = (TextViewWithFont) ViewUtils.find(rootView, R.id.doctors_spec_hint);
        // Falls back to the doctor-specialization string resource. The appended asterisk marks the
        // field as required, like the other hints below.
        String welcomeString = preferences.getVisitWelcomeString(getString(R.string.wr_doctor_specialization));
        specializationHint.setText(welcomeString + "*");

        TextViewWithFont specialization = (TextViewWithFont) ViewUtils.find(rootView, R.id.doctors_spec);
        editPharmacy = (ImageButton) ViewUtils.find(rootView, R.id.edit_pharmacy);
        scroller = (LockableScrollView) ViewUtils.find(rootView, R.id.scroller);
        editTextPhone = (EditTextWithFont) ViewUtils.find(rootView, R.id.cell_phone);
        phoneNumberPicker = (CountryCodePicker) rootView.findViewById(R.id.ccpCellPhone);
        // Links the picker to the phone field, so getFullNumberWithPlusOrEmpty combines the
        // selected country code with the typed digits.
        phoneNumberPicker.registerCarrierNumberEditText(editTextPhone);

        String phonePlaceHolder = preferences.getPhonePlaceHolder();
        if (TextUtils.isEmpty(phonePlaceHolder)) {
            editTextPhone.setHint(R.string.phone_mask);
        } else {
            editTextPhone.setHint(phonePlaceHolder);
        }

        editTextReason = (EditTextWithFont) ViewUtils.find(rootView, R.id.reason);
        editReason = (ImageButton) ViewUtils.find(rootView, R.id.edit_reason);
        // For urgent care the reason cannot be typed in place and is changed through the edit
        // button, which opens vsEditReason. Other form types hide that button and leave the field
        // editable.
        if (isUrgentCare) {
            editTextReason.setEnabled(false);
            editTextReason.setBackground(null);
        } else {
            editReason.setVisibility(View.GONE);
        }

        // No-documentation visits hide the reason entirely, and onResume then adds no reason
        // validator.
        if (noDocumentation) {
            View reason = ViewUtils.find(rootView, R.id.reason_view);
            reason.setVisibility(View.GONE);
        }

        View pharmacySection = ViewUtils.find(rootView, R.id.pharmacy_section);

        specialization.setText(visit.getServiceLine());
        // The fields are filled before onResume attaches the change watchers, so this first fill
        // does not write back to Realm.
        phoneNumberPicker.setFullNumber(visit.getCallBackPhone());
        editTextReason.setText(visit.getReason());
        String pharmacyName = visit.getPharmacy();
        String pharmacyAddressText = StringUtils.getPharmacyAddress(visit);

        // The pharmacy block is shown when either the name or the address is present.
        if (TextUtils.isEmpty(pharmacyName) && TextUtils.isEmpty(pharmacyAddressText)) {
            pharmacySection.setVisibility(View.GONE);
        } else {
            TextViewWithFont pharmacy = (TextViewWithFont) ViewUtils.find(rootView, R.id.pharmacy);
            TextViewWithFont pharmacyAddress = (TextViewWithFont) ViewUtils.find(rootView, R.id.pharmacy_address);
            pharmacy.setText(pharmacyName);
            pharmacyAddress.setText(pharmacyAddressText);
            pharmacySection.setVisibility(View.VISIBLE);
        }

        editTextComments = (EditTextWithFont) ViewUtils.find(rootView, R.id.comments);
        commentsError = (TextView) rootView.findViewById(R.id.comments_error);
        String comment = visit.getComments();
        // Comments are required for urgent care. The section is shown for urgent care or when a
        // comment already exists, but never for no-documentation visits. Only a visit without an
        // intake id gets a watcher, which clears any notification and saves every edit.
        if (isUrgentCare) {
            TextViewWithFont hint = (TextViewWithFont) ViewUtils.find(rootView, R.id.comments_hint);
            hint.setText(hint.getText() + "*");
        }

        if ((isUrgentCare || !TextUtils.isEmpty(comment)) && !noDocumentation) {
            editTextComments.setText(comment);
            if (TextUtils.isEmpty(visit.getIntakeId())) {
                changeWatcherComments = new ChangeWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        onFieldValid();
                        realmHelper.updateVisitComments(visit, s.toString());
                    }
                };
            }
        } else {
            View commentsSection = ViewUtils.find(rootView, R.id.comments_section);
            commentsSection.setVisibility(View.GONE);
        }

        TextViewWithFont couponLabel = (TextViewWithFont) ViewUtils.find(rootView, R.id.coupon_label);
        TextViewWithFont coupon = (TextViewWithFont) ViewUtils.find(rootView, R.id.coupon);
        String couponCode = visit.getCouponCode();
        // Label and value are shown or hidden together, depending on whether the visit has a
        // coupon code.
        if (TextUtils.isEmpty(couponCode)) {
            couponLabel.setVisibility(View.GONE);
            coupon.setVisibility(View.GONE);
        } else {
            coupon.setText(couponCode);
            couponLabel.setVisibility(View.VISIBLE);
            coupon.setVisibility(View.VISIBLE);
        }

        btnCancelProgress = (Button) ViewUtils.find(rootView, R.id.btnCancelProgress);
        nextButton = (ButtonWithFont) ViewUtils.find(rootView, R.id.btnSubmit);

        View vPaymentSection = ViewUtils.find(rootView, R.id.vPaymentSection);
        // A positive co-pay shows the payment section. For a new visit it also changes the submit
        // label to Next in the branch below.
        if (visit.getCoPayAmount() > 0) {
            TextViewWithFont amount = (TextViewWithFont) ViewUtils.find(rootView, R.id.amount);
            amount.setText(StringUtils.moneyString(visit.getCoPayAmount()));
            vPaymentSection.setVisibility(View.VISIBLE);
        } else {
            vPaymentSection.setVisibility(View.GONE);
        }

        attachmentsSection = ViewUtils.find(rootView, R.id.attachments_section);
        btnBack = (Button) ViewUtils.find(rootView, R.id.btnBack);
        btnAddFile = (Button) ViewUtils.find(rootView, R.id.btnAddFile);

        // A visit with an intake id has already been submitted, so the form is read-only. The
        // phone, reason and comment fields are disabled, the back and edit controls are hidden,
        // the consent frame is hidden and the button only reads Next. No phone or reason watchers
        // are created in this branch.
        if (!TextUtils.isEmpty(visit.getIntakeId())) {
            phoneNumberPicker.showFlag(false);
            setFieldNoEditable(editTextPhone);
            setFieldNoEditable(editTextReason);
            setFieldNoEditable(editTextComments);
            btnBack.setVisibility(View.INVISIBLE);
            if (noDocumentation || attachmentDisabled) {
                attachmentsSection.setVisibility(View.GONE);
            } else {
                btnAddFile.setEnabled(false);
            }
            if (TextUtils.isEmpty(visit.getCallBackPhone())) {
                View callBack = ViewUtils.find(rootView, R.id.callback_view);
                callBack.setVisibility(View.GONE);
            }
            editDoctor.setVisibility(View.GONE);
            editLocation.setVisibility(View.GONE);
            editPharmacy.setVisibility(View.GONE);
            editReason.setVisibility(View.GONE);
            nextButton.setTextCapitalizeFully(R.string.next);
            frameUser.setVisibility(View.GONE);
        } else {
            TextViewWithFont hint = (TextViewWithFont) ViewUtils.find(rootView, R.id.cell_phone_hint);
            hint.setText(hint.getText() + "*");

            hint = (TextViewWithFont) ViewUtils.find(rootView, R.id.reason_hint);
            hint.setText(hint.getText() + "*");
            // Visits booked from an appointment keep their doctor, so the doctor edit button is
            // hidden.
            if (!TextUtils.isEmpty(visit.getAppointmentId())) {
                editDoctor.setVisibility(View.GONE);
            }
            // When attachments are turned off, any files already stored on the visit are cleared,
            // so sendVisitData sends none.
            if (noDocumentation || preferences.getNoAttachments() || attachmentDisabled) {
                attachmentsSection.setVisibility(View.GONE);
                realmHelper.clearVisitFiles(visit);
            } else {
                btnAddFile.setOnClickListener(this);
            }
            btnBack.setOnClickListener(this);
            // Stores the combined country code and number rather than the raw text of the field.
            changeWatcherPhone = new ChangeWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    realmHelper.updateVisitCallbackPhone(visit, phoneNumberPicker.getFullNumberWithPlusOrEmpty());
                }
            };
            changeWatcherReason = new ChangeWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    realmHelper.updateVisitReason(visit, s.toString());
                }
            };

            if (visit.getCoPayAmount() > 0) {
                nextButton.setTextCapitalizeFully(R.string.next);
            } else {
                nextButton.setTextCapitalizeFully(R.string.SUBMIT);
            }

            // The consent frame and its text are used only when webApi.isBlackwell() is true.
            // saveVisit checks the checkbox under the same condition.
            if (webApi.isBlackwell()) {
                frameUser.setVisibility(View.VISIBLE);
                getConsentText();
            } else {
                frameUser.setVisibility(View.GONE);
            }
        }

        topBarShadow = ViewUtils.find(rootView, R.id.topBarShadow);
        bottomBarShadow = ViewUtils.find(rootView, R.id.bottomBarShadow);
        topShadowFiles = ViewUtils.find(rootView, R.id.topShadowFiles);

        setupActionBar(rootView);

        nextButton.setOnClickListener(this);
        btnCancelProgress.setOnClickListener(this);
        // Makes the name field focusable on first touch. Returning false leaves the touch
        // unconsumed, so the field still handles it normally.
        editFirstName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                editFirstName.setFocusable(true);
                editFirstName.setFocusableInTouchMode(true);
                return false;
            }
        });

        // Shows the name error while the field is empty. INVISIBLE is used instead of GONE, so the
        // error keeps its space and the layout does not jump.
        editFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().isEmpty()) {
                    errorName.setVisibility(View.VISIBLE);
                } else {
                    errorName.setVisibility(View.INVISIBLE);
                }
            }
        });

        editLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().isEmpty()) {
                    errorLastName.setVisibility(View.VISIBLE);
                } else {
                    errorLastName.setVisibility(View.INVISIBLE);
                }
            }
        });
        editLastName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                editLastName.setFocusable(true);
                editLastName.setFocusableInTouchMode(true);
                return false;
            }
        });
        return rootView;
    }

    /**
     * Shows the minor-name fields only for a minor profile. It is called only after consent text
     * arrives in getConsentText.
     */
    private void checkPatientToConsent() {
        if (profile.isMinor()) {
            minorFields.setVisibility(View.VISIBLE);
        } else {
            minorFields.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view can be recreated when the user returns to this step, so rows and map are
        // emptied before being rebuilt from the stored files. Passing each existing entry makes
        // addFileView reuse it instead of adding a new Realm entry.
        filesContainer.removeAllViews();
        mFilesMap.clear();
        RealmList<RealmFileEntry> files = visit.getFiles();
        if (files != null && !files.isEmpty()) {
            for (RealmFileEntry realmFileEntry : files) {
                addFileView(realmFileEntry.getLocalFileUrl(), realmFileEntry);
            }
        }
    }

    /**
     * Disables the field and makes its background drawable fully transparent, which hides the
     * underline while the drawable stays set.
     */
    private void setFieldNoEditable(EditTextWithFont textField) {
        textField.setEnabled(false);
        Drawable background = textField.getBackground();
        if (background != null) {
            background.setAlpha(0);
        }
    }

    /**
     * A null event counts as not hidden. Even when the event does not hide it, the section stays
     * hidden if the visit lacks a country or a state.
     */
    public void onEventMainThread(UpdateLocationVisibilityEvent locationVisibilityEvent) {
        boolean isHidden = false;
        if (locationVisibilityEvent != null
                && locationVisibilityEvent.isHidden) {
            isHidden = true;
        }
        Logger.d("VisitSummaryFragment UpdateLocationVisibilityEvent isHidden = %s", isHidden);
        int prevVisibility = visitLocationSection.getVisibility();
        if (isHidden || TextUtils.isEmpty(visit.getCountry()) || TextUtils.isEmpty(visit.getState())) {
            visitLocationSection.setVisibility(View.GONE);
        } else {
            TextView visitLocation = (TextView) ViewUtils.find(rootView, R.id.visit_location);
            visitLocation.setText(visit.getCountry() + ", " + visit.getState());
            visitLocationSection.setVisibility(View.VISIBLE);
        }

        // Shows the toast only when the section actually changed, for example from VISIBLE to
        // GONE, and only while MainActivity is visible.
        if (MainActivity.isActivityVisible() && prevVisibility != visitLocationSection.getVisibility()) {
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Click listeners are attached here and removed in onDestroyView. The watchers are removed
        // before being added, so repeated onResume calls do not stack duplicate listeners that
        // would write each edit several times.
        editDoctor.setOnClickListener(this);
        editLocation.setOnClickListener(this);
        if (isUrgentCare) {
            editReason.setOnClickListener(this);
        }
        editPharmacy.setOnClickListener(this);
        editTextPhone.removeTextChangedListener(changeWatcherPhone);
        editTextReason.removeTextChangedListener(changeWatcherReason);
        editTextComments.removeTextChangedListener(changeWatcherComments);
        editTextPhone.addTextChangedListener(changeWatcherPhone);
        editTextReason.addTextChangedListener(changeWatcherReason);
        editTextComments.addTextChangedListener(changeWatcherComments);
        // Old validators are disposed before new ones are added, so the list does not grow on
        // every resume.
        Validator.dispose(validators);

        // Only new visits are validated. The phone is always checked, the reason unless the form
        // is no-documentation, and comments only for urgent care.
        if (TextUtils.isEmpty(visit.getIntakeId())) {
            validators.add(new PhoneValidator(phoneNumberPicker, editTextPhone,
                    (TextView) rootView.findViewById(R.id.cell_phone_error), this, preferences.getPhoneError()));

            if (!noDocumentation) {
                validators.add(new FullnessValidator(editTextReason,
                        (TextView) rootView.findViewById(R.id.reason_error), this, R.string.reason_visit,
                        R.string.this_field_must_not_be_empty));
            }

            if (isUrgentCare) {
                validators.add(new FullnessValidator(editTextComments,
                        commentsError, this, R.string.comments,
                        R.string.this_field_must_not_be_empty));
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Tears down in roughly the reverse order of setup: validators, bus registration, Rx
        // subscriptions, then listeners and watchers, whose view fields are then set to null.
        Validator.dispose(validators);
        webApi.unsubscribe(this);
        if (disposable != null) {
            disposable.dispose();
        }
        editLocation.setOnClickListener(null);
        editDoctor.setOnClickListener(null);
        editReason.setOnClickListener(null);
        editPharmacy.setOnClickListener(null);
        editTextPhone.removeTextChangedListener(changeWatcherPhone);
        changeWatcherPhone = null;
        editTextPhone = null;
        editTextReason.removeTextChangedListener(changeWatcherReason);
        changeWatcherReason = null;
        editTextReason = null;
        editTextComments.removeTextChangedListener(changeWatcherComments);
        changeWatcherComments = null;
        editTextComments = null;
        editLocation = null;
        editDoctor = null;
        editPharmacy = null;
        // Set before cancelling, so an upload-URL callback that still arrives closes its stream
        // instead of starting an UploadTask.
        stopUploading = true;
        if (requestHandle != null) {
            requestHandle.cancel(stopUploading);
            requestHandle = null;
        }
        // Only an unfinished download is cancelled; a finished task is left as it is.
        if (downloadTask != null && !downloadTask.isDownloadFinished()) {
            downloadTask.hideProgress();
            downloadTask.cancel(true);
            downloadTask = null;
        }
        // Hides the overlay and re-enables the call banner before the base class destroys the
        // view.
        showProgress(false);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Drops the Realm-backed objects loaded in onCreate.
        profile = null;
        visit = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                navigator.openSideBar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        // Each edit button clears the current notification through onFieldValid before navigating
        // to its wizard step.
        switch (view.getId()) {
            case R.id.edit_location:
                onFieldValid();
                navigator.vsEditLocation();
                break;
            case R.id.edit_reason:
                onFieldValid();
                navigator.vsEditReason();
                break;
            case R.id.edit_doctor:
                onFieldValid();
                navigator.vsEditDoctors();
                break;
            case R.id.edit_pharmacy:
                onFieldValid();
                navigator.vsEditPharmacy();
                break;
            case R.id.btnBack:
                goBack();
                break;
            case R.id.btnAddFile:
                AddFileBottomSheet bottomSheetDialog = new AddFileBottomSheet();
                bottomSheetDialog.setOnBottomSheetActionListener(this);
                bottomSheetDialog.show(getFragmentManager(), AddFileBottomSheet.class.getSimpleName());
                break;
            case R.id.btnSubmit:
                // Recorded so that a RetryEvent repeats the save rather than a cancel.
                isSavingVisit = true;
                performSaveVisit();
                break;
            case R.id.btnCancelProgress:
                // Cancelling progress stops the upload chain: the flag blocks the next step, and
                // both the pending URL request and the upload task are cancelled.
                stopUploading = true;
                if (requestHandle != null) {
                    requestHandle.cancel(stopUploading);
                    requestHandle = null;
                }

                if (uploadTask != null) {
                    uploadTask.cancel(true);
                }

                // Every row still showing a spinner gets its remove button back, so the user can
                // drop the file that was uploading.
                for (int i = 0; i < filesContainer.getChildCount(); i++) {
                    View fileView = filesContainer.getChildAt(i);
                    View btnRemoveFile = ViewUtils.find(fileView, R.id.btnRemoveFile);
                    View progressbar = ViewUtils.find(fileView, R.id.progressbar);
                    if (progressbar.getVisibility() == View.VISIBLE) {
                        progressbar.setVisibility(View.GONE);
                        btnRemoveFile.setVisibility(View.VISIBLE);
                    }
                }
                // Removes the overlay and unlocks scrolling, the back button and the sidebar.
                showContentShadow(false);
                break;
        }
    }

    /**
     * A visit that was never submitted is discarded locally. A submitted one is removed on the
     * server with operation "remove", and the outcome arrives in the SetVisitResponse handler.
     * RetryEvent also calls this when no save was started.
     */
    public void performCancelVisit() {
        if (TextUtils.isEmpty(visit.getIntakeId())) {
            realmHelper.clearVisitAndPaymentData();
            navigator.showStartFragment();
        } else {
            if (Application.hasInetConnection()) {
                showProgress(true);
                VisitData visitData = new VisitData();
                visitData.setOperation("remove");
                visitData.setIntakeId(visit.getIntakeId());
                String username = profile.getUsername();
                String password = profile.getPassword();
                String id = preferences.getPartnerId();
                String ssoToken=profile.getSsoToken();
                webApi.requestSetVisit(username, password, id,ssoToken, visitData);

            } else {
                showProgress(false);
                navigator.showInetNotification();
            }
        }
    }

    public void performSaveVisit() {
        ViewUtils.hideKeyboard(activity);
        // The overlay spinner acts as a busy flag; while it is visible, for example during the
        // consent request or a cancel, a second save is ignored.
        if (progressbar.getVisibility() != View.VISIBLE) {
            saveVisit();
        }
    }

    private void saveVisit() {
        if (Application.hasInetConnection()) {
            // All validators run first, so every field error is shown. The result is used only
            // after the name and consent checks below.
            boolean isValid = Validator.validate(validators);

            // For a minor on a new visit, both names must be filled. A value equal to the hint
            // string also counts as empty. The first failing name shows its error, scrolls down
            // and stops the save.
            if (TextUtils.isEmpty(visit.getIntakeId()) & profile.isMinor()) {
                if (editFirstName.getText().toString().equals("") || editFirstName.getText().toString().equals(getString(R.string.first_name))) {
                    errorName.setVisibility(View.VISIBLE);
                    String emptyName = String.format(getString(R.string.profile_field_error), getString(R.string.first_name));
                    errorName.setText(emptyName);
                    scroller.fullScroll(View.FOCUS_DOWN);
                    return;
                } else {
                    errorName.setVisibility(View.INVISIBLE);
                }

                if (editLastName.getText().toString().equals("") || editLastName.getText().toString().equals(getString(R.string.last_name))) {
                    errorLastName.setVisibility(View.VISIBLE);
                    String emptyLastName = String.format(getString(R.string.profile_field_error), getString(R.string.last_name));
                    errorLastName.setText(emptyLastName);
                    scroller.fullScroll(View.FOCUS_DOWN);
                    return;
                } else {
                    errorLastName.setVisibility(View.INVISIBLE);
                }
            }

            // When webApi.isBlackwell() is true, a new visit cannot be saved until consent is
            // checked. This is enforced here and not by a validator.
            if (TextUtils.isEmpty(visit.getIntakeId()) && !checkBox.isChecked() && webApi.isBlackwell()) {
                frameUser.setBackgroundResource(R.drawable.border_error);
                scroller.fullScroll(View.FOCUS_DOWN);
                navigator.showErrorNotification(new ErrorResponse(new ErrorResponse.Error(getString(R.string.must_accept_consent))));
                return;
            } else {
                frameUser.setBackgroundResource(R.color.white);
            }

            if (isValid) {
                navigator.removeNotification();
                // Reset before starting, because an earlier cancel or onDestroyView left the flag
                // set, and sendPhotoAndVisit would otherwise do nothing.
                stopUploading = false;
                sendPhotoAndVisit();
            }
        } else {
            showProgress(false);
            navigator.showInetNotification();
        }
    }

    /**
     * The most recent upload task, kept so the cancel-progress button can cancel it.
     */
    UploadTask uploadTask = null;

    /**
     * Uploads at most one file per call. It skips uploaded entries, starts the first pending one
     * and breaks. finishUploadingFile calls back in after a success, so the chain moves to the
     * next file. For example, with A uploaded and B and C pending, the first call starts B; after
     * B it starts C; after C every entry is skipped and the visit data is sent. If uploading is
     * stopped or there is no connection, nothing is sent.
     */
    private void sendPhotoAndVisit() {
        boolean uploadFinished = true;
        for (Map.Entry<View, RealmFileEntry> pair : mFilesMap.entrySet()) {
            View fileView = pair.getKey();
            RealmFileEntry realmFileEntry = pair.getValue();
            Logger.d("realmFileEntry.getUploaded() = " + realmFileEntry.getUploaded());
            Logger.d("realmFileEntry.getLocalFileUrl() = " + realmFileEntry.getLocalFileUrl());
            Logger.d("realmFileEntry.getFileName() = " + realmFileEntry.getFileName());
            if (!realmFileEntry.getUploaded()) {
                uploadFinished = false;
                // After a cancel, the shadow is removed and the loop ends without uploading or
                // sending.
                if (!stopUploading) {
                    if (Application.hasInetConnection()) {
                        // Locks the form and scrolls to this row while its upload runs.
                        showContentShadow(true, fileView);
                        View btnRemoveFile = ViewUtils.find(fileView, R.id.btnRemoveFile);
                        View progressbar = ViewUtils.find(fileView, R.id.progressbar);
                        View selectedIcon = ViewUtils.find(fileView, R.id.selected_icon);
                        try {
                            btnRemoveFile.setVisibility(View.GONE);
                            progressbar.setVisibility(View.VISIBLE);
                            Logger.d("requestFileUpload FileUrl = " + realmFileEntry.getLocalFileUrl());
                            // The stored local URL is opened through the content resolver. The
                            // MIME type is looked up from the file-name extension.
                            Uri uri = Uri.parse(realmFileEntry.getLocalFileUrl());
                            InputStream inputStream = null;
                            try {
                                inputStream = activity.getContentResolver().openInputStream(uri);
                                String fileExt = FilenameUtils.getExtension(realmFileEntry.getFileName());
                                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                                final String mimeType = myMime.getMimeTypeFromExtension(fileExt);
                                final InputStream finalInputStream = inputStream;
                                if (inputStream != null) {
                                    // Asks the server for an upload URL for this MIME type. The
                                    // actual upload starts only in the callback.
                                    requestHandle = webApi.requestGetUploadVisitFileUrl(profile.getSsoToken(), mimeType,
                                            new SessionResponseHandler<UploadUrlResponse>(webApi,
                                                    UploadUrlResponse.class) {
                                                @Override
                                                public void onResponse(int statusCode,
                                                                       UploadUrlResponse data,
                                                                       ErrorResponse errorResponse,
                                                                       Throwable error) {
                                                    super.onResponse(statusCode, data, errorResponse, error);
                                                    // A cancel that happened while waiting closes the
                                                    // stream and does nothing more. On HTTP 200 the
                                                    // UploadTask receives the open stream together with
                                                    // the row to report on. Any other status closes the
                                                    // stream, restores the row and shows the server
                                                    // error.
                                                    if (stopUploading) {
                                                        FileUtils.close(finalInputStream);
                                                    } else if (statusCode == HttpURLConnection.HTTP_OK) {
                                                        uploadTask = new UploadTask(finalInputStream,
                                                                data,
                                                                mimeType,
                                                                realmFileEntry,
                                                                VisitSummaryFragment.this,
                                                                fileView,
                                                                realmFileEntry.getFileName());
                                                        uploadTask.execute();
                                                    } else {
                                                        FileUtils.close(finalInputStream);
                                                        showContentShadow(false);
                                                        progressbar.setVisibility(View.GONE);
                                                        btnRemoveFile.setVisibility(View.VISIBLE);
                                                        navigator.showErrorNotification(errorResponse);
                                                    }
                                                }
                                            });
                                }
                            } catch (FileNotFoundException ex) {
                                // The file behind the stored URI can no longer be opened. The row
                                // is restored so the user can remove it.
                                Logger.w(ex);
                                showContentShadow(false);
                                progressbar.setVisibility(View.GONE);
                                btnRemoveFile.setVisibility(View.VISIBLE);
                                navigator.showNotification(ex.getMessage(), true);
                            }
                        } catch (Exception ex) {
                            Logger.w(ex);
                            showContentShadow(false);
                            progressbar.setVisibility(View.GONE);
                            btnRemoveFile.setVisibility(View.VISIBLE);
                            navigator.showNotification(ex.getMessage(), true);
                        }
                        // Both breaks stop the loop after the first pending entry, whether or not
                        // its upload could start.
                        break;
                    } else {
                        navigator.showInetNotification();
                    }
                } else {
                    showContentShadow(false);
                }
                break;
            } else {
                continue;
            }
        }

        Logger.d("uploadFinished = " + uploadFinished);
        // True only when every entry in mFilesMap is already uploaded, including when there are no
        // attachments.
        if (uploadFinished) {
            showContentShadow(false);
            sendVisitData();
        }
    }

    /**
     * Takes the result of one attachment upload; a null errorMsg means success. On success the
     * quotes are stripped from the returned key, for example "\"abc\"" becomes abc. A download URL
     * is built from the key and the username and stored on the entry, and the chain continues.
     * Without a username the row is restored and nothing more is sent.
     */
    public void finishUploadingFile(String key, RealmFileEntry realmFileEntry, String errorMsg, View fileView) {
        View btnRemoveFile = ViewUtils.find(fileView, R.id.btnRemoveFile);
        View progressbar = ViewUtils.find(fileView, R.id.progressbar);
        View selectedIcon = ViewUtils.find(fileView, R.id.selected_icon);
        ViewUtils.setAccentColor(selectedIcon);
        if (errorMsg == null) {
            key = StringUtils.nullSafe(key).replace("\"", "");
            String userName = profile != null ? profile.getUsername() : null;
            if (!TextUtils.isEmpty(userName)) {
                Uri uri = Uri.parse(realmFileEntry.getLocalFileUrl());
                File file = new File(uri.getPath());
                Logger.d("sendPhotoAndVisit file to be deleted = " + realmFileEntry.getFileName());
                boolean isDeleted = false;
                if (file.exists()) {
                    // Only local files whose names start with img_ or cam_ are deleted after
                    // upload. Other picked files are left in place. Whether a file was deleted is
                    // stored on the entry.
                    if (realmFileEntry.getFileName().startsWith("img_") || realmFileEntry.getFileName().startsWith("cam_")) {
                        isDeleted = file.delete();
                        Logger.e("file [%s] isDeleted = %s", realmFileEntry.getLocalFileUrl(), isDeleted);
                    }
                }
                String photoUrl = webApi.getDownloadUrl(key, userName);
                Logger.d("onResponse requestFileUpload photoUrl = " + photoUrl);
                realmHelper.updateVisitFileUploadedUrl(realmFileEntry, photoUrl, key, isDeleted);
                progressbar.setVisibility(View.GONE);
                selectedIcon.setVisibility(View.VISIBLE);
                // Continues the chain; the entry just marked uploaded is skipped on this pass.
                sendPhotoAndVisit();
            } else {
                progressbar.setVisibility(View.GONE);
                btnRemoveFile.setVisibility(View.VISIBLE);
                showContentShadow(false);
            }
        } else {
            showContentShadow(false);
            progressbar.setVisibility(View.GONE);
            btnRemoveFile.setVisibility(View.VISIBLE);
            navigator.showNotification(errorMsg);
        }
    }

    /**
     * Show or hide back button, overlay on top of form, header shadow
     */
    private void showContentShadow(boolean isNeedShow) {
        showContentShadow(isNeedShow, null);
    }

    /**
     * Show or hide back button, overlay on top of form, header shadow, lock scrolling
     * with option to scroll to concrete View and lock the side bar
     */
    private void showContentShadow(boolean isNeedShow, View view) {
        topShadowFiles.setVisibility(isNeedShow ? View.VISIBLE : View.GONE);
        scroller.setBackgroundResource(isNeedShow ? R.color.shadow_light_color : R.color.transparent);
        btnBack.setVisibility(isNeedShow || !TextUtils.isEmpty(visit.getIntakeId()) ?
                View.INVISIBLE : View.VISIBLE);
        btnAddFile.setEnabled(!isNeedShow);
        bottomBarShadow.setVisibility(isNeedShow ? View.VISIBLE : View.GONE);
        topBarShadow.setVisibility(isNeedShow ? View.VISIBLE : View.GONE);
        if (isNeedShow && view != null) {
            Rect visibleRect = new Rect();
            view.getGlobalVisibleRect(visibleRect);
            // Scrolls by the row's bottom edge as measured in window coordinates by
            // getGlobalVisibleRect.
            scroller.scrollTo(0, visibleRect.bottom);
        }
        if (navigator != null) {
            if (isNeedShow) {
                navigator.lockSidebar(false);
            } else {
                navigator.unlockSidebar();
            }
        }
        scroller.setScrollingEnabled(!isNeedShow);
    }

    /**
     * Builds the request mostly from the stored visit. The callback number is read from the
     * picker, and the minor names from the name fields. Consent is always sent as true, since
     * saveVisit has already checked the box where it is required.
     */
    private void sendVisitData() {
        if (Application.hasInetConnection()) {
            showGlobalProgress(true);
            VisitData visitData = new VisitData();
            visitData.setIntakeId(visit.getIntakeId());
            visitData.setCallbackNumber(phoneNumberPicker.getFullNumberWithPlusOrEmpty());
            visitData.setComments(visit.getComments());
            visitData.setDoctorsSpec(visit.getServiceLine());
            visitData.setReason(visit.getReason());
            visitData.setCouponCode(visit.getCouponCode());
            visitData.setPharmacyId(visit.getPharmacyId());
            visitData.setPharmacyName(visit.getPharmacy());
            visitData.setPharmacyAddress(visit.getPharmacyAddress());
            visitData.setPharmacyState(visit.getPharmacyState());
            visitData.setPharmacyCity(visit.getPharmacyCity());
            visitData.setPharmacyZip(visit.getPharmacyZipCode());
            visitData.setVisitCountry(StringUtils.nullSafe(visit.getCountry()));
            visitData.setVisitState(StringUtils.nullSafe(visit.getState()));
            visitData.setCity(StringUtils.nullSafe(visit.getCity()));
            visitData.setAppointmentId(visit.getAppointmentId());
            visitData.setTransactionId(visit.getTransactionId());
            visitData.setCoPayAmount(visit.getCoPayAmount());
            visitData.setFacilityId(visit.getFacilityId());
            visitData.setAddress1(visit.getFacilityAddress1());
            visitData.setAddress2(visit.getFacilityAddress2());
            visitData.setZipCode(visit.getZipCode());
            visitData.setAddress2(visit.getFacilityAddress2());
            visitData.setZipCode(visit.getZipCode());
            if (profile.isMinor()) {
                visitData.setMinorFirstName(editFirstName.getText().toString());
                visitData.setMinorLastName(editLastName.getText().toString());
            }

            visitData.setIsConsent(true);

            // Every stored file is sent with its server URL, key and name. By now
            // sendPhotoAndVisit has seen all of them uploaded.
            RealmList<RealmFileEntry> files = visit.getFiles();
            if (files != null && !files.isEmpty()) {
                FileEntry[] visitFiles = new FileEntry[files.size()];
                for (int i = 0; i < visitFiles.length; i++) {
                    RealmFileEntry realmFileEntry = files.get(i);
                    visitFiles[i] = new FileEntry(realmFileEntry.getServerFileUrl(), realmFileEntry.getKey(), realmFileEntry.getFileName());
                }
                visitData.setFiles(visitFiles);
            }

            // The answer arrives as a SetVisitResponse event.
            visitData.setOperation("add");
            webApi.requestSetVisit(profile.getUsername(), profile.getPassword(), preferences.getPartnerId(),profile.getSsoToken(), visitData);
        } else {
            showGlobalProgress(false);
            navigator.showInetNotification();
        }
    }

    @Override
    protected void goBack() {
        ViewUtils.hideKeyboard(activity);
        // The second argument is true when the visit has pharmacy enabled or isBlackwell() is
        // false, and tells the navigator which earlier step to return to.
        navigator.goBackOrToPharmacySearch(noDocumentation, visit.isPharmacyEnabled() || !isBlackwell());
    }

    /**
     * Applies only to new visits. A hide event hides the section and clears the stored files. A
     * show event reveals it unless the form type or the visit disables attachments.
     */
    public void onEventMainThread(UpdateAttachmentsEvent attachmentsEvent) {
        Logger.d("VisitSummaryFragment UpdateAttachmentsEvent isHidden = %s", attachmentsEvent != null ? attachmentsEvent.isHidden : null);

        if (TextUtils.isEmpty(visit.getIntakeId())) {
            if (attachmentsEvent != null && attachmentsEvent.isHidden) {
                attachmentsSection.setVisibility(View.GONE);
                realmHelper.clearVisitFiles(visit);
            } else if (!(noDocumentation || attachmentDisabled)) {
                attachmentsSection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles both the "add" and "remove" requests. On HTTP 200, a null body clears local visit
     * data; otherwise the intake id, co-pay, status and transaction id are stored, along with
     * minor names for a minor. Either way the wizard moves on.
     */
    public void onEventMainThread(SetVisitResponse setVisitResponse) {
        showGlobalProgress(false);
        getFragmentManager();
        int statusCode = setVisitResponse.statusCode;
        if (statusCode == HttpURLConnection.HTTP_OK) {
            SetVisitDataAttempt data = setVisitResponse.data;
            if (data == null) {
                realmHelper.clearVisitAndPaymentData();
            } else {
                realmHelper.updateVisitIntakeCoPayStatus(visit, data.getIntakeId(), data.getCoPayAmount(), data.getStatus(), data.getTransactionId());
                if (profile.isMinor()) {
                    realmHelper.updateVisitMinorName(visit, editFirstName.getText().toString(), editLastName.getText().toString());
                }
            }

            navigator.gotoVisitWizard(true);
        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            realmHelper.clearVisitAndPaymentData();
            navigator.showStartFragment();
            navigator.showErrorNotification(setVisitResponse.errorResponse);
        } else {
            // The second argument is true for 503 or for status 0, which the code treats alongside
            // 503 as a retryable failure.
            navigator.showErrorNotification(setVisitResponse.errorResponse,
                    (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) || (statusCode == 0));
        }
    }

    @Override
    public void showProgress(boolean isProgressing) {
        ViewUtils.hideKeyboard(activity);
        if (navigator != null) {
            navigator.disableCallBanner(isProgressing);
        }
        progressbar.setVisibility(isProgressing ? View.VISIBLE : View.GONE);
        if (isProgressing) {
            progressbar.requestFocus();
        }
    }

    @Override
    protected boolean needsDrawer() {
        return true;
    }

    @Override
    public void onEventMainThread(RetryEvent ignored) {
        navigator.removeNotification();
        if (isSavingVisit) {
            performSaveVisit();
        } else {
            performCancelVisit();
        }
    }

    @Override
    public String getSaveName() {
        return VISIT_SUMMARY_FRAGMENT;
    }

    @Override
    public boolean onFieldInvalid(String error) {
        navigator.showNotification(error);
        return true;
    }

    @Override
    public void onFieldValid() {
        FragmentManager fragmentManager = getFragmentManager();
        if (!(fragmentManager == null || navigator == null)) {
            navigator.removeNotification();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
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
        } else if (resultCode == Activity.RESULT_OK) {
            // Sizes are compared in bytes. Megabytes come from integer division by 1048576, so a
            // 15,999,999-byte file against a 10,485,760-byte limit is reported as 15 MB over a 10
            // MB limit.
            final long fileSizeLimitBytes = preferences.getFileSizeLimit();
            final long fileSizeLimitMegaBytes = preferences.getFileSizeLimit() / 1048576L;
            switch (requestCode) {
                // A captured photo over the limit is deleted by its file name. One within the
                // limit becomes a new attachment row.
                case IntentUtils.REQUEST_IMAGE_CAPTURE:
                    if (mCurrentFileUri != null) {
                        long fileSize = FileUtils.getFileSize(activity, mCurrentFileUri);
                        if (fileSize > fileSizeLimitBytes) {
                            String fileName = FileUtils.getFileName(activity, mCurrentFileUri);
                            navigator.showNotification(getString(R.string.file_size_too_large,
                                    fileName, (fileSize / 1048576L), fileSizeLimitMegaBytes));
                            FileUtils.deleteFileFromDir(fileName);
                        } else {
                            addFileView(mCurrentFileUri);
                        }
                    }
                    break;
                case IntentUtils.REQUEST_VIDEO_CAPTURE:
                    // Uses the URI prepared before capture and falls back to the URI in the
                    // returned intent data when none was stored.
                    if (mCurrentFileUri != null) {
                        long fileSize = FileUtils.getFileSize(activity, mCurrentFileUri);
                        if (fileSize > fileSizeLimitBytes) {
                            String fileName = FileUtils.getFileName(activity, mCurrentFileUri);
                            navigator.showNotification(getString(R.string.file_size_too_large,
                                    fileName, (fileSize / 1048576L), fileSizeLimitMegaBytes));
                            FileUtils.deleteFileFromDir(fileName);
                        } else {
                            addFileView(mCurrentFileUri);
                        }
                    } else {
                        if (data != null) {
                            Uri videoUri = data.getData();
                            long fileSize = FileUtils.getFileSize(activity, videoUri);
                            if (fileSize > fileSizeLimitBytes) {
                                String fileName = FileUtils.getFileName(activity, videoUri);
                                navigator.showNotification(getString(R.string.file_size_too_large,
                                        fileName, (fileSize / 1048576L), fileSizeLimitMegaBytes));
                                FileUtils.deleteFileFromDir(fileName);
                            } else {
                                addFileView(videoUri);
                            }
                        }
                    }
                    break;
                case IntentUtils.REQUEST_PICK_FILE:
                    // Picked files over the limit are only reported and not deleted, unlike
                    // captured ones.
                    final Uri fileUri = data.getData();
                    if (fileUri != null && !TextUtils.isEmpty(fileUri.getPath())) {
                        long fileSize = FileUtils.getFileSize(activity, fileUri);
                        if (fileSize > fileSizeLimitBytes) {
                            navigator.showNotification(getString(R.string.file_size_too_large,
                                    FileUtils.getFileName(activity, fileUri), (fileSize / 1048576L),
                                    fileSizeLimitMegaBytes));
                        } else {
                            addFileView(fileUri);
                        }
                    }
                    break;
            }
        }
        // Called for every request code, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The bottom-sheet choices only check permissions; the capture or picker starts once they are
     * granted.
     */
    @Override
    public void makePhoto() {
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
        mCurrentFileUri = null;
        // The returned URI is kept so onActivityResult can find the captured file.
        mCurrentFileUri = IntentUtils.dispatchTakePictureIntent(this);
        Logger.d("makePhoto photoPath = " + mCurrentFileUri.getPath());
    }

    public void makeVideoIntent() {
        mCurrentFileUri = null;
        // The size limit is passed along with the video capture request.
        mCurrentFileUri = IntentUtils.dispatchTakeVideoIntent(this, preferences.getFileSizeLimit());
        Logger.d("makeVideo videoPath = " + mCurrentFileUri.getPath());
    }

    public void attachFileIntent() {
        IntentUtils.dispatchPickFileIntent(this);
    }

    /**
     * Capture needs both the camera and write-storage permissions.
     */
    public boolean isCameraPermissionGranted() {
        return ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isStoragePermissionGranted() {
        return ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the capture at once when allowed. Otherwise it requests permissions with a code that
     * remembers whether a photo or a video was wanted.
     */
    public void requestCameraPermissionsIfNeeded(boolean isMakeVideo) {
        if (isCameraPermissionGranted()) {
            if (isMakeVideo) {
                makeVideoIntent();
            } else {
                makePhotoIntent();
            }
        } else {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, isMakeVideo ? VIDEO_PERMISSION_REQUEST_CODE : CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    public void requestStoragePermissionsIfNeeded() {
        if (isStoragePermissionGranted()) {
            attachFileIntent();
        } else {
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * If permission is missing, the file and its row views are saved so the download can go ahead
     * in onRequestPermissionsResult.
     */
    public void requestStorageDownloadPermissionsIfNeeded(RealmFileEntry realmFile, View progressbar, View selectedIcon) {
        if (isStoragePermissionGranted()) {
            downloadFile(realmFile, progressbar, selectedIcon);
        } else {
            pendingDownloadFile = realmFile;
            pendingDownloadProgress = progressbar;
            pendingDownloadIcon = selectedIcon;
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * An entry without a server URL cannot be fetched. Tapping the same file as the current task
     * does nothing, while a different file cancels an unfinished earlier download. A copy already
     * in the app's files directory is opened first, and a download starts only when that copy
     * cannot be opened or the entry has no name.
     */
    private void downloadFile(RealmFileEntry realmFile, View progressbar, View selectedIcon) {
        if (TextUtils.isEmpty(realmFile.getServerFileUrl())) {
            navigator.showNotification(getString(R.string.unsupported_URL));
        } else {
            if (downloadTask == null || !realmFile.equals(downloadTask.getRealmFileEntry())) {
                if (downloadTask != null && !downloadTask.isDownloadFinished()) {
                    downloadTask.hideProgress();
                    downloadTask.cancel(true);
                    downloadTask = null;
                }
                Logger.d("OPEN_FILE getFileName = " + realmFile.getFileName());
                boolean needDownload = true;
                if (!TextUtils.isEmpty(realmFile.getFileName())) {
                    File filesDir = activity.getFilesDir();
                    File file = new File(filesDir, realmFile.getFileName());
                    needDownload = !FileUtils.openFile(activity, file);
                }
                if (needDownload) {
                    downloadTask = new DownloadTask(activity, realmFile, profile.getSsoToken(), progressbar, selectedIcon);
                    downloadTask.execute();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE || requestCode == VIDEO_PERMISSION_REQUEST_CODE) {
            // PERMISSION_GRANTED is 0, so this index reads the first result, and
            // PERMISSION_GRANTED + 1 reads the second. The camera request asks for camera and
            // write-storage, so exactly two results are expected.
            if (grantResults.length == 2 && grantResults[PackageManager.PERMISSION_GRANTED] == PackageManager.PERMISSION_GRANTED
                    && grantResults[PackageManager.PERMISSION_GRANTED + 1] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == VIDEO_PERMISSION_REQUEST_CODE) {
                    makeVideoIntent();
                } else {
                    makePhotoIntent();
                }
            } else if (!shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
                navigator.showNotification(getString(R.string.camera_permission), requestCode);
            }
        } else if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length == 2 && grantResults[PackageManager.PERMISSION_GRANTED] == PackageManager.PERMISSION_GRANTED
                    && grantResults[PackageManager.PERMISSION_GRANTED + 1] == PackageManager.PERMISSION_GRANTED) {
                attachFileIntent();
            } else {
                // Notifies unless the system wants a rationale for both storage permissions.
                if (!(shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        && shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    navigator.showNotification(getString(R.string.storage_permission), requestCode);
                }
            }
        } else if (requestCode == STORAGE_DOWNLOAD_PERMISSION_REQUEST_CODE) {
            if (!(grantResults.length == 2 && grantResults[PackageManager.PERMISSION_GRANTED] == PackageManager.PERMISSION_GRANTED
                    && grantResults[PackageManager.PERMISSION_GRANTED + 1] == PackageManager.PERMISSION_GRANTED)) {
                if (!(shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        && shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    navigator.showNotification(getString(R.string.storage_permission), requestCode);
                }
            } else if (pendingDownloadFile != null) {
                // The pending file is cleared before the download starts, so a later result cannot
                // repeat it.
                RealmFileEntry pendingFile = pendingDownloadFile;
                pendingDownloadFile = null;
                downloadFile(pendingFile, pendingDownloadProgress, pendingDownloadIcon);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Used for new captures and picks; the null entry makes addFileView create a Realm entry.
     */
    private void addFileView(Uri filePathUri) {
        addFileView(filePathUri, null);
    }

    /**
     * Used for stored entries; an entry without a local URL gets no row.
     */
    private void addFileView(String filePath, final RealmFileEntry realmFileEntry) {
        if (!TextUtils.isEmpty(filePath)) {
            final Uri uri = Uri.parse(filePath);
            addFileView(uri, realmFileEntry);
        }
    }

    /**
     * Adds one attachment row and its map entry. A row needs a resolvable local path unless the
     * entry is already uploaded, since the local file of an uploaded entry may have been deleted.
     * The shown name is the stored one for uploaded entries, otherwise the last segment of the
     * resolved path.
     */
    private void addFileView(final Uri filePathUri, final RealmFileEntry realmFileEntry) {
        if (filePathUri != null && !TextUtils.isEmpty(filePathUri.getPath())) {
            String realFilePath = RealPathUtil.getPath(activity, filePathUri);
            Logger.e("realFilePath = " + realFilePath);
            if (!TextUtils.isEmpty(realFilePath) ||
                    (realmFileEntry != null && realmFileEntry.getUploaded())) {
                String realFileName = null;
                if (realmFileEntry != null && realmFileEntry.getUploaded() && !TextUtils.isEmpty(realmFileEntry.getFileName())) {
                    realFileName = realmFileEntry.getFileName();
                } else if (!TextUtils.isEmpty(realFilePath)) {
                    realFileName = FilenameUtils.getName(realFilePath);
                }

                Logger.d("realFileName = " + realFileName);

                if (!TextUtils.isEmpty(realFileName)) {
                    RealmFileEntry realmFile = realmFileEntry;
                    // New files are stored on the visit first, and the entry is then read back
                    // from the visit's list so the row holds the instance in that list.
                    if (realmFile == null) {
                        RealmFileEntry realmFileTemp = new RealmFileEntry(filePathUri.toString(), realFileName);
                        realmHelper.addVisitFile(visit, realmFileTemp);
                        realmFile = visit.getFiles().last();
                    }
                    final View fileView = layoutInflater.inflate(R.layout.visit_file_item_layout_new, null);
                    TextView link = (TextView) ViewUtils.find(fileView, R.id.item_name);
                    ImageButton btnRemoveFile = (ImageButton) ViewUtils.find(fileView, R.id.btnRemoveFile);

                    final View selectedIcon = ViewUtils.find(fileView, R.id.selected_icon);
                    final View progressbar = ViewUtils.find(fileView, R.id.progressbar);
                    View vTopLine = ViewUtils.find(fileView, R.id.vTopLine);
                    View vBottomLine = ViewUtils.find(fileView, R.id.vBottomLine);

                    ViewUtils.setAccentColor(selectedIcon);
                    if (link != null) {
                        link.setText(realmFile.getFileName());
                        ViewUtils.setPrimaryColor(link, false);
                    }

                    // Uploaded files cannot be removed and show the check icon. Pending ones can
                    // be removed, but the row and map entry go away only when the Realm removal
                    // reports success.
                    if (realmFile.getUploaded()) {
                        btnRemoveFile.setVisibility(View.GONE);
                        selectedIcon.setVisibility(View.VISIBLE);
                    } else {
                        final RealmFileEntry entry = realmFile;
                        btnRemoveFile.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                boolean wasRemoved = realmHelper.removeVisitFile(visit, entry);
                                if (wasRemoved) {
                                    filesContainer.removeView(fileView);
                                    mFilesMap.remove(fileView);
                                }
                            }
                        });
                    }
                    final RealmFileEntry entry = realmFile;
                    // Tapping an uploaded file opens or downloads it from the server. Tapping a
                    // pending file opens the local URI with a viewer for its extension, or with a
                    // chooser over any type when the extension is empty.
                    fileView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (entry.getUploaded()) {
                                requestStorageDownloadPermissionsIfNeeded(entry, progressbar, selectedIcon);
                            } else {
                                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                                String fileExt = FilenameUtils.getExtension(entry.getFileName());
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
                    vTopLine.setVisibility(View.GONE);
                    vBottomLine.setVisibility(View.VISIBLE);
                    // Each row gets a fixed height taken from the state-list item dimension.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.state_list_item_height));
                    filesContainer.addView(fileView, lp);
                    mFilesMap.put(fileView, realmFile);

                    // While a refused download is being retried, the row rebuilt for the file with
                    // the same name, compared ignoring case, starts a new download at once.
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
     * On a second refusal the user only sees an access-forbidden message. Otherwise the visit is
     * reloaded through the navigator; if that request cannot be made, the retry is dropped and the
     * spinner is hidden, else the file is kept for the GetVisitResponse handler.
     */
    public void onEventMainThread(UpdateForbiddenLink updateForbiddenLink) {
        Logger.d("UpdateForbiddenLink updateForbiddenLink = %s", updateForbiddenLink);

        if (updateForbiddenLink.forbiddenSecondTime) {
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
     * Saves the refreshed visit and reloads it from Realm. When a retry is pending, all rows are
     * rebuilt so addFileView restarts the matching download; forbiddenFile is cleared only after
     * the loop so the match can still be made.
     */
    public void onEventMainThread(GetVisitResponse getVisitResponse) {
        Logger.d("GetVisitResponse GetVisitResponse statusCode = %s", getVisitResponse.statusCode);
        VisitData visitData = getVisitResponse.data;
        if (getVisitResponse.statusCode == HttpURLConnection.HTTP_OK && visitData != null) {
            realmHelper.saveVisit(visitData);
            visit = realmHelper.getVisit();
            if (visit != null) {
                RealmList<RealmFileEntry> files = visit.getFiles();
                if (forbiddenFile != null) {
                    Logger.d("forbiddenFile getFileName = %s", forbiddenFile.getFileName());
                    Logger.d("forbiddenFile getServerFileUrl = %s", forbiddenFile.getServerFileUrl());
                    filesContainer.removeAllViews();
                    mFilesMap.clear();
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
        super.updateViewColors();
        ButtonWithFont btnAddFile = (ButtonWithFont) ViewUtils.find(rootView, R.id.btnAddFile);
        ViewUtils.setPrimaryColor(editTextPhone);
        ViewUtils.setPrimaryColor(editTextReason);
        ViewUtils.setPrimaryColor(editTextComments);
        ViewUtils.setButtonPrimaryColor(btnAddFile, false);
        ViewUtils.setButtonFullPrimaryColor(btnBack);
        ViewUtils.setButtonFullPrimaryColor(btnCancelProgress);
        ViewUtils.setButtonAccentColor(nextButton, true);
        if (filesContainer != null && filesContainer.getChildCount() > 0) {
            for (int i = 0; i < filesContainer.getChildCount(); i++) {
                TextView link = (TextView) ViewUtils.find(filesContainer.getChildAt(i), R.id.item_name);
                if (link != null) {
                    ViewUtils.setPrimaryColor(link, false);
                }
            }
        }
    }

    /**
     * Fetches the consent text for the partner, the user's locale and whether the patient is a
     * minor. It shows the same overlay that blocks performSaveVisit, so submit waits until the
     * text arrives or the request fails.
     */
    public void getConsentText() {
        progressbar.setVisibility(View.VISIBLE);
        String partnerId = preferences.getPartnerId();

        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("language", preferences.getAppLocale());
        // The request runs on the io scheduler and delivers results on the main thread.
        apiPatient
                .getConsentText(new ConsentRequest(profile.getSsoToken(), partnerId, profile.isMinor()), header)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Consent>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Added to the container so onDestroyView can cancel the request.
                        disposable.add(d);
                    }

                    @Override
                    public void onNext(Consent response) {
                        // The view may be gone by the time the response arrives, and the views
                        // used below would then be stale.
                        if (getView() == null) {
                            return;
                        }
                        progressbar.setVisibility(View.GONE);
                        // The HTML is reduced to plain text, using the compact mode on API level
                        // 24 and above and the older single-argument call below that. A response
                        // without content leaves the text unchanged.
                        if (response.result != null && (response.result.getContent() != null)) {
                            String text;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                text = Html.fromHtml(response.result.getContent(), Html.FROM_HTML_MODE_COMPACT).toString();
                            } else {
                                text = Html.fromHtml(response.result.getContent()).toString();
                            }

                            checkPatientToConsent();
                            consentContent.setText(text.trim());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Hides the spinner and shows the error message only when the throwable
                        // has one.
                        progressbar.setVisibility(View.GONE);
                        if (e.getMessage() != null) {
                            navigator.showErrorNotification(new ErrorResponse(new ErrorResponse.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
