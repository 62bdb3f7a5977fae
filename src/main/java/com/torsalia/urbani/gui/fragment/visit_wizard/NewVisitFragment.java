/*
 * Runs the first wizard screen. The user chooses a service line on a separate list screen and
 * enters a callback phone, and both are stored on the Realm Visit record. The phone is written to
 * the visit whenever the country code picker reports a validity change and on each text edit: the
 * full number with a plus sign when valid, an empty string otherwise. Next runs the validators.
 * When online, it then fetches the medical history or requests the copay amount. A copay answer
 * may lead to a pharmacy lookup, and both of these paths end in goNextStep, which uses the visit's
 * form type to choose between details, pharmacy search and summary. Web answers arrive as
 * onEventMainThread events while the subscription made in onCreateView is active.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.UpdateLocationVisibilityEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.EditTextWithFont;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.CopayAmount;
import com.torsalia.urbani.model.json.PharmacyDetailsData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.ChangeWatcher;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.FullnessValidator;
import com.torsalia.urbani.validator.OnInvalidFieldListener;
import com.torsalia.urbani.validator.PhoneValidator;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.web.bus.CopayAmountResponse;
import com.torsalia.urbani.web.bus.GetMedicalHistoryResponse;
import com.torsalia.urbani.web.bus.PharmacyResponse;
import com.hbb20.CountryCodePicker;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * First step of the visit wizard.
 * Here user is asked to select the service line and a callback phone, then can get a list of medical history
 */
public final class NewVisitFragment extends BaseFragment implements OnInvalidFieldListener, View.OnClickListener {
  /**
   * Returned by getSaveName as this fragment's save name.
   */
  public static final String NEW_VISIT_FRAGMENT = "NewVisitFragment";

  private Visit visit;
  private Profile profile;

  private CountryCodePicker phoneNumberPicker;
  private ChangeWatcher changeWatcherCellPhone;
  private EditTextWithFont editTextSelectDoctor;
  private EditTextWithFont editTextCellPhone;
  private FrameLayout progressbar;
  private Button nextButton;
  private Button btnBack;
  /**
   * Label of the service line field. It is read from preferences with R.string.what_doctor as the
   * fallback, and is also the field name given to the FullnessValidator.
   */
  private String welcomeString;

  /**
   * Filled in onResume only while empty, so a later resume does not add a second set; goNext
   * validates all of them.
   */
  private final ArrayList<Validator> validators = new ArrayList<>();
  private View rootView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    profile = realmHelper.getProfile();
    visit = realmHelper.getVisit();
    welcomeString = preferences.getVisitWelcomeString(getString(R.string.what_doctor));
    setHasOptionsMenu(true);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    webApi.subscribe(this);

    rootView = inflater.inflate(R.layout.fragment_new_visit, container, false);
    nextButton = (Button) ViewUtils.find(rootView, R.id.btnNext);

