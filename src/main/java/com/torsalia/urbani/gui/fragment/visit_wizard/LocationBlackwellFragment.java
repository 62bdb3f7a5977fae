/*
 * A visit-wizard step that collects where a visit takes place: a facility picked from a server
 * list, or a street address with country, state, city and zip. onCreate loads the stored profile
 * and visit, onCreateView fills the fields from the visit's facility data or the profile address,
 * onViewCreated asks the server for facilities, and the response decides which sections of the
 * layout show. Country, state and facility fields open picker screens whose results come back
 * through onActivityResult, and two flags record whether country and state were locked to the
 * chosen facility. goNext runs every validator, writes the fields and flags to the visit and moves
 * on to the next wizard step.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.bus.UpdateLocationVisibilityEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.EditTextWithFont;
import com.torsalia.urbani.model.FacilitiesModel;
import com.torsalia.urbani.model.FacilitiesResult;
import com.torsalia.urbani.model.json.CountriesList;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.StatesList;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.presenter.StatePresenter;
import com.torsalia.urbani.utils.ChangeWatcher;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.IntentUtils;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.FullnessValidator;
import com.torsalia.urbani.validator.OnInvalidFieldListener;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.validator.ZipCodeValidator;
import com.torsalia.urbani.web.BaseResponseHandler;
import com.torsalia.urbani.web.bus.GetFacilitiesResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class LocationBlackwellFragment extends BaseFragment implements OnInvalidFieldListener, View.OnClickListener {

    /**
     * Returned as this fragment's save name and also appears in the debug log text of the
     * visibility event handler.
     */
    public static final String CURRENT_LOCATION_FRAGMENT = "CurrentLocationFragment";

    private EditTextWithFont etAddress1;
    private EditTextWithFont etAddress2;
    private EditTextWithFont editTextLocation;
    private EditTextWithFont etCity;
    private EditTextWithFont etZipCode;

    private Button buttonConfirm;
    private Button buttonDifferentLocation;

    private EditText fieldCountry;
    private EditText fieldState;
    private TextView fieldLocationError;
    private TextView fieldCountryError;
    private TextView fieldStateError;
    private TextView fieldZipError;
    private TextView fieldStateHint;
    private TextView fieldCountryHint;
    private TextView tvPageTitle;
    private TextView fieldVisitAddress;

    private ChangeWatcher changeWatcherCountry;
    private ChangeWatcher changeWatcherState;
    private ChangeWatcher changeWatcherCity;
    private ChangeWatcher changeWatcherZip;

    /**
     * Facility chosen in the picker or rebuilt from the visit; null when the user has not picked
     * one, and passed as-is to updateVisitLocation on confirm.
     */
    private FacilitiesModel mSelectedFacility;

    private View rootView;

    /**
     * Created once per view by setZipParams and kept out of the general list checks only by
     * reference; showSaveAction treats a null value as not valid.
     */
    private ZipCodeValidator zipValidator;
    /**
     * Holds the country and state fullness checks, the zip check and, when the server returns two
     * or more facilities, a location fullness check; goNext validates all of them together.
     */
    private final ArrayList<Validator> validators = new ArrayList<>();
    /**
     * Starts true so the first onResume wires click listeners and validators; onDestroyView sets
     * it back so a recreated view gets wired again, while a plain pause and resume does not add
     * duplicates.
     */
    private boolean viewWasDestroyed = true;
    /**
     * Last enabled state applied to the confirm button, so showSaveAction only touches the button
     * when the result changes.
     */
    private boolean isSaveActionShown;

    private Profile profile;
    private Visit visit;
    /**
     * True while the country field holds the facility's country and is locked; onResume then skips
     * its click listener and goNext stores the flag on the visit.
     */
    private boolean visitUsedFacilityCountry;
    /**
     * Same as the country flag, for the state field and the facility's region.
     */
    private boolean visitUsedFacilityState;

    /**
     * Size of the last successful facility list, or 0 when the response had no data;
     * switchToCustomLocation shows the facility row only when it is above 1.
     */
    private int facilitiesCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both objects are held for the fragment's life and cleared in onDestroy; the lifecycle
        // methods and callbacks below use them without null checks.
        profile = realmHelper.getProfile();
        visit = realmHelper.getVisit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_location_blackwell, container, false);

        Toolbar toolbar = ViewUtils.find(rootView, R.id.toolbar);
        setupActionBar(toolbar);

        fieldVisitAddress = ViewUtils.find(rootView, R.id.visit_address);
        editTextLocation = ViewUtils.find(rootView, R.id.etLocation);
        etAddress1 = ViewUtils.find(rootView, R.id.field_address1);
        etAddress2 = ViewUtils.find(rootView, R.id.field_address2);
        etCity = ViewUtils.find(rootView, R.id.field_city);
        etZipCode = ViewUtils.find(rootView, R.id.field_zip_code);
        fieldCountry = ViewUtils.find(rootView, R.id.field_country);
        fieldState = ViewUtils.find(rootView, R.id.field_state);

        fieldLocationError = ViewUtils.find(rootView, R.id.field_location_error);
        fieldCountryError = ViewUtils.find(rootView, R.id.field_country_error);
        fieldStateError = ViewUtils.find(rootView, R.id.field_state_error);
        fieldZipError = ViewUtils.find(rootView, R.id.field_zip_code_error);
        tvPageTitle = ViewUtils.find(rootView, R.id.tvTitle);
        fieldStateHint = ViewUtils.find(rootView, R.id.field_state_hint);
        fieldCountryHint = ViewUtils.find(rootView, R.id.field_country_hint);
        TextView fieldLocationHint = ViewUtils.find(rootView, R.id.field_location_hint);
        TextView fieldCityHint = ViewUtils.find(rootView, R.id.field_city_hint);
        TextView fieldZipHint = ViewUtils.find(rootView, R.id.field_zip_code_hint);
        TextView fieldAddressHint1 = ViewUtils.find(rootView, R.id.field_address1_hint);
        TextView fieldAddressHint2 = ViewUtils.find(rootView, R.id.field_address2_hint);

        // Country, state and location get true and the free-text address fields get false; the
        // facility branches later rebind country and state with false while they are locked.
        ViewUtils.bindTextToHint(fieldCountry, fieldCountryHint, true);
        ViewUtils.bindTextToHint(fieldState, fieldStateHint, true);
        ViewUtils.bindTextToHint(editTextLocation, fieldLocationHint, true);
        ViewUtils.bindTextToHint(etAddress1, fieldAddressHint1, false);
        ViewUtils.bindTextToHint(etAddress2, fieldAddressHint2, false);
        ViewUtils.bindTextToHint(etCity, fieldCityHint, false);
        ViewUtils.bindTextToHint(etZipCode, fieldZipHint, false);

        // TYPE_NULL keeps the soft keyboard from opening on these three fields, which are filled
        // only through picker screens started from onClick.
        fieldState.setInputType(InputType.TYPE_NULL);
        fieldCountry.setInputType(InputType.TYPE_NULL);
        editTextLocation.setInputType(InputType.TYPE_NULL);

        buttonConfirm = ViewUtils.find(rootView, R.id.btnNext);
        buttonDifferentLocation = ViewUtils.find(rootView, R.id.different_location_btn);

        // Any country change clears the current notification and rechecks the confirm button.
        changeWatcherCountry = new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onFieldValid();
                showSaveAction(true);
            }
        };

        changeWatcherState = new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                showSaveAction(true);
            }
        };

        // Changing the city wipes the zip code saved on the visit; the zip watcher writes it again
        // as soon as the zip field changes.
        changeWatcherCity = new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                realmHelper.updateVisitZipCode(visit, "");
                showSaveAction(true);
            }
        };

        // Saves every zip edit straight to the visit, not only on confirm.
        changeWatcherZip = new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                showSaveAction(true);
                realmHelper.updateVisitZipCode(visit, s.toString());
            }
        };

        // Fields are prefilled only on a fresh start; on recreation the views restore their own
        // text, and the watchers are attached after this block so prefilling does not fire them.
        if (savedInstanceState == null) {
            // A visit that already holds state, country and facility name is treated as having a
            // facility; all three must be non-empty, otherwise the profile address is used.
            if (!TextUtils.isEmpty(visit.getState()) && !TextUtils.isEmpty(visit.getCountry())
                    && !TextUtils.isEmpty(visit.getFacilityName())) {
                this.mSelectedFacility = new FacilitiesModel(visit);

                // set country / state
                if (!TextUtils.isEmpty(this.mSelectedFacility.getCountry())) {
                    fieldCountry.setText(this.mSelectedFacility.getCountry());
                    // The lock flags are read from the visit only when the facility has a country,
                    // so a facility without one leaves both flags false and both fields editable.
                    visitUsedFacilityCountry = visit.isUsedFacilityCountry();
                    visitUsedFacilityState = visit.isUsedFacilityState();
                    setFieldEditable(fieldCountry, !visitUsedFacilityCountry);
                    ViewUtils.bindTextToHint(fieldCountry, fieldCountryHint, !visitUsedFacilityCountry);

                    if (!TextUtils.isEmpty(this.mSelectedFacility.getRegion())) {
                        fieldState.setText(this.mSelectedFacility.getRegion());
                        setFieldEditable(fieldState, !visitUsedFacilityState);
                        ViewUtils.bindTextToHint(fieldState, fieldStateHint, !visitUsedFacilityState);
                    } else {
                        fieldState.setText("");
                    }
                }

                etAddress1.setText(StringUtils.nullSafe(visit.getFacilityAddress1()));
                etAddress2.setText(StringUtils.nullSafe(visit.getFacilityAddress2()));

                etCity.setText(StringUtils.nullSafe(visit.getCity()));
                etZipCode.setText(StringUtils.nullSafe(visit.getZipCode()));

                fieldVisitAddress.setText(StringUtils.getVisitAddress(visit));
            } else {
                etAddress1.setText(StringUtils.nullSafe(profile.getAddress1()));
                etAddress2.setText(StringUtils.nullSafe(profile.getAddress2()));

                fieldCountry.setText(StringUtils.nullSafe(profile.getCountry()));
                // The profile's state info is passed through StatePresenter.getStateLongOrAsIs
                // before display; the visit branch above shows the facility region unchanged.
                fieldState.setText(StatePresenter.getStateLongOrAsIs(StringUtils.nullSafe(profile.getStateInfo())));

                etCity.setText(StringUtils.nullSafe(profile.getCity()));
                etZipCode.setText(StringUtils.nullSafe(profile.getZipCode()));

                fieldVisitAddress.setText(StringUtils.getProfileAddress(profile));
            }

            // The location field is set from the visit in both branches, so after the profile
            // branch it holds whatever facility name the visit has, possibly empty.
            editTextLocation.setText(StringUtils.nullSafe(visit.getFacilityName()));
        }

        ViewUtils.find(rootView, R.id.btnBack).setVisibility(View.INVISIBLE);

        fieldCountry.addTextChangedListener(changeWatcherCountry);
        fieldState.addTextChangedListener(changeWatcherState);
        etCity.addTextChangedListener(changeWatcherCity);
        etZipCode.addTextChangedListener(changeWatcherZip);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subscribes to the event bus before the request so the GetFacilitiesResponse is delivered
        // to onEventMainThread; onDestroyView unsubscribes.
        webApi.subscribe(this);
        // false means the response only decides which layout sections show, instead of opening the
        // facility picker.
        getFacilities(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the location step has been switched off, the stored visit location is cleared, a
        // toast explains why, and the wizard returns to step 1 without wiring this view.
        if (preferences.isLocationHidden()) {
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();

            realmHelper.updateVisitLocation(visit, null, "", "", "", "",
                    "", "");
            navigator.gotoVisitStep1(false);
            return;
        }

        if (viewWasDestroyed) {
            viewWasDestroyed = false;

            // A locked country or state gets no click listener, so tapping it cannot open a
            // picker.
            if (!visitUsedFacilityCountry) {
                fieldCountry.setOnClickListener(this);
            }
            editTextLocation.setOnClickListener(this);
            if (!visitUsedFacilityState) {
                fieldState.setOnClickListener(this);
            }
            buttonConfirm.setOnClickListener(this);
            buttonDifferentLocation.setOnClickListener(this);

            validators.add(new FullnessValidator(fieldCountry, fieldCountryError, this,
                    R.string.country, R.string.profile_field_error));
            validators.add(new FullnessValidator(fieldState, fieldStateError, this,
                    R.string.state, R.string.profile_field_error));

            setZipParams();
        }

        // Runs the full validation on every resume so error texts reflect the current field
        // values, then recomputes the confirm button.
        Validator.validate(validators);

        showSaveAction(true);
    }

    @Override
    public void onClick(View v) {
        // Every tap first removes any notification, so a stale error does not stay over a new
        // picker or navigation.
        onFieldValid();

        switch (v.getId()) {
            case R.id.btnNext:
                goNext();
                break;

            case R.id.field_state:
                getStatesAndGo();
                break;

            case R.id.field_country:
                getCountriesAndGo();
                break;

            case R.id.etLocation:
                getFacilities(true);
                break;

            case R.id.different_location_btn:
                switchToCustomLocation();
                break;

            default:
                break;
        }
    }

    /**
     * Moves from the "is this your address" view to the editable address form; the facility row
     * appears only when more than one facility was returned, e.g. with 1 facility it stays hidden.
     */
    private void switchToCustomLocation() {
        tvPageTitle.setText(R.string.location_title);
        ViewUtils.find(rootView, R.id.vDifferentLocation).setVisibility(View.GONE);
        ViewUtils.find(rootView, R.id.vProfileAddress).setVisibility(View.GONE);
        ViewUtils.find(rootView, R.id.vCustomLocation).setVisibility(View.VISIBLE);
        if (facilitiesCount > 1) {
            ViewUtils.find(rootView, R.id.vFacility).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The showList flag is sent with the request and read back from the response, so one handler
     * serves both the startup call and a tap on the location field.
     */
    private void getFacilities(boolean showList) {
        if (Application.hasInetConnection()) {
            showProgress(true);
            onFieldValid();
            webApi.requestFacilities(profile.getSsoToken(), preferences.getPartnerId(),
                    showList);
            // The bottom bar shadow is hidden while the request runs and shown again only when the
            // response fails.
            ViewUtils.find(rootView, R.id.bottomBarShadow).setVisibility(View.GONE);
        } else {
            navigator.showInetNotification();
        }
    }

    /**
     * Handles both kinds of facility request. Example: a 200 response with 3 facilities and
     * showList false reveals the main layout; if the visit holds no facility the facility row is
     * shown with the location title, and a location fullness check is added.
     */
    @SuppressWarnings({"unused", "UnusedParameters"})
    public void onEventMainThread(GetFacilitiesResponse getFacilitiesResponse) {
        showProgress(false);
        int statusCode = getFacilitiesResponse.statusCode;
        FacilitiesResult data = getFacilitiesResponse.data;
        boolean showList = getFacilitiesResponse.isShowList();
        if (statusCode == HttpURLConnection.HTTP_OK) { // ok
            // A missing body or list counts as 0 facilities rather than failing.
            facilitiesCount = data != null && data.getFacilities() != null ? data.getFacilities().size() : 0;
            if (showList) {
                if (facilitiesCount > 0) {
                    ArrayList<FacilitiesModel> facilities = data.getFacilities();
                    FacilitiesModel selectedFacility = mSelectedFacility;
                    // Preselects the facility chosen in this session if any, otherwise the
                    // facility id stored on the visit.
                    String selectedFacilityId = selectedFacility == null ? visit.getFacilityId() : selectedFacility.getId();
                    IntentUtils.dispatchPickFacilityIntent(this, facilities, selectedFacilityId);
                } else {
                    // An empty list on a picker request is reported through the response's error
                    // notification instead of opening an empty picker.
                    navigator.showErrorNotification(getFacilitiesResponse.errorResponse);
                }
            } else {
                // With 0 or 1 facility no choice is needed: the profile address question is shown
                // and any facility stored on the visit is removed.
                if (facilitiesCount < 2) {
                    tvPageTitle.setText(R.string.current_address_question);
                    ViewUtils.find(rootView, R.id.vDifferentLocation).setVisibility(View.VISIBLE);
                    ViewUtils.find(rootView, R.id.vProfileAddress).setVisibility(View.VISIBLE);
                    ViewUtils.find(rootView, R.id.vFacility).setVisibility(View.GONE);
                    ViewUtils.find(rootView, R.id.main_layout).setVisibility(View.VISIBLE);
                    realmHelper.clearVisitFacility(visit);
                } else {
                    // Uses the same state, country and facility name test as onCreateView, so a
                    // visit that already has a facility starts on the address question rather than
                    // the facility form.
                    if (!TextUtils.isEmpty(visit.getState()) && !TextUtils.isEmpty(visit.getCountry())
                            && !TextUtils.isEmpty(visit.getFacilityName())) {
                        tvPageTitle.setText(R.string.current_address_question);
                        ViewUtils.find(rootView, R.id.vDifferentLocation).setVisibility(View.VISIBLE);
                        ViewUtils.find(rootView, R.id.vProfileAddress).setVisibility(View.VISIBLE);
                        ViewUtils.find(rootView, R.id.vFacility).setVisibility(View.GONE);
                    } else {
                        tvPageTitle.setText(R.string.location_title);
                        ViewUtils.find(rootView, R.id.vDifferentLocation).setVisibility(View.GONE);
                        ViewUtils.find(rootView, R.id.vProfileAddress).setVisibility(View.GONE);
                        ViewUtils.find(rootView, R.id.vFacility).setVisibility(View.VISIBLE);
                    }

                    ViewUtils.find(rootView, R.id.main_layout).setVisibility(View.VISIBLE);
                    // Adds a validator that requires a location to be entered, so goNext fails
                    // until a facility is picked.
                    validators.add(new FullnessValidator(editTextLocation, fieldLocationError, this,
                            R.string.location_title, R.string.profile_field_error));
                }
            }
        } else { // smth went wrong
            ViewUtils.find(rootView, R.id.bottomBarShadow).setVisibility(View.VISIBLE);
            // The second argument is the inverse of showList, so the startup request and a picker
            // request pass opposite values to the notification.
            navigator.showErrorNotification(getFacilitiesResponse.errorResponse, !showList, true);
        }
    }

    @Override
    public void onEventMainThread(RetryEvent ignored) {
        // A retry repeats the startup request, without opening the picker.
        getFacilities(false);
    }

    /**
     * Loads the states of the country currently in the country field and opens the state picker
     * with the current country and state so it can mark the present choice.
     */
    private void getStatesAndGo() {
        getStates(new BaseResponseHandler<StatesList>(webApi.gson, StatesList.class) {
            @Override
            public void onResponse(int statusCode, StatesList data, ErrorResponse errorResponse, Throwable error) {
                showProgress(false);
                // The picker opens only on a 200 response with a non-empty list; any other
                // outcome, including an empty list, shows the error notification.
                if (statusCode == HttpURLConnection.HTTP_OK && data != null && data.getStatesList() != null && !data.getStatesList().isEmpty()) {
                    String country = fieldCountry.getText().toString();
                    String state = fieldState.getText().toString();
                    IntentUtils.dispatchPickStateIntent(LocationBlackwellFragment.this, data.getStatesList(), country, state);
                } else {
                    navigator.showErrorNotification(errorResponse);
                }
            }
        });
    }

    /**
     * Loads the country list and opens the country picker with the current country preselected; a
     * failed or empty response shows the error notification.
     */
    private void getCountriesAndGo() {
        getCountries(new BaseResponseHandler<CountriesList>(webApi.gson, CountriesList.class) {
            @Override
            public void onResponse(int statusCode, CountriesList data, ErrorResponse errorResponse, Throwable error) {
                showProgress(false);
                if (statusCode == HttpURLConnection.HTTP_OK && data != null && data.getCountriesList() != null && !data.getCountriesList().isEmpty()) {
                    String country = fieldCountry.getText().toString();
                    IntentUtils.dispatchPickCountryIntent(LocationBlackwellFragment.this, data.getCountriesList(), country);
                } else {
                    navigator.showErrorNotification(errorResponse);
                }
            }
        });
    }

    /**
     * Without a connection the progress indicator is turned off and the offline notification
     * shown, so no request is sent and the handler is never called.
     */
    private void getCountries(BaseResponseHandler<CountriesList> handler) {
        if (Application.hasInetConnection()) {
            navigator.removeNotification();
            showProgress(true);
            webApi.requestCountriesList(profile.getUsername(), handler);
        } else {
            showProgress(false);
            navigator.showInetNotification();
        }
    }

    private void getStates(BaseResponseHandler<StatesList> handler) {
        if (Application.hasInetConnection()) {
            navigator.removeNotification();
            showProgress(true);
            // The request uses the country field's text, so an empty country field sends an empty
            // country.
            webApi.requestStatesList(fieldCountry.getText().toString(), profile.getUsername(), handler);
        } else {
            showProgress(false);
            navigator.showInetNotification();
        }
    }

    /**
     * Reacts to the location step being switched off while this screen exists: the toast appears
     * only if the main activity is visible, but the visit location is always cleared and the
     * wizard always returns to step 1.
     */
    public void onEventMainThread(UpdateLocationVisibilityEvent visibilityEvent) {
        Logger.d("CurrentLocationFragment UpdateLocationVisibilityEvent isHidden = %s", visibilityEvent != null ? visibilityEvent.isHidden : null);
        if (MainActivity.isActivityVisible()) {
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
        }

        realmHelper.updateVisitLocation(visit, null, "", "", "", "", "", "");
        navigator.gotoVisitStep1(false);
    }

    /**
     * Undoes the view wiring done in onCreateView and onResume; setting viewWasDestroyed lets the
     * next onResume wire a new view.
     */
    @Override
    public void onDestroyView() {
        webApi.unsubscribe(this);
        Validator.dispose(validators);
        // Dropping the reference makes setZipParams build a new zip validator for the next view
        // instead of reusing one bound to the old field.
        zipValidator = null;

        fieldCountry.setOnClickListener(null);
        editTextLocation.setOnClickListener(null);
        fieldState.setOnClickListener(null);
        buttonConfirm.setOnClickListener(null);

        viewWasDestroyed = true;

        fieldCountry.removeTextChangedListener(changeWatcherCountry);
        fieldState.removeTextChangedListener(changeWatcherState);
        etCity.removeTextChangedListener(changeWatcherCity);
        etZipCode.removeTextChangedListener(changeWatcherZip);

        changeWatcherCountry = null;
        changeWatcherState = null;
        changeWatcherCity = null;
        changeWatcherZip = null;

        showProgress(false);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releases the stored visit and profile; any later callback that uses them would hit null.
        visit = null;
        profile = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button opens the side bar instead of going back.
            case android.R.id.home: {
                navigator.openSideBar();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled picker, change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case IntentUtils.REQUEST_COUNTRY: // country picked
                    if (data != null) {
                        String countryExtra = data.getStringExtra("CURRENT_COUNTRY_NAME_EXTRA");

                        // A country equal to the current one, ignoring case, is ignored, so
                        // re-picking the same country keeps the state field.
                        if (!TextUtils.isEmpty(countryExtra)
                                && !countryExtra.equalsIgnoreCase(fieldCountry.getText().toString())) {
                            // Number of states the picker reports for the country, 0 when the
                            // extra is missing.
                            int statesCount = data.getIntExtra("CURRENT_COUNTRY_STATES_NUM_EXTRA", 0);

                            fieldCountry.setText(countryExtra);
                            visitUsedFacilityCountry = false;
                            visitUsedFacilityState = false;

                            // Example: a country with 5 states empties the state field so the user
                            // must pick one; a country with 0 or 1 state copies the country name
                            // into the state field so the state check passes.
                            if (statesCount > 1) {
                                fieldState.setText("");
                            } else {
                                fieldState.setText(countryExtra);
                            }

                            fieldState.setEnabled(true);
                            // The zip keyboard and US mode follow the new country, and the zip
                            // check is rerun at once since the old zip may no longer fit.
                            setZipParams();
                            Validator.validate(zipValidator);
                        }
                    }
                    break;

                case IntentUtils.REQUEST_STATE: // state picked
                    if (data != null){
                        String stateInfo = data.getStringExtra("STATE_INFO_EXTRA");

                        if (!TextUtils.isEmpty(stateInfo)
                                && !stateInfo.equalsIgnoreCase(fieldState.getText().toString())) {
                            fieldState.setText(stateInfo);
                            // A state chosen by hand means the state no longer comes from the
                            // facility.
                            visitUsedFacilityState = false;
                        }
                    }
                    break;

                case IntentUtils.REQUEST_FACILITIES: // facility picked
                    if (data != null) {
                        // The picker returns a parcelable facility; the rest of this case runs
                        // only when it is present and its name differs from the location field,
                        // ignoring case.
                        this.mSelectedFacility = data.getParcelableExtra("FACILITY_INFO_EXTRA");
                        if (mSelectedFacility != null
                                && !StringUtils.nullSafe(mSelectedFacility.getName())
                                    .equalsIgnoreCase(editTextLocation.getText().toString())) {

                            editTextLocation.setText(StringUtils.nullSafe(mSelectedFacility.getName()));

                            // When the facility's country and region both equal the profile's, the
                            // profile address is used and country and state stay editable;
                            // otherwise the facility's own address is used.
                            if (TextUtils.equals(mSelectedFacility.getCountry(), profile.getCountry())
                                    && TextUtils.equals(mSelectedFacility.getRegion(), profile.getStateInfo())) {
                                etAddress1.setText(StringUtils.nullSafe(profile.getAddress1()));
                                etAddress2.setText(StringUtils.nullSafe(profile.getAddress2()));

                                fieldCountry.setText(StringUtils.nullSafe(profile.getCountry()));
                                fieldState.setText(StringUtils.nullSafe(profile.getStateInfo()));
                                setFieldEditable(fieldCountry, true);
                                ViewUtils.bindTextToHint(fieldCountry, fieldCountryHint, true);
                                setFieldEditable(fieldState, true);
                                ViewUtils.bindTextToHint(fieldState, fieldStateHint, true);
                                visitUsedFacilityCountry = false;
                                visitUsedFacilityState = false;

                                etCity.setText(StringUtils.nullSafe(profile.getCity()));
                                etZipCode.setText(StringUtils.nullSafe(profile.getZipCode()));
                            } else {
                                etAddress1.setText(StringUtils.nullSafe(mSelectedFacility.getStreet()));
                                etAddress2.setText(StringUtils.nullSafe(mSelectedFacility.getStreet2()));

                                // The facility's country and region are copied and locked only
                                // when present; a facility without a region locks the country but
                                // leaves an empty, editable state.
                                if (!TextUtils.isEmpty(mSelectedFacility.getCountry())) {
                                    fieldCountry.setText(mSelectedFacility.getCountry());
                                    setFieldEditable(fieldCountry, false);
                                    ViewUtils.bindTextToHint(fieldCountry, fieldCountryHint, false);
                                    visitUsedFacilityCountry = true;

                                    if (!TextUtils.isEmpty(mSelectedFacility.getRegion())) {
                                        fieldState.setText(mSelectedFacility.getRegion());
                                        setFieldEditable(fieldState, false);
                                        ViewUtils.bindTextToHint(fieldState, fieldStateHint, false);
                                        visitUsedFacilityState = true;
                                    } else {
                                        fieldState.setText("");
                                        setFieldEditable(fieldState, true);
                                        ViewUtils.bindTextToHint(fieldState, fieldStateHint, true);
                                        visitUsedFacilityState = false;
                                    }
                                } else {
                                    // A facility with no country unlocks both fields and empties
                                    // them, so the user must pick them and the fullness checks
                                    // fail until then.
                                    setFieldEditable(fieldCountry, true);
                                    setFieldEditable(fieldState, true);
                                    fieldCountry.setText("");
                                    fieldState.setText("");
                                    ViewUtils.bindTextToHint(fieldCountry, fieldCountryHint, true);
                                    ViewUtils.bindTextToHint(fieldState, fieldStateHint, true);
                                    visitUsedFacilityCountry = false;
                                    visitUsedFacilityState = false;
                                }

                                etCity.setText(StringUtils.nullSafe(mSelectedFacility.getCity()));
                                etZipCode.setText(StringUtils.nullSafe(mSelectedFacility.getPostalCode()));
                            }

                            // After a new facility the editable address form is shown in place of
                            // the address question.
                            ViewUtils.find(rootView, R.id.vCustomLocation).setVisibility(View.VISIBLE);
                            ViewUtils.find(rootView, R.id.vDifferentLocation).setVisibility(View.GONE);
                            ViewUtils.find(rootView, R.id.vProfileAddress).setVisibility(View.GONE);
                        } else {
                            // Re-picking the facility already shown, or a missing facility, hides
                            // the address form.
                            ViewUtils.find(rootView, R.id.vCustomLocation).setVisibility(View.GONE);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Locking makes the background transparent, removes the caret and click listener, and stashes
     * the key listener in the view's tag; unlocking restores the listener from that tag, so the
     * tag must not be used for anything else.
     */
    private void setFieldEditable(EditText textField, boolean selectable) {
        // background
        Drawable background = textField.getBackground();
        if (background != null) {
            background.setAlpha(selectable ? 255 : 0);
        }

        // arrow and editable
        if (selectable) {
            KeyListener keyListener = (KeyListener) textField.getTag();
            textField.setKeyListener(keyListener);
            textField.setOnClickListener(this);
            textField.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.caret_r), null);
        } else {
            textField.setTag(textField.getKeyListener());
            textField.setKeyListener(null);
            textField.setOnClickListener(null);
            textField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * The confirm button is enabled only when every validator passes the brief check and the zip
     * validator is valid. The button is touched only when that result flips. Until setZipParams in
     * onResume creates zipValidator, the button stays disabled.
     */
    private void showSaveAction(boolean show) {
        // Callers in this fragment always pass true, so the button state always comes from the
        // validators.
        Logger.d("showSaveAction %s", show);

        boolean isSaveNeedShow = show;

        if (show) {
            isSaveNeedShow = Validator.validateBriefly(validators);
            isSaveNeedShow = isSaveNeedShow && zipValidator != null && zipValidator.isValid();
        }

        if (isSaveActionShown != isSaveNeedShow) {
            isSaveActionShown = isSaveNeedShow;
            buttonConfirm.setEnabled(isSaveNeedShow);
        }
    }

    /**
     * Unlike showSaveAction, this runs the full validation that shows error texts; nothing is
     * saved unless every validator passes.
     */
    private void goNext() {
        ViewUtils.hideKeyboard(activity);

        boolean isValid = Validator.validate(validators);

        if (isValid) {
            realmHelper.updateVisitLocation(visit, mSelectedFacility, etAddress1.getText().toString(),
                    etAddress2.getText().toString(), fieldCountry.getText().toString(),
                    fieldState.getText().toString(), etCity.getText().toString(),
                    etZipCode.getText().toString());
            // The lock flags are stored after the location so a later visit to this step can
            // reopen with country and state locked the same way.
            realmHelper.updateVisitUsedFacilityCountry(visit, visitUsedFacilityCountry);
            realmHelper.updateVisitUsedFacilityState(visit, visitUsedFacilityState);
            // The true argument marks that this step was confirmed, unlike the false passed when
            // the location step is switched off.
            navigator.gotoVisitStep1(true);
        }
    }

    /**
     * Each field error is shown as a notification, and true is returned to the validator.
     */
    @Override
    public boolean onFieldInvalid(String errorText) {
        navigator.showNotification(errorText);
        return true;
    }

    @Override
    public void onFieldValid() {
        // The notification is removed only while the fragment has a fragment manager and a
        // navigator, so a callback arriving after detachment does nothing.
        FragmentManager fm = getFragmentManager();
        if (fm != null && navigator != null) {
            navigator.removeNotification();
        }
    }

    /**
     * Matching ignores case and accepts only the two spellings, e.g. "us" is US but "USA" is not.
     */
    private boolean isUsCountry() {
        String country = fieldCountry.getText().toString();
        return country.equalsIgnoreCase("US") || country.equalsIgnoreCase("United States");
    }

    private void setZipParams() {
        // Caps the zip at 10 characters for every country; the US gets the phone keypad, other
        // countries a text keyboard.
        etZipCode.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        etZipCode.setInputType(isUsCountry() ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        // One zip validator is created and kept for the life of the view. Later calls only
        // switch its US mode, so the validator list never gets a second zip validator from here.
        if (zipValidator == null) {
            zipValidator = new ZipCodeValidator(etZipCode, fieldZipError, this, isUsCountry(), false);
            validators.add(zipValidator);
        } else {
            zipValidator.setUsCountry(isUsCountry());
        }
    }

    /**
     * Shows the navigation drawer on this screen, which the home button in onOptionsItemSelected
     * opens.
     */
    @Override
    protected boolean needsDrawer() {
        return true;
    }

    @Override
    public String getSaveName() {
        return CURRENT_LOCATION_FRAGMENT;
    }

    /**
     * Builds an EditTextBehaviour for each field with the shared field background; picker fields
     * get false, address and city get true, and the zip field's flag follows the tablet resource.
     */
    @Override
    public void updateViewColors() {
        super.updateViewColors();

        ViewUtils.setButtonAccentColor(buttonConfirm, true);

        new EditTextBehaviour(fieldCountry, false, R.drawable.profile_field_bg);
        new EditTextBehaviour(editTextLocation, false, R.drawable.profile_field_bg);
        new EditTextBehaviour(fieldState, false, R.drawable.profile_field_bg);
        boolean twoRanged = getResources().getBoolean(R.bool.is_tablet);
        new EditTextBehaviour(etZipCode, twoRanged, R.drawable.profile_field_bg);
        new EditTextBehaviour(etAddress1, true, R.drawable.profile_field_bg);
        new EditTextBehaviour(etAddress2, true, R.drawable.profile_field_bg);
        new EditTextBehaviour(etCity, true, R.drawable.profile_field_bg);
    }

}
