/*
 * Shows and edits the user's profile: name, birth date, sex, address, country, state, language,
 * phones, email and photo. The form is loaded from the local Profile record and refreshed from the
 * server. Field edits are compared with the stored profile and recorded in changedItems, which
 * drives the save button through showSaveTextAction and showSaveAction, while the validators built
 * in onResume decide whether a save may go ahead. Saving runs saveProfile, then optionally
 * sendPhoto (shrink the file, request an upload URL, upload it) and the UploadResponse handler,
 * and finally sendProfile. Server replies arrive as ProfileResponse, ProfileSaveResponse and
 * UploadResponse events and are applied through updateProfileData, which writes to Realm and
 * rebinds the form. The operation field records the last network step so a RetryEvent can repeat
 * it, and onNavigationChange holds navigation back until unsaved or incomplete data is resolved in
 * a dialog.
 */
package com.torsalia.urbani.gui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.ArraySet;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.bus.UpdateNoDemographyEvent;
import com.torsalia.urbani.databinding.FragmentProfileBinding;
import com.torsalia.urbani.gui.dialog.CustomDialog;
import com.torsalia.urbani.model.json.CountriesList;
import com.torsalia.urbani.model.json.Country;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.LanguageEntry;
import com.torsalia.urbani.model.json.ProfileData;
import com.torsalia.urbani.model.json.ProfileDataBlackwell;
import com.torsalia.urbani.model.json.StatesList;
import com.torsalia.urbani.model.json.UploadFull;
import com.torsalia.urbani.model.json.UploadUrlResponse;
import com.torsalia.urbani.model.json.UserData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.presenter.DatePresenter;
import com.torsalia.urbani.presenter.SexPresenter;
import com.torsalia.urbani.presenter.StatePresenter;
import com.torsalia.urbani.tasks.ShrinkPhotoTask;
import com.torsalia.urbani.tasks.UnpackPhotoTask;
import com.torsalia.urbani.tasks.UploadTask;
import com.torsalia.urbani.utils.ChangeWatcher;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.FileUtils;
import com.torsalia.urbani.utils.FilenameUtils;
import com.torsalia.urbani.utils.IntentUtils;
import com.torsalia.urbani.utils.LocaleHelper;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.DayValidator;
import com.torsalia.urbani.validator.EmailValidator;
import com.torsalia.urbani.validator.FullnessValidator;
import com.torsalia.urbani.validator.MonthValidator;
import com.torsalia.urbani.validator.OnDateChangedListener;
import com.torsalia.urbani.validator.PhoneValidator;
import com.torsalia.urbani.validator.SexValidator;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.validator.YearValidator;
import com.torsalia.urbani.validator.ZipCodeValidator;
import com.torsalia.urbani.web.BaseResponseHandler;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.torsalia.urbani.web.bus.ProfileResponse;
import com.torsalia.urbani.web.bus.ProfileSaveResponse;
import com.torsalia.urbani.web.bus.UploadResponse;
import com.hbb20.CountryCodePicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The fragment itself is the click, swipe-refresh, date-change and permission-result listener, so
 * one instance is registered on many views in onResume and removed from them in onDestroyView.
 */
public final class ProfileFragment extends BaseFragment implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnDateChangedListener, FragmentCompat.OnRequestPermissionsResultCallback {

    /**
     * Name returned by getSaveName for this screen.
     */
    public static final String PROFILE_FRAGMENT = "ProfileFragment";

    /**
     * Request code for camera and storage permissions
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 3001;
    /**
     * Also checked in onActivityResult, where a result arriving under either code re-checks the
     * permissions and resumes the photo action if they are now granted.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 3002;

    /**
     * Validators consulted before saving and by the brief check behind the save button. They are
     * added in onResume only when demographics are editable, and setZipParams appends the zip
     * validator lazily.
     */
    private final ArrayList<Validator> validators = new ArrayList<>();
    /**
     * Scratch list reused by onDateChanged to validate the other two birth-date parts; it is
     * cleared before and after each use.
     */
    private final ArrayList<Validator> validatorsDOB = new ArrayList<>();

    /**
     * Upload descriptor from the last successful photo upload. When it is set, sendProfile sends a
     * ProfileDataBlackwell carrying it instead of plain ProfileData. It is cleared when a new
     * shrink starts.
     */
    private UploadFull uploadFull;
    /**
     * Created once by setZipParams and afterwards only switched between US and non-US rules, so it
     * is not added to validators twice.
     */
    private ZipCodeValidator zipValidator;

    private FragmentProfileBinding profileBinding;

    /**
     * Mirrors whether the save button is enabled; onRefresh and onNavigationChange read it to
     * detect unsaved work.
     */
    private boolean isSaveActionShown;
    /**
     * Set while setCountryIfNeeded writes country and state from code, so the country and state
     * watchers do not count those writes as user edits.
     */
    private boolean lockChangeLocation;
    /**
     * Last network step started, replayed by the RetryEvent handler.
     */
    private PrevOperation operation = PrevOperation.GET_PROFILE;

    private FullnessValidator countryValidator;
    private FullnessValidator stateValidator;
    private MonthValidator monthValidator;
    private DayValidator dayValidator;
    private YearValidator yearValidator;
    private SexValidator sexValidator;
    private String newPhotoPath;

    /**
     * Set when the user removes the photo and cleared when a photo is taken, picked or uploaded;
     * it makes sendPhoto and sendProfile send "delete".
     */
    private boolean isPhotoWasDeleted;
    /**
     * True after a new local photo is taken or picked, so saveProfile uploads it before the
     * profile; cleared after a successful upload.
     */
    private boolean photoChanged;
    private boolean isPhotoSave;
    /**
     * Raw value last passed to showSaveAction; onRefresh asks for confirmation when it is true.
     */
    private boolean textChanged;
    /**
     * Set once showSaveAction(true) has run. It lets onNavigationChange warn about an incomplete
     * profile only after the user has touched the form.
     */
    private boolean isChangedByUser;

    private Profile profile;
    /**
     * Read from preferences in onResume; when true, all fields are disabled and no validators are
     * built.
     */
    private boolean noDemography;
    /**
     * Starts true so the first onResume wires listeners and validators, and onDestroyView sets it
     * again so a new view is wired the same way. The asynchronous country callback checks it to
     * skip UI work on a destroyed view.
     */
    private boolean viewWasDestroyed = true;
    /**
     * Navigation continuations stored when the user chooses to save from the unsaved-changes
     * dialog. A successful save runs the allow one and cantSaveProfile runs the disallow one, and
     * each path clears both.
     */
    private Runnable saveAndRunOnAllowInMenu;
    private Runnable saveAndRunOnDisallowInMenu;

    /**
     * View ids, as strings, of the fields whose current value differs from the stored profile; a
     * non-empty set means there are unsaved edits.
     */
    private Set<String> changedItems = new ArraySet<>();