    TextViewWithFont textViewHint = (TextViewWithFont) rootView.findViewById(R.id.cell_phone_hint);
    // The asterisk marks the phone field as required. The hint text is 24sp on tablets and 15sp
    // otherwise.
    textViewHint.setText(textViewHint.getText() + "*");
    boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
    textViewHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 24f : 15f);

    editTextCellPhone = (EditTextWithFont) rootView.findViewById(R.id.cell_phone);
    phoneNumberPicker = (CountryCodePicker) rootView.findViewById(R.id.ccpCellPhone);
    // Binding the edit text lets the picker check the typed digits and build getFullNumberWithPlus
    // from them.
    phoneNumberPicker.registerCarrierNumberEditText(editTextCellPhone);
    String phonePlaceHolder = preferences.getPhonePlaceHolder();
    // An empty placeholder preference falls back to the phone_mask string resource.
    if (TextUtils.isEmpty(phonePlaceHolder)){
      editTextCellPhone.setHint(R.string.phone_mask);
    } else {
      editTextCellPhone.setHint(phonePlaceHolder);
    }

    progressbar = (FrameLayout) ViewUtils.find(rootView, R.id.progressbar);

    textViewHint = (TextViewWithFont) rootView.findViewById(R.id.select_doctor_hint);
    textViewHint.setText(welcomeString + "*");

    editTextSelectDoctor = (EditTextWithFont) rootView.findViewById(R.id.select_doctor);
    // TYPE_NULL keeps the keyboard away, so the field works only through the click listener set in
    // onResume, which opens the service line list.
    editTextSelectDoctor.setInputType(InputType.TYPE_NULL);
    // If the default welcome string in language resources is the same as what customer prefers to be displayed
    // in edit text then delete the hint, else use default hint that is in edit text layout already
    if (welcomeString.equalsIgnoreCase(getString(R.string.what_doctor))) {
      editTextSelectDoctor.setHint(null);

    }
    // the service line can't be changed for a visit made from an appointment
    if (!TextUtils.isEmpty(visit.getAppointmentId())) {
      editTextSelectDoctor.setEnabled(false);
    }

    setupActionBar(rootView);

    // Prefill happens only when the phone field is empty and the visit is still a valid Realm
    // object. The stored callback phone comes first, then the profile's cell phone, then its home
    // phone. For example, with no callback phone, an empty cell phone and a home phone set, the
    // home phone is used.
    if (TextUtils.isEmpty(editTextCellPhone.getText()) && visit != null && visit.isValid()) {
      if (!TextUtils.isEmpty(visit.getCallBackPhone())) {
        phoneNumberPicker.setFullNumber(visit.getCallBackPhone());
      } else if (profile != null && profile.isValid()) {
        String phone;
        if (TextUtils.isEmpty(profile.getCellPhone())) {
          phone = profile.getHomePhone();
        } else {
          phone = profile.getCellPhone();
        }
        phoneNumberPicker.setFullNumber(phone);
      }
    }

    // A valid number is stored with its plus prefix; an invalid one sets the stored callback phone
    // to "".
    phoneNumberPicker.setPhoneNumberValidityChangeListener(new CountryCodePicker.PhoneNumberValidityChangeListener() {
      @Override
      public void onValidityChanged(boolean isValidNumber) {
        String value = phoneNumberPicker.getFullNumberWithPlus();
        if (isValidNumber){
          realmHelper.updateVisitCallbackPhone(visit, value);
        } else {
          realmHelper.updateVisitCallbackPhone(visit, "");
        }
      }
    });
    // Runs on every text change and is attached in onResume. An empty field, or one the picker
    // rejects, stores "".
    changeWatcherCellPhone = new ChangeWatcher() {
      @Override
      public void afterTextChanged(final Editable s) {
        if (!TextUtils.isEmpty(s) && phoneNumberPicker.isValidFullNumber()) {
          realmHelper.updateVisitCallbackPhone(visit, phoneNumberPicker.getFullNumberWithPlus());
        } else {
          realmHelper.updateVisitCallbackPhone(visit, "");
        }
      }
    };
    btnBack = (Button) ViewUtils.find(rootView, R.id.btnBack);
    btnBack.setOnClickListener(this);
    // INVISIBLE hides the back button but keeps its space when the location step is hidden. The
    // UpdateLocationVisibilityEvent handler can change this later.
    if (preferences.isLocationHidden()){
      btnBack.setVisibility(View.INVISIBLE);
    }

    return rootView;
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(UpdateLocationVisibilityEvent locationVisibilityEvent) {
    // A null event counts as not hidden, which makes the back button visible.
    boolean isHidden = locationVisibilityEvent != null && locationVisibilityEvent.isHidden;
    Logger.d("NewVisitFragment UpdateLocationVisibilityEvent isHidden = %s", isHidden);
    // The toast appears only while MainActivity reports itself visible; the button visibility
    // changes either way.
    if (MainActivity.isActivityVisible()) {
      Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
    }
    btnBack.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
  }

  @Override
  public void onResume() {
    super.onResume();

    // show the stored service line while the visit is still valid
    if (visit != null && visit.isValid()) {
      // Read again on every resume, so a service line stored while the screen was away shows when
      // the user returns.
      editTextSelectDoctor.setText(visit.getServiceLine());
    }
    editTextSelectDoctor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        navigator.getServiceLinesAndGoToList();
      }
    });
    editTextCellPhone.addTextChangedListener(changeWatcherCellPhone);

    if (validators.isEmpty()) {
      // The FullnessValidator checks the service line field and the PhoneValidator checks the
      // picker and phone pair. Both report back through onFieldInvalid and onFieldValid.
      validators.add(new FullnessValidator(editTextSelectDoctor, (TextView) rootView.findViewById(R.id.select_doctor_error), this, welcomeString, R.string.profile_field_error));

      validators.add(new PhoneValidator(phoneNumberPicker, editTextCellPhone, (TextView) rootView.findViewById(R.id.contact_phone_error), this, preferences.getPhoneError(), true));
    }

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        goNext();
      }
    });
    ViewUtils.bindActionOnFieldToButton(editTextCellPhone, nextButton);
  }

  @Override
  public void onDestroyView() {
    // Validators and the web subscription are dropped first, then the listeners; the view
    // references are nulled last.
    Validator.dispose(validators);

    webApi.unsubscribe(this);

    nextButton.setOnClickListener(null);
    ViewUtils.bindActionOnFieldToButton(editTextCellPhone, null);
    editTextCellPhone.removeTextChangedListener(changeWatcherCellPhone);
    changeWatcherCellPhone = null;

    editTextSelectDoctor.setOnClickListener(null);
    editTextCellPhone = null;
    nextButton = null;

    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    // showProgress(false) here also hides the keyboard and, when navigator is set, passes false to
    // disableCallBanner.
    visit = null;
    profile = null;
    showProgress(false);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The home button opens the side bar, which fits needsDrawer returning true.
        navigator.openSideBar();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Validates the fields and moves on to the medical history or the copay request
   */
  private void goNext() {
    ViewUtils.hideKeyboard(activity);

    // When validation fails nothing else happens here; the validators report through
    // onFieldInvalid.
    boolean isValid = Validator.validate(validators);
    if (isValid) {
      // If input is valid then persist the user changes
      realmHelper.updateVisitCallbackPhone(visit, phoneNumberPicker.getFullNumberWithPlus());

      // Offline, the phone is still saved but no request is sent. Online, medical history is
      // fetched only if preferences do not hide it and the visit enables its form; otherwise the
      // copay amount is requested.
      if (Application.hasInetConnection()) {
        if (!preferences.isMedicalHistoryHidden() && visit.isMedicalHistoryFormEnabled()) {
          navigator.requestMedicalHistoryListAndGo(true);
        } else {
          requestCopayAmount();
        }
      } else {
        navigator.showInetNotification();
      }
    }
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(GetMedicalHistoryResponse medicalHistoryResponse) {
    // Progress is hidden on both outcomes. Success needs a 200 and non-null medical history data,
    // which is saved before navigating.
    showGlobalProgress(false);

    if (medicalHistoryResponse.statusCode == HttpURLConnection.HTTP_OK
        && medicalHistoryResponse.data != null
        && medicalHistoryResponse.data.getMedicalHistoryData() != null) {

      realmHelper.saveMedicalHistory(medicalHistoryResponse.data.getMedicalHistoryData());
      navigator.gotoVisitMedicalHistory(true, true, medicalHistoryResponse.getMedicalList());
    } else {
      navigator.showErrorNotification(medicalHistoryResponse.errorResponse);
    }
  }

  private void requestCopayAmount() {
    showProgress(true);
    // The answer is handled by onEventMainThread(CopayAmountResponse), and progress stays on until
    // then.
    webApi.requestCopayAmount(profile.getSsoToken(), preferences.getPartnerId(), profile.getUsername(), profile.getPassword(), profile.getUserId(), visit.getServiceLine(), "");
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(CopayAmountResponse copayAmountResponse) {
    int statusCode = copayAmountResponse.statusCode;
    // On a 200 with data, the copay amount is stored on the visit if the visit is still valid; a
    // visit that is no longer valid only turns progress off.
    if (statusCode == HttpURLConnection.HTTP_OK && copayAmountResponse.data != null) {
      CopayAmount copayAmount = copayAmountResponse.data;
      float copayValue = copayAmount.getCopayAmount();
      if (visit != null && visit.isValid()) {
        realmHelper.updateVisitCoPayAmount(visit, copayValue);

        // A pharmacy lookup follows only if isBlackwell() is true, preferences do not hide the
        // pharmacy, the visit has no pharmacy id yet and pharmacy is enabled. Progress stays on
        // for that request.
        if (isBlackwell() && !preferences.isPharmacyHidden() && TextUtils.isEmpty(visit.getPharmacyId()) && visit.isPharmacyEnabled()) {
          webApi.requestPharmacyDetails(profile.getSsoToken(), preferences.getPartnerId());
        } else {
          showProgress(false);
          goNextStep();
        }
      } else {
        showProgress(false);
      }
    } else {
      showProgress(false);
      // Status 503 or 0 is reported as a connection problem, and any other failure with
      // isConnection false.
      boolean isConnection = (statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
      navigator.showErrorNotification(copayAmountResponse.errorResponse, isConnection);
    }
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(PharmacyResponse pharmacyResponse) {
    // Progress is turned off before either branch, so goNextStep always runs with it hidden.
    showProgress(false);
    int statusCode = pharmacyResponse.statusCode;
    if (statusCode == HttpURLConnection.HTTP_OK
        && pharmacyResponse.data != null) {
      PharmacyDetailsData pharmacyDetailsData = pharmacyResponse.data;
      if (visit != null && visit.isValid()) {
        realmHelper.updateVisitPharmacy(visit, pharmacyDetailsData);
      }

      goNextStep();
    } else {
      // A failed pharmacy lookup still moves the wizard on, and the error notification is shown
      // after navigating.
      goNextStep();
      boolean isConnection = (statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
      navigator.showErrorNotification(pharmacyResponse.errorResponse, isConnection);
    }
  }

  private void goNextStep() {
    // Form types matching "No Documentation" skip the details step: comments, reason and attached
    // files are cleared first. Every other form type goes to details.
    boolean noDocumentation = StringUtils.visitIsNoDocumentation(visit.getFormType(), "No Documentation");
    if (noDocumentation) {
      realmHelper.updateVisitComments(visit, "");
      realmHelper.updateVisitReason(visit, "");
      realmHelper.clearVisitFiles(visit);
      if (isBlackwell() && !visit.isPharmacyEnabled()) {
        // case Pharmacy is disabled - just reset it
        realmHelper.resetVisitPharmacy(visit);
        navigator.gotoVisitSummary(true);
      } else {
        // case user needs to select pharmacy
        navigator.gotoPharmacySearch();
      }
    } else {
      navigator.gotoDetails();
    }

  }

  @Override
  public boolean onFieldInvalid(String error) {
    navigator.showNotification(error);
    return true;
  }

  @Override
  public void onFieldValid() {
    // If the field is valid hide the notification
    FragmentManager fragmentManager = getFragmentManager();
    // A null FragmentManager means the fragment is not attached, and then the notification is left
    // as is.
    if (fragmentManager != null) {
      navigator.removeNotification();
    }
  }

  @Override
  protected boolean needsDrawer() {
    return true;
  }

  @Override
  public String getSaveName() {
    return NEW_VISIT_FRAGMENT;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btnBack) {
      goBack();
    }
  }

  @Override
  protected void goBack() {
    ViewUtils.hideKeyboard(activity);
    navigator.goBackOrToLocation();
  }

  /**
   * Every progress change hides the keyboard. When navigator is set, the call banner is disabled
   * while progress is showing and enabled again when it stops.
   */
  @Override
  public void showProgress(boolean isProgressing) {
    ViewUtils.hideKeyboard(activity);
    if (navigator != null) {
      navigator.disableCallBanner(isProgressing);
    }
    showGlobalProgress(isProgressing);
  }

  @Override
  public void updateViewColors() {
    super.updateViewColors();
    ViewUtils.setPrimaryColor(editTextSelectDoctor);
    ViewUtils.setButtonFullPrimaryColor(btnBack);
    ViewUtils.setButtonAccentColor(nextButton, true);
    String partnerLogoUrl = preferences.getPartnerBannerUrl();
    // The banner URL is used first. Only under isBlackwell() does an empty banner fall back to the
    // partner logo URL; banner_default is passed with whichever URL is chosen.
    if (TextUtils.isEmpty(partnerLogoUrl) && isBlackwell()) {
      partnerLogoUrl = preferences.getPartnerLogoUrl();
    }
    ImageView partnerLogo = (ImageView) ViewUtils.find(rootView, R.id.partner_logo);
    ViewUtils.setImage(partnerLogoUrl, R.drawable.banner_default, partnerLogo, imageLoader);
    new EditTextBehaviour(editTextCellPhone, true, R.drawable.profile_field_bg);
  }
}