    public ProfileFragment() {
        new ColorMatrix().setSaturation(0f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The local record the form is bound from and compared against; updateProfileData writes
        // into it after each server reply.
        profile = realmHelper.getProfile();
    }

    @Override
    public void onDestroy() {
        // Clearing the reference makes later asynchronous callbacks that test profile for null
        // skip their work.
        profile = null;
        showProgress(false);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Server events are delivered only between this subscribe and the unsubscribe in
        // onDestroyView, so the event handlers run only while a view exists.
        webApi.subscribe(this);
        profileBinding = FragmentProfileBinding.inflate(activity.getLayoutInflater(), container, false);

        setupActionBar(profileBinding.toolbar);

        // Without key listeners, country, state and language cannot be typed into; their values
        // come from the pickers opened in onClick.
        profileBinding.fieldState.setKeyListener(null);
        profileBinding.fieldCountry.setKeyListener(null);
        profileBinding.fieldLanguage.setKeyListener(null);
        // Appends an asterisk to mark birthday and sex as required.
        profileBinding.birthdayHint.setText(profileBinding.birthdayHint.getText() + "*");
        profileBinding.sexHint.setText(profileBinding.sexHint.getText() + "*");

        ViewUtils.bindTextToHint(profileBinding.fieldFirstName, profileBinding.fieldFirstNameHint, true);
        ViewUtils.bindTextToHint(profileBinding.fieldLastName, profileBinding.fieldLastNameHint, true);
        ViewUtils.bindTextToHint(profileBinding.fieldAddress1, profileBinding.fieldAddress1Hint, true);
        ViewUtils.bindTextToHint(profileBinding.fieldCity, profileBinding.fieldCityHint, true);
        ViewUtils.bindTextToHint(profileBinding.fieldCountry, profileBinding.fieldCountryHint, true);
        ViewUtils.bindTextToHint(profileBinding.fieldLanguage, profileBinding.fieldLanguageHint, false);
        ViewUtils.bindTextToHint(profileBinding.fieldState, profileBinding.fieldStateHint, true);
        ViewUtils.bindTextToHint(profileBinding.fieldZipCode, profileBinding.fieldZipCodeHint, true);
        ViewUtils.bindTextToHint(profileBinding.fieldEmail, profileBinding.fieldEmailHint, true);

        // On a fresh creation the form is bound from the profile. After recreation the binding is
        // skipped, and onViewStateRestored puts back the user's unsaved text instead.
        if (savedInstanceState == null) {
            profileBinding.setProfile(profile);
            setCountryIfNeeded();
            setSex();
            setLanguage();
        }
        // Flushes the binding now so the field text is in place before the phone pickers and
        // change watchers are set up below.
        profileBinding.executePendingBindings();
        newPhotoPath = profile.getPhotoUrl();
        setPhoto(newPhotoPath);

        // A phone placeholder from preferences replaces the default mask hint when one is present.
        String phonePlaceHolder = preferences.getPhonePlaceHolder();
        if (TextUtils.isEmpty(phonePlaceHolder)) {
            profileBinding.fieldCellPhone.setHint(R.string.phone_mask);
            profileBinding.fieldHomePhone.setHint(R.string.phone_mask);
        } else {
            profileBinding.fieldCellPhone.setHint(phonePlaceHolder);
            profileBinding.fieldHomePhone.setHint(phonePlaceHolder);
        }

        // Linking each picker to its text field lets it combine country code and carrier number;
        // setFullNumber then splits the stored number between the two.
        profileBinding.ccpCellPhone.registerCarrierNumberEditText(profileBinding.fieldCellPhone);
        profileBinding.ccpHomePhone.registerCarrierNumberEditText(profileBinding.fieldHomePhone);

        profileBinding.ccpCellPhone.setFullNumber(profile.getCellPhone());
        profileBinding.ccpHomePhone.setFullNumber(profile.getHomePhone());


        // Watchers are attached after the values above are set, so those writes do not pass
        // through them.
        setProfileChangeWatcher();

        // A preference flag asks for an immediate server fetch when the view is created.
        if(Application.getPreferences().getUpdateProfile()){
            getProfile();
        }

        return profileBinding.root;
    }

    /**
     * Fills the language field. With the local flag set to false, the preferences section is
     * hidden and the field reads English. The other branch would show the partner language for the
     * profile's code and fall back to the same hidden English state.
     */
    private void setLanguage() {
        if (profile == null || preferences == null) {
            return;
        }
        boolean isPartnerSupportLanguages = false;
        if (isPartnerSupportLanguages) {
            String lang = preferences.getAppLanguage(profile.getPreferedLanguageCode());
            if (!TextUtils.isEmpty(lang)) {
                profileBinding.fieldLanguage.setText(lang);
            } else {
                profileBinding.preferencesSection.setVisibility(View.GONE);
                profileBinding.fieldLanguage.setText("English");
            }
        } else {
            profileBinding.preferencesSection.setVisibility(View.GONE);
            profileBinding.fieldLanguage.setText("English");
        }
    }

    /**
     * Runs only when the stored profile has no country: it fetches the country list and fills the
     * field with the long name of the server's default country.
     */
    private void setCountryIfNeeded() {
        if (profile == null || !TextUtils.isEmpty(profile.getCountry())) {
            return;
        }

        getCountries(new BaseResponseHandler<CountriesList>(webApi.gson, CountriesList.class) {
            @Override
            public void onResponse(int statusCode, CountriesList data, ErrorResponse errorResponse, Throwable error) {
                // The reply can arrive after the view is gone, and viewWasDestroyed then stops all
                // UI work.
                if (viewWasDestroyed) {
                    return;
                }

                showProgress(false);

                // Requires status 200, a non-empty list and a non-empty default country. Anything
                // else shows an error notification, whose second argument is true for status 503
                // or status 0.
                if (statusCode == HttpURLConnection.HTTP_OK && data != null && data.getCountriesList() != null
                        && !data.getCountriesList().isEmpty() && !data.getDefaultCountry().isEmpty()) {

                    String country = data.getDefaultCountry();
                    for (Country item : data.getCountriesList()) {
                        // Matches the default by short name, ignoring case; for example, a default
                        // of "us" matches an entry whose short name is "US", and that entry's long
                        // name is written.
                        if (country.equalsIgnoreCase(item.getNameShort())) {
                            // lockChangeLocation brackets these writes so the country and state
                            // watchers remove them from changedItems instead of adding them.
                            lockChangeLocation = true;
                            profileBinding.fieldCountry.setText(item.getNameLong());
                            // For the US only, a stored state code is expanded to its full name
                            // through StatePresenter.
                            if (country.equalsIgnoreCase("US")) {
                                if (!TextUtils.isEmpty(profile.getStateInfo())) {
                                    String state = StatePresenter.getUsStateFullName(profile.getStateInfo());
                                    profileBinding.fieldState.setText(state);
                                }
                            }
                            lockChangeLocation = false;

                            // For a complete profile the visit menu follows the terms flag and the
                            // save button is turned off, because the country just filled in came
                            // from the server and not from the user.
                            if (Profile.isFilled(profile)) {
                                navigator.setVisitMenuEnabled(profile.isTermsOfUseAgreed());
                                showSaveAction(false);
                            }

                            // Zip rules are reapplied so they follow the country just set.
                            setZipParams();
                            break;
                        }
                    }
                } else {
                    navigator.showErrorNotification(errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                }
            }
        });
    }

    /**
     * Applies zip rules for the country currently in the field: at most 10 characters, with a
     * phone keypad for the US and plain text elsewhere.
     */
    private void setZipParams() {
        profileBinding.fieldZipCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        profileBinding.fieldZipCode.setInputType(isUsCountry() ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);

        // When demographics are locked, no zip validator is created, so the zip field is not
        // checked.
        if (!preferences.getNoDemography()) {
            if (zipValidator == null) {
                zipValidator = new ZipCodeValidator(profileBinding.fieldZipCode, profileBinding.fieldZipCodeError, this, isUsCountry(), true);
                validators.add(zipValidator);

            } else {
                zipValidator.setUsCountry(isUsCountry());
            }
        }
    }

    /**
     * Restores every field from the keys written in onSaveInstanceState, so the key names in both
     * methods must match. The save button goes back through showSaveAction, which revalidates
     * before enabling it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            profileBinding.fieldFirstName.setText(savedInstanceState.getString("fieldFirstName"));
            profileBinding.fieldLastName.setText(savedInstanceState.getString("fieldLastName"));
            profileBinding.fieldMonthNumber.setText(savedInstanceState.getString("fieldMonthNumber"));
            profileBinding.fieldDayNumber.setText(savedInstanceState.getString("fieldDayNumber"));
            profileBinding.fieldYearField.setText(savedInstanceState.getString("fieldYearField"));
            profileBinding.fieldSex.check(savedInstanceState.getInt("fieldSex"));
            profileBinding.fieldAddress1.setText(savedInstanceState.getString("fieldAddress1"));
            profileBinding.fieldAddress2.setText(savedInstanceState.getString("fieldAddress2"));
            profileBinding.fieldCountry.setText(savedInstanceState.getString("fieldCountry"));
            profileBinding.fieldLanguage.setText(savedInstanceState.getString("fieldLanguage"));
            profileBinding.fieldCity.setText(savedInstanceState.getString("fieldCity"));
            profileBinding.fieldState.setText(savedInstanceState.getString("fieldState"));
            profileBinding.fieldZipCode.setText(savedInstanceState.getString("fieldZipCode"));
            profileBinding.fieldEmail.setText(savedInstanceState.getString("fieldEmail"));
            profileBinding.fieldCellPhone.setText(savedInstanceState.getString("fieldCellPhone"));
            profileBinding.fieldHomePhone.setText(savedInstanceState.getString("fieldHomePhone"));
            showSaveAction(savedInstanceState.getBoolean("isSaveActionShown"));
        }
    }

    /**
     * Saves the visible field values rather than the profile, so unsaved edits survive recreation.
     * Sex is saved as the checked radio id, which is -1 when none is checked.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fieldFirstName", profileBinding.fieldFirstName.getText().toString());
        outState.putString("fieldLastName", profileBinding.fieldLastName.getText().toString());
        outState.putString("fieldMonthNumber", profileBinding.fieldMonthNumber.getText().toString());
        outState.putString("fieldDayNumber", profileBinding.fieldDayNumber.getText().toString());
        outState.putString("fieldYearField", profileBinding.fieldYearField.getText().toString());
        outState.putInt("fieldSex", profileBinding.fieldSex.getCheckedRadioButtonId());
        outState.putString("fieldAddress1", profileBinding.fieldAddress1.getText().toString());
        outState.putString("fieldAddress2", profileBinding.fieldAddress2.getText().toString());
        outState.putString("fieldCountry", profileBinding.fieldCountry.getText().toString());
        outState.putString("fieldLanguage", profileBinding.fieldLanguage.getText().toString());
        outState.putString("fieldState", profileBinding.fieldState.getText().toString());
        outState.putString("fieldCity", profileBinding.fieldCity.getText().toString());
        outState.putString("fieldZipCode", profileBinding.fieldZipCode.getText().toString());
        outState.putString("fieldEmail", profileBinding.fieldEmail.getText().toString());
        outState.putString("fieldCellPhone", profileBinding.fieldCellPhone.getText().toString());
        outState.putString("fieldHomePhone", profileBinding.fieldHomePhone.getText().toString());
        outState.putBoolean("isSaveActionShown", isSaveActionShown);
    }

    /**
     * Undoes what onCreateView and onResume set up: it stops event delivery, disposes the
     * validators, drops the validator references and clears the click listeners. It then marks the
     * view destroyed so onResume rebuilds everything.
     */
    @Override
    public void onDestroyView() {
        webApi.unsubscribe(this);
        viewWasDestroyed = true;
        Validator.dispose(validators);
        sexValidator = null;
        dayValidator = null;
        monthValidator = null;
        yearValidator = null;
        stateValidator = null;
        countryValidator = null;
        zipValidator = null;
        profileBinding.refresher.setOnRefreshListener(null);
        profileBinding.fotoContainer.setOnClickListener(null);
        profileBinding.removePhotoAction.setOnClickListener(null);
        profileBinding.takePhotoActions.setOnClickListener(null);
        profileBinding.bottomBarPhotoDisable.setOnClickListener(null);
        profileBinding.fieldCountry.setOnClickListener(null);
        profileBinding.fieldLanguage.setOnClickListener(null);
        profileBinding.fieldState.setOnClickListener(null);
        profileBinding.makePhoto.setOnClickListener(null);
        profileBinding.choosePhoto.setOnClickListener(null);
        profileBinding.btnConfirmProf.setOnClickListener(null);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button opens the side drawer instead of navigating up.
                navigator.openSideBar();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Setup runs only for a new view: listeners, field enabling and validators. Returning without
     * the view having been destroyed skips it, so validators are not added twice. The visit menu
     * state is recomputed on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (viewWasDestroyed) {
            viewWasDestroyed = false;

            profileBinding.refresher.setOnRefreshListener(this);
            profileBinding.fotoContainer.setOnClickListener(this);
            profileBinding.removePhotoAction.setOnClickListener(this);
            profileBinding.takePhotoActions.setOnClickListener(this);
            profileBinding.bottomBarPhotoDisable.setOnClickListener(this);
            profileBinding.fieldCountry.setOnClickListener(this);
            profileBinding.fieldLanguage.setOnClickListener(this);
            profileBinding.fieldState.setOnClickListener(this);
            profileBinding.makePhoto.setOnClickListener(this);
            profileBinding.choosePhoto.setOnClickListener(this);
            profileBinding.btnConfirmProf.setOnClickListener(this);

            noDemography = preferences.getNoDemography();

            profileBinding.fieldFirstName.setEnabled(!noDemography);
            profileBinding.fieldLastName.setEnabled(!noDemography);
            profileBinding.fieldMonthNumber.setEnabled(!noDemography);
            profileBinding.fieldDayNumber.setEnabled(!noDemography);
            profileBinding.fieldYearField.setEnabled(!noDemography);
            profileBinding.fieldAddress1.setEnabled(!noDemography);
            profileBinding.fieldAddress2.setEnabled(!noDemography);
            profileBinding.fieldCity.setEnabled(!noDemography);
            profileBinding.fieldCountry.setEnabled(!noDemography);
            profileBinding.fieldLanguage.setEnabled(!noDemography);
            profileBinding.fieldState.setEnabled(!noDemography);
            profileBinding.fieldZipCode.setEnabled(!noDemography);
            profileBinding.fieldEmail.setEnabled(!noDemography);
            profileBinding.fieldCellPhone.setEnabled(!noDemography);
            profileBinding.fieldHomePhone.setEnabled(!noDemography);
            profileBinding.sexMale.setEnabled(!noDemography);
            profileBinding.sexFemale.setEnabled(!noDemography);

            profileBinding.fotoContainer.setEnabled(!noDemography);

            // Validators are registered in form order. Month, day and year share one error view,
            // and the references kept in fields are reused by onDateChanged, onActivityResult and
            // the ProfileResponse handler.
            if (!noDemography) {
                validators.add(new FullnessValidator(profileBinding.fieldFirstName, profileBinding.fieldFirstNameError, this, R.string.first_name, R.string.profile_field_error));
                validators.add(new FullnessValidator(profileBinding.fieldLastName, profileBinding.fieldLastNameError, this, R.string.last_name, R.string.profile_field_error));

                monthValidator = new MonthValidator(profileBinding.fieldMonthNumber, profileBinding.birthdayError, this, R.string.profile_month_error);
                validators.add(monthValidator);
                dayValidator = new DayValidator(profileBinding.fieldDayNumber, profileBinding.birthdayError, this, R.string.profile_day_error);
                validators.add(dayValidator);
                yearValidator = new YearValidator(profileBinding.fieldYearField, profileBinding.birthdayError, this, R.string.profile_year_error);
                validators.add(yearValidator);

                sexValidator = new SexValidator(profileBinding.fieldSex, profileBinding.sexError, this, R.string.sex, R.string.profile_field_error);
                validators.add(sexValidator);

                validators.add(new FullnessValidator(profileBinding.fieldAddress1, profileBinding.fieldAddress1Error, this, R.string.address1, R.string.profile_field_error));
                validators.add(new FullnessValidator(profileBinding.fieldCity, profileBinding.fieldCityError, this, R.string.city, R.string.profile_field_error));

                countryValidator = new FullnessValidator(profileBinding.fieldCountry, profileBinding.fieldCountryError, this, R.string.country, R.string.profile_field_error);
                validators.add(countryValidator);

                stateValidator = new FullnessValidator(profileBinding.fieldState, profileBinding.fieldStateError, this, R.string.state, R.string.profile_field_error);
                validators.add(stateValidator);

                validators.add(new PhoneValidator(profileBinding.ccpCellPhone, profileBinding.fieldCellPhone, profileBinding.fieldCellPhoneError, this, preferences.getPhoneError()));
                validators.add(new PhoneValidator(profileBinding.ccpHomePhone, profileBinding.fieldHomePhone, profileBinding.fieldHomePhoneError, this, preferences.getPhoneError()));

                validators.add(new EmailValidator(profileBinding.fieldEmail, profileBinding.fieldEmailError, this, R.string.invalid_email));

                // setZipParams appends the zip validator after the others.
                setZipParams();

                // A complete profile is validated at once so existing problems show; an incomplete
                // one is left without error marks until the user acts.
                if (Profile.isFilled(profile)) {
                    Validator.validate(validators);
                }
            }
        }
        // The visit menu is enabled only for an existing, complete profile whose terms were
        // agreed.
        navigator.setVisitMenuEnabled(profile != null && Profile.isFilled(profile) && profile.isTermsOfUseAgreed());
    }

    /**
     * Accepts both the code and the long name because the field can hold either; for example,
     * "united states" and "us" both count as US.
     */
    private boolean isUsCountry() {
        String country = profileBinding.fieldCountry.getText().toString();
        return country.equalsIgnoreCase("US") || country.equalsIgnoreCase("United States");
    }

    /**
     * Taking a photo needs the camera permission plus read and write storage, and all three must
     * be granted.
     */
    public boolean isCameraPermissionGranted() {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isStoragePermissionGranted() {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the camera when allowed; otherwise it asks for the three permissions, and the flow
     * continues in onRequestPermissionsResult. The chooser overlay is closed in both cases.
     */
    public void requestCameraPermissionsIfNeeded() {
        if (isCameraPermissionGranted()) {
            takePhoto();
        } else
            requestPermissions(
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    },
                    CAMERA_PERMISSION_REQUEST_CODE);
        showTakePhotoActions(false);
    }

    /**
     * Opens the gallery picker when storage access is granted; otherwise it asks for it, and the
     * flow continues in onRequestPermissionsResult. The overlay is closed in both cases.
     */
    public void requestStoragePermissionsIfNeeded() {
        if (isStoragePermissionGranted()) {
            IntentUtils.dispatchPickPictureIntent(this);
        } else
            requestPermissions(
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    STORAGE_PERMISSION_REQUEST_CODE);
        showTakePhotoActions(false);
    }

    private void takePhoto() {
        Uri file = IntentUtils.dispatchTakePictureProfileIntent(this);
        newPhotoPath = file == null ? null : "file://" + FileUtils.getFilePath(activity, file);
    }

    /**
     * The grant array must have the requested length (3 for camera, 2 for storage) before its
     * entries are read. On denial, a notification is shown only when the system would not show a
     * rationale, for instance after the user chose not to be asked again. A camera denial takes
     * precedence over a storage one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                navigator.showNotification(getString(R.string.camera_permission), requestCode);
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                navigator.showNotification(getString(R.string.storage_permission), requestCode);
            }
        } else if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                IntentUtils.dispatchPickPictureIntent(this);
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                navigator.showNotification(getString(R.string.storage_permission), requestCode);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Dispatches by view id; onFieldValid is called first for every click.
     */
    @Override
    public void onClick(View view) {
        onFieldValid();
        switch (view.getId()) {

            case R.id.foto_container:
                ViewUtils.hideKeyboard(activity);
                // The photo tile toggles the chooser overlay, hiding the keyboard first.
                boolean areControlsVisible = profileBinding.takePhotoActions.getVisibility() == View.VISIBLE;
                showTakePhotoActions(!areControlsVisible);
                break;
            case R.id.remove_photo_action:
                // Removal is recorded once: a photo already marked "delete" is left alone.
                // Otherwise the photo is marked removed, the save state is refreshed and setPhoto
                // shows the empty placeholder.
                if (!"delete".equals(newPhotoPath)) {
                    isPhotoWasDeleted = true;
                    showSaveAction(true);
                    setPhoto("delete");
                }
                break;
            case R.id.make_photo:
                requestCameraPermissionsIfNeeded();
                break;
            case R.id.choose_photo:
                requestStoragePermissionsIfNeeded();
                break;
            // Tapping the dimmed bar or the overlay itself closes the chooser.
            case R.id.bottom_bar_photo_disable:
            case R.id.take_photo_actions:
                showTakePhotoActions(false);
                break;
            case R.id.btn_confirm_prof:
                saveProfile();
                break;
            case R.id.field_country:
                getCountriesAndGo();
                break;

            case R.id.field_language:
                // The language picker gets the partner languages and the current name to
                // preselect; the choice returns under REQUEST_LANGUAGE.
                IntentUtils.dispatchPickLanguageIntent(this, preferences.getPartnerLanguages(), profileBinding.fieldLanguage.getText().toString());
                break;

            case R.id.field_state:
                getStatesAndGo();
                break;
        }
    }

    /**
     * Fetches the states for the country in the field, then opens the state picker with the
     * current country and state; the choice returns in onActivityResult under REQUEST_STATE.
     */
    private void getStatesAndGo() {
        getStates(new BaseResponseHandler<StatesList>(webApi.gson, StatesList.class) {
            @Override
            public void onResponse(int statusCode, StatesList data, ErrorResponse errorResponse, Throwable error) {
                showProgress(false);

                // Without a navigator there is nowhere to show the picker or an error, so the
                // reply is dropped after progress is hidden.
                if (ProfileFragment.this.navigator == null) {
                    return;
                }

                if (statusCode == HttpURLConnection.HTTP_OK && data != null && data.getStatesList() != null && !data.getStatesList().isEmpty()) {
                    String country = profileBinding.fieldCountry.getText().toString();
                    String state = profileBinding.fieldState.getText().toString();
                    IntentUtils.dispatchPickStateIntent(ProfileFragment.this, data.getStatesList(), country, state);
                } else {
                    navigator.showErrorNotification(errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                }
            }
        });
    }

    /**
     * Fetches the country list and opens the country picker with the current country preselected;
     * the choice returns under REQUEST_COUNTRY.
     */
    private void getCountriesAndGo() {
        getCountries(new BaseResponseHandler<CountriesList>(webApi.gson, CountriesList.class) {
            @Override
            public void onResponse(int statusCode, CountriesList data, ErrorResponse errorResponse, Throwable error) {
                showProgress(false);

                if (ProfileFragment.this.navigator == null) {
                    return;
                }

                if (statusCode == HttpURLConnection.HTTP_OK && data != null && data.getCountriesList() != null && !data.getCountriesList().isEmpty()) {
                    String country = profileBinding.fieldCountry.getText().toString();
                    IntentUtils.dispatchPickCountryIntent(ProfileFragment.this, data.getCountriesList(), country);
                } else {
                    navigator.showErrorNotification(errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                }
            }
        });
    }

    /**
     * Shared by both country flows. With a connection it clears notifications, shows progress and
     * sends the request, and the handler hides progress later. Without one it shows the
     * no-internet notice and does not call the handler.
     */
    private void getCountries(BaseResponseHandler<CountriesList> handler) {
        if (Application.hasInetConnection()) {
            navigator.removeNotification();
            showProgress(true);
            webApi.requestCountriesList(profile.getUsername(), handler);
            return;
        }
        showProgress(false);
        navigator.showInetNotification();
    }

    /**
     * Same pattern as getCountries, passing the country text currently in the field as the
     * request's country.
     */
    private void getStates(BaseResponseHandler<StatesList> handler) {
        if (Application.hasInetConnection()) {
            navigator.removeNotification();
            showProgress(true);
            webApi.requestStatesList(profileBinding.fieldCountry.getText().toString(), profile.getUsername(), handler);
            return;
        }
        showProgress(false);
        navigator.showInetNotification();
    }


    /**
     * Handles three kinds of result. Returns under the permission codes re-check the permissions
     * and resume the photo action. Successful picker results are applied. Cancelled country or
     * state pickers still validate that field, so a required empty value shows its error. The base
     * class is called last in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (isCameraPermissionGranted()) {
                takePhoto();
            }
        } else if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            if (isStoragePermissionGranted()) {
                IntentUtils.dispatchPickPictureIntent(this);
            }

        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // photo taken with the camera
                case IntentUtils.REQUEST_IMAGE_CAPTURE:
                    try {
                        handleSamplingAndRotationBitmap(getActivity(), newPhotoPath);
                    } catch (IOException e) {
                        Logger.d(e);
                    }
                    setPhoto(newPhotoPath);
                    showSaveAction(true);
                    // Marks the new photo for upload on save and cancels any earlier removal.
                    photoChanged = true;
                    isPhotoWasDeleted = false;
                    break;

                // photo picked from the gallery
                case IntentUtils.REQUEST_IMAGE_PICK:
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        // Resolves the gallery Uri to a file path through the media store DATA
                        // column; when there is no row or column, the pick is ignored.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = activity.getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String path = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                            cursor.close();
                            if (path != null) {
                                newPhotoPath = "file://" + path;
                                setPhoto(newPhotoPath);
                                photoChanged = true;
                                isPhotoWasDeleted = false;
                                showSaveAction(true);
                            }
                        }
                    }
                    break;
                // language picked
                case IntentUtils.REQUEST_LANGUAGE:
                    if (data != null) {
                        String languageName = data.getStringExtra("CURRENT_LANGUAGE_NAME_EXTRA");
                        data.getStringExtra("CURRENT_LANGUAGE_SHORT_NAME_EXTRA");

                        if (!TextUtils.isEmpty(languageName)) {
                            profileBinding.fieldLanguage.setText(languageName);
                        }
                    }
                    break;

                // country picked
                case IntentUtils.REQUEST_COUNTRY:
                    if (data != null) {
                        String country = data.getStringExtra("CURRENT_COUNTRY_NAME_EXTRA");
                        // A country equal to the current one, ignoring case, changes nothing.
                        if (!TextUtils.isEmpty(country) && !country.equalsIgnoreCase(profileBinding.fieldCountry.getText().toString())) {
                            // The picker reports how many states the country has. More than one
                            // clears the state so the user must pick one; otherwise the country
                            // name doubles as the state, so a country with 0 or 1 states gets
                            // state equal to the country.
                            int states = data.getIntExtra("CURRENT_COUNTRY_STATES_NUM_EXTRA", 0);
                            profileBinding.fieldCountry.setText(country);

                            if (states > 1) {
                                profileBinding.fieldState.setText("");
                            } else {
                                profileBinding.fieldState.setText(country);
                            }

                            // Zip rules and the state check follow the new country.
                            setZipParams();
                            Validator.validate(stateValidator);
                        }
                    }
                    // The country is validated even when the choice did not change, so a required
                    // empty field shows its error.
                    Validator.validate(countryValidator);
                    break;
                // state picked
                case IntentUtils.REQUEST_STATE:
                    if (data != null) {
                        String state = data.getStringExtra("STATE_INFO_EXTRA");
                        // Only a non-empty state different from the current one, ignoring case, is
                        // written.
                        if (!TextUtils.isEmpty(state) && !state.equalsIgnoreCase(profileBinding.fieldState.getText().toString())) {
                            profileBinding.fieldState.setText(state);
                        }
                    }

                    Validator.validate(stateValidator);
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case IntentUtils.REQUEST_COUNTRY:
                    Validator.validate(countryValidator);
                    break;
                case IntentUtils.REQUEST_STATE:
                    Validator.validate(stateValidator);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This method is responsible for solving the rotation issue if exist. Also scale the images to
     * 1024x1024 resolution
     *
     * @param context       The current context
     * @param pathImage     The Path of Image
     * @throws IOException
     */
    private static Bitmap handleSamplingAndRotationBitmap(Context context, String pathImage) throws IOException {
        // calculateInSampleSize uses this box to keep the decoded pixel count at roughly twice
        // 1024×1024 or less. Both passes read the same Uri, and the corrected image is written
        // back over it so later steps read the rotated, smaller file. A FileNotFoundException on
        // the first open is logged and null is returned.
        int MAX_HEIGHT = 1024;
        int MAX_WIDTH = 1024;
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes bounds only, filling outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        Uri fileUri = Uri.parse(pathImage);
        Bitmap img = null;
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
            if (inputStream != null) {
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // The stream is opened a second time because the bounds pass consumed the first
                // one.
                inputStream = null;
                try {
                    inputStream = context.getContentResolver().openInputStream(fileUri);
                } catch (FileNotFoundException e) {
                    Logger.e(e);
                }
                img = BitmapFactory.decodeStream(inputStream, null, options);

                inputStream.close();
                // Rotate according to the EXIF orientation
                img = rotateImageIfRequired(img, fileUri);
                // Overwrites the source Uri with the rotated, downsampled image as JPEG at quality
                // 100.
                try {
                    OutputStream fOut = context.getContentResolver().openOutputStream(fileUri);
                    img.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();

                } catch (FileNotFoundException fnfe) {
                    Logger.e(fnfe);
                }
            }
        } catch (FileNotFoundException e) {
            Logger.e(e);
        }
        return img;
    }

    /**
     * Starts from the smaller rounded ratio of actual to requested size on each axis, then raises
     * it until the sampled pixel count is at most twice the requested area. Example: 4000×3000
     * against 1024×1024 gives round(2.93)=3 and round(3.91)=4, so the minimum is 3. 12,000,000/9 =
     * 1,333,333 is below the cap of 2,097,152, so 3 is returned. An image already within the box
     * keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            inSampleSize = Math.min(halfHeight, halfWidth);

            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }
    private static Bitmap rotateImageIfRequired(Bitmap img, Uri selectedImage) throws IOException {

        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * Returns a rotated copy and recycles the input, so callers must use only the returned bitmap.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    @Override
    protected boolean needsDrawer() {
        return true;
    }

    /**
     * Called before leaving the screen, with continuations that allow or cancel navigation. With
     * unsaved changes, the dialog offers save (which stores both continuations for the save
     * outcome), cancel, or leave without saving. With no pending save but a form that fails the
     * brief check after user edits, the dialog offers only staying or leaving. Otherwise
     * navigation proceeds at once.
     */
    @Override
    public void onNavigationChange(final Runnable onAllow, final Runnable onDisallow) {
        // Clears continuations left from an earlier prompt so a later save does not run a stale
        // navigation.
        saveAndRunOnAllowInMenu = null;
        saveAndRunOnDisallowInMenu = null;
        if (isSaveActionShown) {
            final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
            builder.setTitle(getString(R.string.profile_title))
                    .setMessage(getString(R.string.profile_alert_text))
                    .setPositiveButton(R.string.profile_alert_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            builder.dismiss();
                            saveAndRunOnAllowInMenu = onAllow;
                            saveAndRunOnDisallowInMenu = onDisallow;
                            saveProfile();
                        }
                    })
                    .setNegativeButton(R.string.profile_alert_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            builder.dismiss();
                            onDisallow.run();
                        }
                    })
                    .setNeutralButton(R.string.profile_alert_dont_save, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            builder.dismiss();
                            onAllow.run();
                        }
                    })
                    .create(navigator.getFragmentManager());
        } else if (!Validator.validateBriefly(validators) && isChangedByUser) {
            final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
            builder.setTitle(getString(R.string.profile_title))
                    .setMessage(getString(R.string.profile_alert_text_no_completed_profile))
                    .setPositiveButton(R.string.profile_alert_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.dismiss();
                            onDisallow.run();
                        }
                    })
                    .setNegativeButton(R.string.profile_alert_dont_save, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            builder.dismiss();
                            onAllow.run();
                        }
                    })
                    .create(navigator.getFragmentManager());
        } else {
            onAllow.run();
        }
    }

    /**
     * Repeats the last network step recorded in operation. A profile fetch is retried through
     * onRefresh, which asks first if there are unsaved changes.
     */
    @Override
    public void onEventMainThread(RetryEvent ignored) {
       switch (operation) {
           case UPLOAD_PHOTO:
               sendPhoto();
               break;
           case UPLOAD_PROFILE:
               sendProfile();
               break;
           case GET_PROFILE:
               onRefresh();
               break;
       }
    }

    /**
     * Swipe-to-refresh reloads at once when nothing is unsaved; otherwise a dialog confirms that
     * server data will replace the edits, and cancelling hides the spinner.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        if (!isSaveActionShown && !textChanged) {
            getProfile();
        } else {
            final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
            builder.setTitle(getString(R.string.profile_title))
                    .setMessage(getString(R.string.profile_refresh_alert))
                    .setPositiveButton(R.string.profile_refresh_continue, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            builder.dismiss();
                            getProfile();
                        }
                    })
                    .setNegativeButton(R.string.profile_alert_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (profileBinding.refresher.isRefreshing()) {
                                showProgress(false);
                            }
                            builder.dismiss();
                        }
                    }).create(navigator.getFragmentManager());
        }
    }

    /**
     * Sends the fetch with the stored credentials, partner id and SSO token; the reply arrives as
     * a ProfileResponse event. GET_PROFILE is recorded so a retry repeats it.
     */
    private void getProfile() {
        if (Application.hasInetConnection()) {
            navigator.removeNotification();
            showProgress(true);
            operation = PrevOperation.GET_PROFILE;
            webApi.requestProfile(profile.getUsername(), profile.getPassword(), preferences.getPartnerId(), profile.getSsoToken());
            return;
        }
        showProgress(false);
        navigator.showInetNotification();
    }

    /**
     * Used for fetch results. The preference update runs right after the task is started, not
     * after the task completes.
     */
    private void updateProfileData(@NotNull final UserData data) {
        updateProfileData(data, null);
        Application.getPreferences().updateProfile();
    }
    /**
     * Runs UnpackPhotoTask on the received data, and its result becomes the data's photo URL
     * before the data is written into the Realm profile. The form is then rebound from the updated
     * profile, the locale switches to the preferred language code, and the save state and
     * changedItems are reset because the form now matches the stored record.
     */
    private void updateProfileData(@NotNull final UserData data, final Runnable afterAction){
        new UnpackPhotoTask(data) {
            @Override
            protected void onPreExecute() {
                showProgress(true);
            }

            @Override
            protected void onPostExecute(String path) {
                showProgress(false);
                data.setPhotoUrl(path);
                RealmHelper realmHelper = Application.getRealmHelper();
                if (realmHelper != null && profile != null) {
                    // The country shown is read before the update so it can be kept when the
                    // stored country is still empty afterwards, for example the default country
                    // filled in by setCountryIfNeeded.
                    String country = profileBinding.fieldCountry.getText().toString();
                    realmHelper.updateProfile(profile, data);
                    if (TextUtils.isEmpty(profile.getCountry())) {
                        realmHelper.updateProfileCountry(profile, country);
                    }
                    if (navigator != null) {
                        navigator.setVisitMenuEnabled(Profile.isFilled(profile) && profile.isTermsOfUseAgreed());
                    }
                }

                // Stops when the navigator is gone or the profile was cleared in onDestroy while
                // the task ran.
                if (navigator == null || profile == null) {
                    return;
                }

                if (navigator != null) {
                    profileBinding.setProfile(profile);
                    profileBinding.ccpCellPhone.setFullNumber(profile.getCellPhone());
                    profileBinding.ccpHomePhone.setFullNumber(profile.getHomePhone());
                    setZipParams();
                    setSex();

                    String locale = data.getPreferedLanguageCode();
                    Logger.e("getPreferedLanguageCode = %s, getAppLocale = %s",locale, preferences.getAppLocale());
                    // Switches the app locale to the preferred language code the server returned.
                    LocaleHelper.setLocale(activity, locale);

                    setLanguage();

                    newPhotoPath = profile.getPhotoUrl();
                    setPhoto(newPhotoPath);

                    navigator.removeNotification();
                    showSaveAction(false);
                    changedItems.clear();
                }


                // After the form is refreshed, a caller's follow-up runs if one was given.
                // Otherwise a user who has not agreed to the terms is sent to them, and a complete
                // profile is validated so remaining problems show.
                if (afterAction != null) {
                    afterAction.run();
                } else if (navigator != null && !profile.isTermsOfUseAgreed()) {
                    navigator.gotoTermsOfService(false);
                } else if (Profile.isFilled(profile)) {
                    Validator.validate(validators);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reply to sendProfile. On success the saved data is applied; then a complete profile runs the
     * stored navigation continuation or, without one, opens the start screen, while an incomplete
     * profile keeps the visit menu off. On failure, cantSaveProfile cancels any pending
     * navigation, the error is shown and the save button is re-evaluated.
     */
    public void onEventMainThread(ProfileSaveResponse profileResponse) {
        showProgress(false);
        UserData data = profileResponse.data;
        int statusCode = profileResponse.statusCode;
        if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
            updateProfileData(data, new Runnable() {
                @Override
                public void run() {
                    if (Profile.isFilled(profile)) {
                        navigator.setVisitMenuEnabled(profile.isTermsOfUseAgreed());
                        if (saveAndRunOnAllowInMenu != null) {
                            saveAndRunOnDisallowInMenu = null;
                            saveAndRunOnAllowInMenu.run();
                            saveAndRunOnAllowInMenu = null;
                        } else {
                            navigator.showStartFragment(true);
                        }
                    } else {
                        navigator.setVisitMenuEnabled(false);
                    }
                }
            });

        } else {
            cantSaveProfile();
            navigator.showErrorNotification(profileResponse.errorResponse,  statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
            showSaveAction(true);
        }
    }


    /**
     * Recomputes the visit menu when the demographics setting changes elsewhere.
     */
    public void onEventMainThread(UpdateNoDemographyEvent updateNoDemographyEvent) {
        navigator.setVisitMenuEnabled(profile != null && Profile.isFilled(profile) && profile.isTermsOfUseAgreed());
    }


    /**
     * Reply to getProfile. Any sex error mark is cleared first. Both branches apply the data on
     * success; on failure, the save button is also turned off when the refresher still reports
     * refreshing.
     */
    public void onEventMainThread(ProfileResponse profileResponse) {
        showProgress(false);
        if (sexValidator != null) {
            sexValidator.markNormal();
        }
        int statusCode = profileResponse.statusCode;
        if (profileBinding.refresher.isRefreshing()) {
            if (statusCode == HttpURLConnection.HTTP_OK && profileResponse.data != null) {
                updateProfileData(profileResponse.data);
            } else {
                navigator.showErrorNotification(profileResponse.errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                showSaveAction(false);
            }
        } else {
            if (statusCode == HttpURLConnection.HTTP_OK && profileResponse.data != null) {
                updateProfileData(profileResponse.data);
            } else {
                navigator.showErrorNotification(profileResponse.errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
            }
        }
    }

    /**
     * Result of the photo upload. On success, the key is turned into a download URL for this user,
     * which is stored in Realm and in newPhotoPath, and uploadFull is kept so sendProfile attaches
     * it. The photo flags are then cleared and the profile is sent. On failure, the error message
     * or a generic one is shown and progress is hidden.
     */
    public void onEventMainThread(UploadResponse uploadResponse) {
        getFragmentManager();
        if (uploadResponse.statusCode == HttpURLConnection.HTTP_OK && uploadResponse.data != null) {
            UploadUrlResponse data = uploadResponse.data;
            String key = StringUtils.nullSafe(data.getKey());
            uploadFull = data.getUploadFull();

            // Removes any double quotes around the key before it is used in the URL.
            key = key.replace("\"", "");
            String userName = profile != null ? profile.getUsername() : null;
            if (!TextUtils.isEmpty(userName)) {
                newPhotoPath = webApi.getDownloadUrl(key, userName);
                realmHelper.updateProfilePhotoUrl(profile, newPhotoPath);
            }
            photoChanged = false;
            isPhotoWasDeleted = false;
            sendProfile();
        } else {
            if (uploadResponse.error != null && uploadResponse.error.getMessage() != null) {
                navigator.showNotification(uploadResponse.error.getMessage());
            } else {
                navigator.showNotification(getString(R.string.unknown_error));
            }
            showProgress(false);
        }
    }

    /**
     * Validator callback: shows the message as a notification and returns true to the validator.
     */
    @Override
    public boolean onFieldInvalid(String error) {
        navigator.showNotification(error);
        return true;
    }

    @Override
    public void onFieldValid() {

    }

    /**
     * A radio change counts as an edit; showSaveAction still requires the brief validation to pass
     * before enabling the button.
     */
    @Override
    public void onSexChanged() {
        showSaveAction(true);
    }

    /**
     * When one birth-date part changes, the other two are revalidated so their shared error view
     * reflects the new combination; for example, a month change revalidates year and day. Any
     * field other than year or month is treated as the day.
     */
    @Override
    public void onDateChanged(EditText editText) {
        if (editText == profileBinding.fieldYearField) {
            validatorsDOB.clear();
            validatorsDOB.add(monthValidator);
            validatorsDOB.add(dayValidator);
            Validator.validate(validatorsDOB);
            validatorsDOB.clear();

        } else
            if (editText == profileBinding.fieldMonthNumber) {
            validatorsDOB.clear();
            validatorsDOB.add(yearValidator);
            validatorsDOB.add(dayValidator);
            Validator.validate(validatorsDOB);
            validatorsDOB.clear();

        } else {
            validatorsDOB.clear();
            validatorsDOB.add(yearValidator);
            validatorsDOB.add(monthValidator);
            Validator.validate(validatorsDOB);
            validatorsDOB.clear();
        }
    }

    /**
     * Entry point for saving from the button and from the navigation dialog. It needs a connection
     * and a full validation pass. A changed photo with a path goes through sendPhoto first, which
     * ends in sendProfile. Any failure here runs cantSaveProfile so a pending navigation is
     * cancelled.
     */
    private void saveProfile() {
        if (Application.hasInetConnection()) {
            boolean isValid = Validator.validate(validators);
            if (isValid) {
                if (photoChanged && !TextUtils.isEmpty(newPhotoPath)) {
                    sendPhoto();
                } else {
                    sendProfile();
                }
            } else {
                cantSaveProfile();
            }
        } else {
            cantSaveProfile();
            navigator.showInetNotification();
        }
    }

    /**
     * Runs and clears the stored cancel continuation and also drops the allow one; nothing happens
     * when no save started from navigation is pending.
     */
    private void cantSaveProfile() {
        if (saveAndRunOnDisallowInMenu != null) {
            saveAndRunOnAllowInMenu = null;
            saveAndRunOnDisallowInMenu.run();
            saveAndRunOnDisallowInMenu = null;
        }
    }

    /**
     * Attaches one watcher per field. Each compares the current value with the matching stored
     * value using the default Collator, adds or removes the view id in changedItems, and then
     * refreshes the save button through showSaveTextAction.
     */
    private void setProfileChangeWatcher() {
        final Collator collator = Collator.getInstance();
        profileBinding.fieldFirstName.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (profile != null && !collator.equals(value, profile.getFirstName())) {
                    changedItems.add(String.valueOf(profileBinding.fieldFirstName.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldFirstName.getId()));
                }
                showSaveTextAction();
            }
        });

        profileBinding.fieldLastName.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (profile != null && !collator.equals(value, profile.getLastName())) {
                    changedItems.add(String.valueOf(profileBinding.fieldLastName.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldLastName.getId()));
                }
                showSaveTextAction();
            }
        });

        profileBinding.fieldMonthNumber.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // The stored birth date is split with DatePresenter, so each date part is compared
                // with its own part.
                if (profile != null && !collator.equals(value, DatePresenter.month(profile.getBirthDate()))) {
                    changedItems.add(String.valueOf(profileBinding.fieldMonthNumber.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldMonthNumber.getId()));
                }
                showSaveTextAction();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Two typed characters move focus to the day field, and the day watcher moves on
                // to the year, so the date auto-advances.
                if (s != null && s.length() == 2) {
                    profileBinding.fieldDayNumber.requestFocus();
                }
            }
        });

        profileBinding.fieldDayNumber.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (profile != null && !collator.equals(value, DatePresenter.day(profile.getBirthDate()))) {
                    changedItems.add(String.valueOf(profileBinding.fieldDayNumber.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldDayNumber.getId()));
                }
                showSaveTextAction();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() == 2) {
                    profileBinding.fieldYearField.requestFocus();
                }
            }
        });

        profileBinding.fieldYearField.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (profile != null && !collator.equals(value, DatePresenter.year(profile.getBirthDate()))) {
                    changedItems.add(String.valueOf(profileBinding.fieldYearField.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldYearField.getId()));
                }
                showSaveTextAction();
            }
        });

        profileBinding.fieldAddress1.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (profile != null && !collator.equals(value, profile.getAddress1())) {
                    changedItems.add(String.valueOf(profileBinding.fieldAddress1.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldAddress1.getId()));
                }
                showSaveTextAction();
            }
        });

        profileBinding.fieldAddress2.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (profile != null && !collator.equals(value, profile.getAddress2())) {
                    changedItems.add(String.valueOf(profileBinding.fieldAddress2.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldAddress2.getId()));
                }
                showSaveTextAction();
            }
        });

        profileBinding.fieldCity.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (profile != null && !collator.equals(value, profile.getCity())) {
                    changedItems.add(String.valueOf(profileBinding.fieldCity.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldCity.getId()));
                }
                showSaveTextAction();
            }
        });

        profileBinding.fieldState.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // The stored state is compared in its long form from StatePresenter, and writes
                // made under lockChangeLocation are not counted.
                if (profile != null && !collator.equals(value, StatePresenter.getStateLongOrAsIs(profile.getStateInfo())) && !lockChangeLocation) {
                    changedItems.add(String.valueOf(profileBinding.fieldState.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldState.getId()));
                }
                showSaveTextAction();
            }
        });

        profileBinding.fieldCountry.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // The stored country is made null-safe before comparing, so an empty field against
                // a missing country counts as unchanged.
                if (profile != null && !collator.equals(value, StringUtils.nullSafe(profile.getCountry())) && !lockChangeLocation) {
                    changedItems.add(String.valueOf(profileBinding.fieldCountry.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldCountry.getId()));
                }
                showSaveTextAction();
            }
        });

        profileBinding.fieldLanguage.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                // Compares language codes, not names: the field's name is mapped through
                // languageCodeOf, and the reference is the profile's code while the Realm object
                // is valid, otherwise the app locale.
                String currentLanguage = profile !=null && profile.isValid() ? profile.getPreferedLanguageCode(): preferences.getAppLocale();
                if (!collator.equals(languageCodeOf(value), StringUtils.nullSafe(currentLanguage))) {
                    changedItems.add(String.valueOf(profileBinding.fieldLanguage.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldLanguage.getId()));
                }
                showSaveTextAction();
            }
        });

        profileBinding.fieldZipCode.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (profile != null && !collator.equals(value, profile.getZipCode())) {
                    changedItems.add(String.valueOf(profileBinding.fieldZipCode.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldZipCode.getId()));
                }
                showSaveTextAction();
            }
        });

        profileBinding.fieldEmail.addTextChangedListener(new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                if (profile != null && !collator.equals(value, profile.getEmail())) {
                    changedItems.add(String.valueOf(profileBinding.fieldEmail.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.fieldEmail.getId()));
                }
                showSaveTextAction();
            }
        });


        // Phone numbers are compared as the picker's full number with a plus sign, and the check
        // runs when the picker reports a validity change.
        profileBinding.ccpCellPhone.setPhoneNumberValidityChangeListener(new CountryCodePicker.PhoneNumberValidityChangeListener() {
                @Override
                public void onValidityChanged(boolean isValidNumber) {
                    String value = profileBinding.ccpCellPhone.getFullNumberWithPlus();
                    if (profile != null && !collator.equals(value, profile.getCellPhone())) {
                        changedItems.add(String.valueOf(profileBinding.ccpCellPhone.getId()));
                    } else {
                        changedItems.remove(String.valueOf(profileBinding.ccpCellPhone.getId()));
                    }
                    showSaveTextAction();
                }
            });

        profileBinding.ccpHomePhone.setPhoneNumberValidityChangeListener(new CountryCodePicker.PhoneNumberValidityChangeListener() {
            @Override
            public void onValidityChanged(boolean isValidNumber) {
                String value = profileBinding.ccpHomePhone.getFullNumberWithPlus();
                if (profile != null && !collator.equals(value, profile.getHomePhone())) {
                    changedItems.add(String.valueOf(profileBinding.ccpHomePhone.getId()));
                } else {
                    changedItems.remove(String.valueOf(profileBinding.ccpHomePhone.getId()));
                }
                showSaveTextAction();
            }
        });

        // For the carrier fields, an empty value marks a change and any text clears that mark, so
        // clearing a number enables saving even without a validity change from the picker.
        profileBinding.fieldCellPhone.addTextChangedListener(new ChangeWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    if (TextUtils.isEmpty(value)) {
                        changedItems.add(String.valueOf(profileBinding.fieldCellPhone.getId()));
                    } else {
                        changedItems.remove(String.valueOf(profileBinding.fieldCellPhone.getId()));
                    }
                    showSaveTextAction();
                }
            });

        profileBinding.fieldHomePhone.addTextChangedListener(new ChangeWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    if (TextUtils.isEmpty(value)) {
                        changedItems.add(String.valueOf(profileBinding.fieldHomePhone.getId()));
                    } else {
                        changedItems.remove(String.valueOf(profileBinding.fieldHomePhone.getId()));
                    }
                    showSaveTextAction();
                }
            });
    }

    private void saveActionId(int id) {
    }

    /**
     * Maps a display name to its partner language code, ignoring case; an unknown name, or no
     * partner list, yields the English code "en".
     */
    private String languageCodeOf(String languageName) {
        List<LanguageEntry> languageList = preferences.getPartnerLanguages();
        if (languageList != null) {
            for (LanguageEntry language : languageList) {
                if (languageName.equalsIgnoreCase(language.getName())) {
                    return language.getCode();
                }
            }
        }
        return Locale.ENGLISH.getLanguage();
    }

    /**
     * Records UPLOAD_PHOTO for retry. A removed photo skips the upload and goes straight to
     * sendProfile. Otherwise the local file is shrunk in the background, an upload URL is
     * requested with the file's MIME type, and on status 200 an UploadTask sends the already open
     * stream; any other status closes the stream here.
     */
    private void sendPhoto() {
        operation = PrevOperation.UPLOAD_PHOTO;
        if (isPhotoWasDeleted || "delete".equalsIgnoreCase(newPhotoPath)) {
            sendProfile();
        } else {
            showProgress(true);
            String photoPath = newPhotoPath;
            if (newPhotoPath.contains("file://")) {
                photoPath = newPhotoPath.substring("file://".length());
            }

            new ShrinkPhotoTask(photoPath) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Clears the previous upload descriptor so sendProfile does not attach it if
                    // this upload fails.
                    uploadFull = null;

                }

                @Override
                protected void onPostExecute(String photoPath) {
                    try {
                        final File file = new File(photoPath);
                        String fileExt = FilenameUtils.getExtension(file.getName());
                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                        // The MIME type comes from the file extension, for example jpg gives
                        // image/jpeg; an unknown extension gives null.
                        final String mimeType = myMime.getMimeTypeFromExtension(fileExt);
                        // The stream is opened before the URL request, and on success it passes to
                        // UploadTask.
                        final FileInputStream inputStream = new FileInputStream(file);

                        webApi.requestGetUploadProfilePhotoUrl(profile.getSsoToken(), mimeType,
                                new SessionResponseHandler<UploadUrlResponse>(webApi, UploadUrlResponse.class) {
                                    @Override
                                    public void onResponse(int statusCode, UploadUrlResponse data, ErrorResponse errorResponse, Throwable error) {
                                        super.onResponse(statusCode, data, errorResponse, error);
                                        if (statusCode == HttpURLConnection.HTTP_OK) {
                                            UploadTask uploadTask = new UploadTask(inputStream, data, mimeType);
                                            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } else {
                                            FileUtils.close(inputStream);
                                            showProgress(false);
                                            navigator.showErrorNotification(errorResponse);
                                        }
                                    }
                                });
                    } catch (FileNotFoundException e) {
                        showProgress(false);
                        Logger.w(e);
                        navigator.showNotification(e.getMessage());
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }
    }

    /**
     * Which request a retry should repeat.
     */
    private enum PrevOperation {
        UPLOAD_PHOTO, UPLOAD_PROFILE, GET_PROFILE
    }

    /**
     * Checks the radio button that matches the stored sex, where -1 (neither matches) clears the
     * group. The call is skipped when the checked id is already right.
     */
    private void setSex() {
        if (profile == null) {
            return;
        }
        int sexCheckIdOld = profileBinding.fieldSex.getCheckedRadioButtonId();
        int sexCheckIdNew = -1;
        if (SexPresenter.isMale(profile.getSex())) {
            sexCheckIdNew = R.id.sex_male;
        } else if (SexPresenter.isFemale(profile.getSex())) {
            sexCheckIdNew = R.id.sex_female;
        }

        if (sexCheckIdNew != sexCheckIdOld) {
            profileBinding.fieldSex.check(sexCheckIdNew);
        }
    }

    /**
     * Builds the request from the visible fields rather than the stored profile and sends it; the
     * reply arrives as a ProfileSaveResponse event. UPLOAD_PROFILE is recorded for retry.
     */
    private void sendProfile() {
        showProgress(true);
        int sexCheckId = profileBinding.fieldSex.getCheckedRadioButtonId();
        // Sent as an empty string when no sex is checked.
        String sex = "";

        if (sexCheckId == R.id.sex_male) {
            sex = "Male";
        } else if (sexCheckId == R.id.sex_female) {
            sex = "Female";
        }

        // The birth date is assembled from the three date fields by ViewUtils.parseDate.
        String birthDate = ViewUtils.parseDate(profileBinding.fieldMonthNumber, profileBinding.fieldDayNumber, profileBinding.fieldYearField);

        ProfileData profileData = new ProfileData();
        profileData.setFirstName(profileBinding.fieldFirstName.getText().toString());
        profileData.setLastName(profileBinding.fieldLastName.getText().toString());
        profileData.setEmail(profileBinding.fieldEmail.getText().toString());
        String carrierCellNumber = profileBinding.fieldCellPhone.getText().toString();
        // A phone number is sent only when its carrier field has text, using the picker's full
        // number with a plus sign; otherwise an empty string clears it.
        if (!TextUtils.isEmpty(carrierCellNumber)) {
            profileData.setCellPhone(profileBinding.ccpCellPhone.getFullNumberWithPlusOrEmpty());
        } else {
            profileData.setCellPhone("");
        }

        String carrierHomeNumber = profileBinding.fieldHomePhone.getText().toString();
        if (!TextUtils.isEmpty(carrierHomeNumber)) {
            profileData.setHomePhone(profileBinding.ccpHomePhone.getFullNumberWithPlusOrEmpty());
        } else {
            profileData.setHomePhone("");
        }
        profileData.setAddress1(profileBinding.fieldAddress1.getText().toString());
        profileData.setAddress2(profileBinding.fieldAddress2.getText().toString());
        profileData.setCity(profileBinding.fieldCity.getText().toString());
        profileData.setZipCode(profileBinding.fieldZipCode.getText().toString());
        profileData.setState(profileBinding.fieldState.getText().toString());
        profileData.setCountry(profileBinding.fieldCountry.getText().toString());
        String selectedLanguage = profileBinding.fieldLanguage.getText().toString();
        // The language code defaults to "en" and is replaced by the code of the partner language
        // whose name matches the field, the same rule languageCodeOf applies.
        String selectedLanguageLocale = Locale.ENGLISH.getLanguage();
        List<LanguageEntry> languageList = preferences.getPartnerLanguages();

        if (languageList != null && !languageList.isEmpty()) {
            for(LanguageEntry language: languageList) {
                if (selectedLanguage.equalsIgnoreCase(language.getName())) {
                    selectedLanguageLocale = language.getCode();
                    break;
                }
            }
        }

        profileData.setPreferedLanguageCode(selectedLanguageLocale);

        profileData.setSex(sex);
        profileData.setBirthDate(birthDate);

        String photoUrl = StringUtils.nullSafe(newPhotoPath);
        if (isPhotoWasDeleted || photoUrl.equalsIgnoreCase("delete")) {
            profileData.setPhotoUrl("delete");

        } else if (photoUrl.startsWith("https://") || photoUrl.startsWith("http://")) {
            profileData.setPhotoUrl(StringUtils.removeHttpPrefix(photoUrl));

        } else {
            profileData.setPhotoUrl("");
        }
        operation = PrevOperation.UPLOAD_PROFILE;
        isPhotoSave = true;
        // With an upload descriptor from UploadResponse, the data is wrapped in a
        // ProfileDataBlackwell that carries it; otherwise plain ProfileData is sent.
        if (uploadFull == null) {
            webApi.requestSaveProfile(profile.getUsername(), profile.getPassword(), preferences.getPartnerId(), profile.getSsoToken(), profileData);
        } else {
            ProfileDataBlackwell profileDataBlackwell = new ProfileDataBlackwell(profileData);

            profileDataBlackwell.setUploadPhotoFull(uploadFull);
            webApi.requestSaveProfile(profile.getUsername(), profile.getPassword(), preferences.getPartnerId(), profile.getSsoToken(), profileDataBlackwell);
        }
    }

    /**
     * Shows or hides the photo chooser overlay. While it is shown, scrolling is disabled and the
     * view returns to the top, the photo container is drawn in a hardware layer with
     * greyScalePaint, and the remove action follows the photo's visibility.
     */
    private void showTakePhotoActions(boolean isChoose) {
        profileBinding.scroller1.setScrollingEnabled(!isChoose);
        if (isChoose) {
            profileBinding.fotoContainer.setLayerType(View.LAYER_TYPE_HARDWARE,greyScalePaint);
            profileBinding.takePhotoActions.setVisibility(View.VISIBLE);
            profileBinding.bottomBarPhotoDisable.setVisibility(View.VISIBLE);
            profileBinding.removePhoto.setVisibility(profileBinding.profileFoto.getVisibility());
            if (profileBinding.scroller1.getScrollY() != 0) {
                profileBinding.scroller1.smoothScrollTo(0, 0);
            }
        } else {
            profileBinding.fotoContainer.setLayerType(View.LAYER_TYPE_NONE,null);
            profileBinding.takePhotoActions.setVisibility(View.GONE);
            profileBinding.bottomBarPhotoDisable.setVisibility(View.GONE);
        }
        configureDecor();
    }

    private void setPhoto(String photoOfUrl) {
        if (TextUtils.isEmpty(photoOfUrl) || "delete".equalsIgnoreCase(photoOfUrl)) {
            profileBinding.profileFoto.setImageBitmap(null);
            profileBinding.profileFoto.setVisibility(View.GONE);
            profileBinding.photoIndicator.setVisibility(View.GONE);
            profileBinding.addPhotoIcon.setVisibility(View.VISIBLE);
            profileBinding.addPhotoHint.setVisibility(View.VISIBLE);
            profileBinding.removePhoto.setVisibility(profileBinding.profileFoto.getVisibility());
            configureDecor();
            return;
        }

        if (!photoOfUrl.startsWith("http://") && !photoOfUrl.startsWith("https://") && !photoOfUrl.startsWith("file://")) {
            photoOfUrl = "https://" + photoOfUrl + "&token=" + profile.getSsoToken();
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();

        imageLoader.displayImage(photoOfUrl, profileBinding.profileFoto, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                profileBinding.profileFoto.setImageBitmap(null);
                profileBinding.profileFoto.setVisibility(View.GONE);
                profileBinding.photoIndicator.setVisibility(View.GONE);
                profileBinding.addPhotoIcon.setVisibility(View.VISIBLE);
                profileBinding.addPhotoHint.setVisibility(View.VISIBLE);
                configureDecor();
                showTakePhotoActions(false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                profileBinding.profileFoto.setVisibility(View.VISIBLE);
                profileBinding.photoIndicator.setVisibility(View.VISIBLE);
                profileBinding.addPhotoIcon.setVisibility(View.GONE);
                profileBinding.addPhotoHint.setVisibility(View.GONE);
                configureDecor();
                showTakePhotoActions(false);
            }
        });
    }

    /**
     * The photo indicator and its backdrop appear only for a valid profile with a real photo
     * reference, meaning one that is neither empty nor "delete". The backdrop color depends on
     * whether the chooser overlay is open.
     */
    private void configureDecor() {
        if (profile == null) {
            profileBinding.photoIndicator.setVisibility(View.GONE);
            profileBinding.fotoDecorBg.setVisibility(View.GONE);
        } else if (!profile.isValid() || TextUtils.isEmpty(newPhotoPath) || "delete".equals(newPhotoPath)) {
            profileBinding.photoIndicator.setVisibility(View.GONE);
            profileBinding.fotoDecorBg.setVisibility(View.GONE);
        } else {
            profileBinding.photoIndicator.setVisibility(View.VISIBLE);
            profileBinding.fotoDecorBg.setVisibility(View.VISIBLE);

            if (profileBinding.takePhotoActions.getVisibility() == View.VISIBLE) {
                profileBinding.fotoDecorBg.setBackgroundColor(-R.anim.abc_fade_in);
            } else {
                profileBinding.fotoDecorBg.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Besides the global progress indicator, this hides the keyboard, toggles the call banner and
     * stops the swipe spinner. It is called with false on every reply, so the spinner stops at the
     * first response.
     */
    @Override
    public void showProgress(boolean isShow) {
        ViewUtils.hideKeyboard(activity);
        if (navigator != null) {
            navigator.disableCallBanner(isShow);
        }
        profileBinding.refresher.setRefreshing(false);
        showGlobalProgress(isShow);
    }

    /**
     * A true argument means there are edits, and it is then reduced to the brief validation
     * result, so only edits that pass enable the button; for example, a change that leaves the
     * first name empty keeps it disabled. textChanged keeps the raw argument, so onRefresh still
     * warns, and the button is updated only when the state flips.
     */
    private void showSaveAction(boolean showSave) {
        Logger.d("showSaveAction %s",showSave);
        textChanged = showSave;
        if (showSave) {
            isChangedByUser = true;
            showSave = Validator.validateBriefly(validators);
        }
        if (isSaveActionShown != showSave) {
            isSaveActionShown = showSave;
            profileBinding.btnConfirmProf.setEnabled(showSave);
        }
    }

    /**
     * Edits exist when any field is in changedItems or the photo was changed or removed.
     */
    private void showSaveTextAction() {
        Logger.d("showSaveTextAction changedItems.size () = %s",changedItems.size());
        showSaveAction(!changedItems.isEmpty() || photoChanged || isPhotoWasDeleted);
    }

    @Override
    public String getSaveName() {
        return PROFILE_FRAGMENT;
    }

    /**
     * Reapplies the theme colors and wraps each field in an EditTextBehaviour with the profile
     * field background. The boolean differs per field, and for the zip field it follows the tablet
     * resource flag.
     */
    @Override
    public void updateViewColors() {
        super.updateViewColors();
        ViewUtils.setAccentColor(profileBinding.addPhotoIcon, true);
        ViewUtils.setRadioButtonPrimaryColor(profileBinding.sexMale);
        ViewUtils.setRadioButtonPrimaryColor(profileBinding.sexFemale);
        ViewUtils.setButtonAccentColor(profileBinding.btnConfirmProf, true);
        ViewUtils.setPrimaryColor(profileBinding.photoIndicator, false);
        final boolean isTablet = getResources().getBoolean(R.bool.is_tablet);

        new EditTextBehaviour(profileBinding.fieldFirstName, true, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldLastName, true, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldMonthNumber, false, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldDayNumber, false, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldYearField, false, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldAddress1, true, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldAddress2, true, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldCity, true, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldCountry, false, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldState, false, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldLanguage, false, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldZipCode, isTablet, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldEmail, true, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldCellPhone, true, R.drawable.profile_field_bg);
        new EditTextBehaviour(profileBinding.fieldHomePhone, true, R.drawable.profile_field_bg);
    }
}
