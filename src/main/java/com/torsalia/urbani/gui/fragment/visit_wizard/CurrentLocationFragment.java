/*
 * Lets the user set a visit's country and state, either by picking them from lists fetched from
 * the server or by ticking a checkbox that turns the device's position into those fields. Text
 * watchers on the two read-only fields write every change to the stored visit through realmHelper.
 * When changesEnabled is true, a manual change also unticks the location checkbox and clears the
 * stored zip code and city. The location path runs from the checkbox listener through permission
 * checks to a Google API client, whose connection and update callbacks hand each position to a
 * GetLocationTask that fills the fields on the main thread. Validators on both fields decide
 * whether the confirm button is enabled and whether goNext saves the pair and moves to the first
 * visit step.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.UpdateLocationVisibilityEvent;
import com.torsalia.urbani.gui.dialog.CustomDialog;
import com.torsalia.urbani.gui.fragment.BaseFragment;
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
import com.torsalia.urbani.web.BaseResponseHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the listener for clicks, field validation, Google API connection events,
 * location updates and permission results, so one instance receives all of these callbacks.
 */
public final class CurrentLocationFragment extends BaseFragment implements OnInvalidFieldListener, View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        FragmentCompat.OnRequestPermissionsResultCallback {

    /**
     * Returned by getSaveName as this fragment's save name.
     */
    public static final String CURRENT_LOCATION_FRAGMENT = "CurrentLocationFragment";
    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    private static final int UPDATE_INTERVAL = 10 * 1000;
    /**
     * The fastest rate for active location updates. Updates will never be more frequent.
     */
    private static final int FASTEST_INTERVAL = 5 * 1000;
    /**
     * The minimum distance to change Updates in meters
     */
    private static final int DISPLACEMENT = 10;

    /**
     * Used as the permission request code and again in onActivityResult, where a result with this
     * code re-checks the permissions instead of reading picker data.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 3000;

    /**
     * Filled in onResume with one FullnessValidator per field; validate, validateBriefly and
     * dispose all work over this list.
     */
    private final ArrayList<Validator> validators = new ArrayList<>();

    /**
     * Starts true so the first onResume after a view is created wires the click listeners and
     * validators; onDestroyView sets it back so a recreated view is wired again, but a plain
     * resume is not.
     */
    private boolean viewWasDestroyed = true;

    /**
     * Mirrors the last enabled state that showSaveAction gave buttonConfirm, and is kept in the
     * saved instance state.
     */
    private boolean isSaveActionShown;

    /**
     * When true, edits to the country or state fields count as manual: they untick the location
     * checkbox and clear the visit's zip code and city. It is false while GetLocationTask writes
     * geocoded values, while a reconnect is pending from onStart, and after onDestroyView.
     */
    private boolean changesEnabled;

    private EditText fieldState;
    private EditText fieldCountry;
    private Button buttonConfirm;

    private Visit visit;
    private Profile profile;
    private View progressbar;
    private View scroller;

    /**
     * Built only when Play services are available; every use checks it for null first.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the latest position from getLastLocation or onLocationChanged.
     */
    private Location mLastLocation;

    private CheckBox myLocationCheckbox;
    private LocationManager locationManager;
    private CompoundButton.OnCheckedChangeListener onCheckedListener;
    private ChangeWatcher changeWatcherCountry;
    private ChangeWatcher changeWatcherState;
    private TextView fieldCountryError;
    private TextView fieldStateError;
    private TextView fieldStateHint;

    /**
     * The geocoding task currently running, or null; each new task cancels the previous one in
     * onPreExecute, and onDestroyView cancels whatever is left.
     */
    private GetLocationTask getLocationTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here and released in onDestroy; the watchers and goNext write into this visit.
        profile = realmHelper.getProfile();
        visit = realmHelper.getVisit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_current_location, container, false);
        Toolbar toolbar = ViewUtils.find(view, R.id.toolbar);
        setupActionBar(toolbar);

        myLocationCheckbox = ViewUtils.find(view, R.id.my_location_checkbox);
        fieldState = ViewUtils.find(view, R.id.field_state);
        fieldCountry = ViewUtils.find(view, R.id.field_country);
        buttonConfirm = ViewUtils.find(view, R.id.btnConfirm);
        progressbar = ViewUtils.find(view, R.id.progressbar);
        scroller = ViewUtils.find(view, R.id.scroller);
        TextView fieldCountryHint = ViewUtils.find(view, R.id.field_country_hint);
        fieldCountryError = ViewUtils.find(view, R.id.field_country_error);
        fieldStateError = ViewUtils.find(view, R.id.field_state_error);
        fieldStateHint = ViewUtils.find(view, R.id.field_state_hint);

        // Without Play services mGoogleApiClient stays null, so startLocationUpdates,
        // stopLocationUpdates and the lifecycle connect calls do nothing.
        if (checkPlayServices()) {
            buildGoogleApiClient();
            connectToGoogleApiClient();
        }
        // TYPE_NULL keeps the keyboard from editing the fields; their values come from the
        // pickers, geocoding or saved state.
        fieldState.setInputType(InputType.TYPE_NULL);
        fieldCountry.setInputType(InputType.TYPE_NULL);

        ViewUtils.bindTextToHint(fieldCountry, fieldCountryHint, true);
        ViewUtils.bindTextToHint(fieldState, fieldStateHint, true);

        // Clears any shown notification, then stores the new country. A manual change
        // (changesEnabled true) also unticks the location checkbox and drops the stored zip code
        // and city, because they no longer match the typed place.
        changeWatcherCountry = new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onFieldValid();
                if (changesEnabled) {
                    myLocationCheckbox.setChecked(false);
                    realmHelper.updateVisitZipCode(visit, "");
                    realmHelper.updateVisitCity(visit, "");
                }
                // showSaveAction(true) re-checks the validators so the confirm button follows the
                // new text.
                showSaveAction(true);
                realmHelper.updateVisitCountry(visit, s.toString());
            }
        };

        // Works like the country watcher, but it runs the full Validator.validate after storing
        // and does not clear the notification first.
        changeWatcherState = new ChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (changesEnabled) {
                    myLocationCheckbox.setChecked(false);
                    realmHelper.updateVisitZipCode(visit, "");
                    realmHelper.updateVisitCity(visit, "");
                }
                showSaveAction(true);
                realmHelper.updateVisitState(visit, s.toString());
                Validator.validate(validators);
            }
        };

        // Only on a fresh start; with saved state, onViewStateRestored puts the saved texts back
        // instead.
        if (savedInstanceState == null) {
            // restore previously fetched visit from realm if it is possible
            if (visit != null && (!TextUtils.isEmpty(visit.getState()) || !TextUtils.isEmpty(visit.getCountry()))) {
                fieldCountry.setText(StringUtils.nullSafe(visit.getCountry()));
                fieldState.setText(StringUtils.nullSafe(visit.getState()));
            } else {
                // Falls back to the profile when the visit holds neither a state nor a country;
                // the profile's state info is passed through StatePresenter.getStateLongOrAsIs
                // first.
                fieldCountry.setText(StringUtils.nullSafe(profile.getCountry()));
                fieldState.setText(StatePresenter.getStateLongOrAsIs(StringUtils.nullSafe(profile.getStateInfo())));
            }
        }

        // The watchers are attached only after the initial fill above, so that fill writes nothing
        // back to the visit; later setText calls, including those from onViewStateRestored,
        // onActivityResult and GetLocationTask, do go through them.
        fieldCountry.addTextChangedListener(changeWatcherCountry);
        fieldState.addTextChangedListener(changeWatcherState);

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Ticking the box checks the providers first: if both GPS and network are off it shows the
        // settings dialog, otherwise it moves on to permissions and updates. Unticking stops
        // updates. Either way the checkbox state is saved on the profile as the use-my-location
        // choice.
        onCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onFieldValid();
                if (isChecked) {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        buildAlertMessageNoGps();
                    } else {
                        requestLocationPermissionsIfNeeded();
                    }
                } else {
                    stopLocationUpdates();
                }
                realmHelper.updateUseMyLocationVisit(profile, buttonView.isChecked());
            }
        };

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is attached before setChecked, so restoring a ticked choice starts the
        // location flow straight away; without both permissions the box is forced off whatever the
        // profile says.
        myLocationCheckbox.setOnCheckedChangeListener(onCheckedListener);
        if (isPermissionGranted()) {
            myLocationCheckbox.setChecked(profile.getUseMyLocationVisit());
        } else {
            myLocationCheckbox.setChecked(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Manual edits count by default. If a client exists and the box is ticked, they are turned
        // off while the client reconnects, and GetLocationTask turns them back on once it writes
        // an address.
        changesEnabled = true;
        if (mGoogleApiClient != null && myLocationCheckbox.isChecked()) {
            mGoogleApiClient.connect();
            changesEnabled = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the app configuration now hides location, this step is abandoned: the visit's
        // location is cleared and navigation returns to visit step 1 with false.
        if (preferences.isLocationHidden()) {
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
            realmHelper.updateVisitLocation(visit, "", "");
            navigator.gotoVisitStep1(false);
        } else {
            // Guards against adding the two validators again on each resume of the same view.
            if (viewWasDestroyed) {
                viewWasDestroyed = false;
                fieldCountry.setOnClickListener(this);
                fieldState.setOnClickListener(this);
                buttonConfirm.setOnClickListener(this);
                validators.add(new FullnessValidator(fieldCountry, fieldCountryError, this, R.string.country, R.string.profile_field_error));
                validators.add(new FullnessValidator(fieldState, fieldStateError, this, R.string.state, R.string.profile_field_error));
                // Replaces the fragment's own click listener on the confirm button with one that
                // calls goNext directly.
                buttonConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goNext();
                    }
                });
            }
            // Runs on every resume so the error labels and the confirm button match the current
            // texts.
            Validator.validate(validators);
            showSaveAction(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart reconnects the client only when the checkbox is still ticked.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onClick(View v) {
        // Any click first clears a shown notification.
        onFieldValid();
        switch (v.getId()) {
            case R.id.field_country:
                getCountriesAndGo();
                break;
            case R.id.field_state:
                getStatesAndGo();
                break;
            case R.id.btnConfirm:
                goNext();
                break;
        }
    }

    private void getStatesAndGo() {
        // The picker opens only on HTTP 200 with a non-empty list, and the current country and
        // state are passed along; any other outcome shows an error notification, flagged when the
        // status is 503 or 0.
        getStates(new BaseResponseHandler<StatesList>(webApi.gson, StatesList.class) {
            @Override
            public void onResponse(int statusCode, StatesList data, ErrorResponse errorResponse, Throwable error) {
                // Called first so the progress view shown by getStates is hidden on every
                // response.
                showProgress(false);
                if (statusCode == HttpURLConnection.HTTP_OK && data != null && data.getStatesList() != null && !data.getStatesList().isEmpty()) {
                    String country = fieldCountry.getText().toString();
                    String state = fieldState.getText().toString();
                    IntentUtils.dispatchPickStateIntent(CurrentLocationFragment.this, data.getStatesList(), country, state);
                } else {
                    navigator.showErrorNotification(errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                }
            }
        });
    }

    /**
     * Same flow as getStatesAndGo, but for the country list, and only the current country is
     * passed to the picker.
     */
    private void getCountriesAndGo() {
        getCountries(new BaseResponseHandler<CountriesList>(webApi.gson, CountriesList.class) {
            @Override
            public void onResponse(int statusCode, CountriesList data, ErrorResponse errorResponse, Throwable error) {
                showProgress(false);
                if (statusCode == HttpURLConnection.HTTP_OK && data != null && data.getCountriesList() != null && !data.getCountriesList().isEmpty()) {
                    String country = fieldCountry.getText().toString();
                    IntentUtils.dispatchPickCountryIntent(CurrentLocationFragment.this, data.getCountriesList(), country);
                } else {
                    navigator.showErrorNotification(errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                }
            }
        });
    }

    // WebAPI
    private void getCountries(BaseResponseHandler<CountriesList> handler) {
        // Without a connection no request is made and only the offline notification is shown, so
        // the handler never runs.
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
            // The states request uses whatever country text is in the field at the moment of the
            // click.
            webApi.requestStatesList(fieldCountry.getText().toString(), profile.getUsername(), handler);
        } else {
            showProgress(false);
            navigator.showInetNotification();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // changesEnabled is still false before onStart, so the watchers store these restored texts
        // without unticking the box or clearing zip code and city. Setting the checkbox fires the
        // listener attached in onViewCreated, which restarts the location flow when the saved
        // value was true.
        if (savedInstanceState != null) {
            fieldCountry.setText(savedInstanceState.getString("fieldCountry"));
            fieldState.setText(savedInstanceState.getString("fieldState"));
            // The key usMyLocation must match the one written in onSaveInstanceState.
            myLocationCheckbox.setChecked(savedInstanceState.getBoolean("usMyLocation"));
            showSaveAction(savedInstanceState.getBoolean("isSaveActionShown"));
        }
    }

    /**
     * The toast appears only while MainActivity is visible, but the visit's location is cleared
     * and navigation returns to visit step 1 in every case, whatever event.isHidden holds, as in
     * the hidden branch of onResume.
     */
    public void onEventMainThread(UpdateLocationVisibilityEvent event) {
        Logger.d("CurrentLocationFragment UpdateLocationVisibilityEvent isHidden = %s", event != null ? event.isHidden : null);
        if (MainActivity.isActivityVisible()) {
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
        }
        realmHelper.updateVisitLocation(visit, "", "");
        navigator.gotoVisitStep1(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onViewStateRestored reads back.
        outState.putString("fieldCountry", fieldCountry.getText().toString());
        outState.putString("fieldState", fieldState.getText().toString());
        outState.putBoolean("usMyLocation", myLocationCheckbox.isChecked());
        outState.putBoolean("isSaveActionShown", isSaveActionShown);
    }

    @Override
    public void onDestroyView() {
        // Teardown mirrors setup: listeners and watchers are detached, changesEnabled is turned
        // off, updates stop and a running geocoding task is cancelled, so its onPostExecute does
        // not run against the old fields.
        Validator.dispose(validators);
        fieldCountry.setOnClickListener(null);
        fieldState.setOnClickListener(null);
        buttonConfirm.setOnClickListener(null);
        // Set true so the next onResume on a new view wires listeners and validators again.
        viewWasDestroyed = true;
        changesEnabled = false;
        stopLocationUpdates();
        myLocationCheckbox.setOnCheckedChangeListener(null);
        onCheckedListener = null;
        fieldCountry.removeTextChangedListener(changeWatcherCountry);
        changeWatcherCountry = null;
        fieldState.removeTextChangedListener(changeWatcherState);
        changeWatcherState = null;
        if (getLocationTask != null) {
            getLocationTask.cancel(true);
            getLocationTask = null;
        }
        showProgress(false);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The Realm objects are dropped with the fragment; onCreate loads them again for a new
        // instance.
        visit = null;
        profile = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button opens the side drawer.
            case android.R.id.home:
                navigator.openSideBar();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both fine and coarse location must be granted; either one alone counts as not granted.
     */
    public boolean isPermissionGranted() {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With both permissions it goes straight to startLocationUpdates; otherwise the answer arrives
     * in onRequestPermissionsResult.
     */
    public void requestLocationPermissionsIfNeeded() {
        if (isPermissionGranted()) {
            startLocationUpdates();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Proceeds only with exactly two results, both granted, matching the two permissions
            // requested; a partial result, such as fine denied and coarse granted, takes the
            // denial branch.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            } else {
                // A notification carrying the request code is shown when the system would not show
                // a rationale for one of the two. In every denial the box is unticked, which fires
                // the listener to stop updates and save false.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) || !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    navigator.showNotification(getString(R.string.location_permission), requestCode);
                }
                myLocationCheckbox.setChecked(false);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with the permission request code ignores resultCode and only re-checks the
        // permissions; when both are now granted, ticking the box restarts the location flow
        // through the listener.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (isPermissionGranted()) {
                myLocationCheckbox.setChecked(true);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case IntentUtils.REQUEST_COUNTRY:
                    if (data != null) {
                        // The picked country replaces the field only when it differs ignoring
                        // case. CURRENT_COUNTRY_STATES_NUM_EXTRA then decides the state: a count
                        // above one, say 3, clears the state for a new pick, while 1 or a missing
                        // extra (default 0) copies the country name into the state field.
                        String countryName = data.getStringExtra("CURRENT_COUNTRY_NAME_EXTRA");
                        if (!TextUtils.isEmpty(countryName)) {
                            if (!countryName.equalsIgnoreCase(fieldCountry.getText().toString())) {
                                int statesNum = data.getIntExtra("CURRENT_COUNTRY_STATES_NUM_EXTRA", 0);
                                fieldCountry.setText(countryName);
                                if (statesNum > 1) {
                                    fieldState.setText("");
                                } else {
                                    fieldState.setText(countryName);
                                }
                            }
                        }
                    }
                    break;

                case IntentUtils.REQUEST_STATE:
                    if (data != null) {
                        // The picked state is applied only when it is non-empty and differs
                        // ignoring case, so picking the current value again fires no watcher.
                        String stateInfo = data.getStringExtra("STATE_INFO_EXTRA");
                        if (!TextUtils.isEmpty(stateInfo)) {
                            if (!stateInfo.equalsIgnoreCase(fieldState.getText().toString())) {
                                fieldState.setText(stateInfo);
                            }
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passing true re-runs validateBriefly and enables the button only if it passes; passing false
     * disables it without validating. The button is touched only when the wanted state differs
     * from isSaveActionShown, so a first call that ends in false leaves the button's existing
     * enabled state as it is.
     */
    private void showSaveAction(boolean isSaveNeedShow) {
        Logger.d("showSaveAction %s", isSaveNeedShow);
        if (isSaveNeedShow) {
            isSaveNeedShow = Validator.validateBriefly(validators);
        }

        if (isSaveActionShown != isSaveNeedShow) {
            isSaveActionShown = isSaveNeedShow;
            buttonConfirm.setEnabled(isSaveNeedShow);
        }
    }

    /**
     * Saving needs a connection and a passing full validation; then country and state are stored
     * together on the visit and navigation moves to visit step 1 with true.
     */
    private void goNext() {
        ViewUtils.hideKeyboard(activity);
        if (Application.hasInetConnection()) {
            boolean isValid = Validator.validate(validators);
            if (isValid) {
                realmHelper.updateVisitLocation(visit, fieldCountry.getText().toString(), fieldState.getText().toString());
                navigator.gotoVisitStep1(true);
            }
        } else {
            navigator.showInetNotification();
        }
    }



    @Override
    public boolean onFieldInvalid(String error) {
        navigator.showNotification(error);
        return true;
    }

    @Override
    public void onFieldValid() {
        // Returns quietly when the fragment has no fragment manager or navigator, as when it is
        // not attached.
        FragmentManager fm = getFragmentManager();
        if (fm == null || navigator == null) return;
        navigator.removeNotification();
    }


    @Override
    protected boolean needsDrawer() {
        return true;
    }

    @Override
    public String getSaveName() {
        return CURRENT_LOCATION_FRAGMENT;
    }

    /**
     * Method to verify google play services on the device
     */
    private boolean checkPlayServices() {
        // Only ConnectionResult.SUCCESS counts; any other result leaves the fragment without a
        // Google API client.
        Context applicationContext = Application.getContext();
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(applicationContext);
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * Google api callback methods
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures are only logged; no retry is made here and the checkbox keeps its state.
        Logger.i("Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * Acts only when the box is ticked and both permissions are held. A cached last location is
     * geocoded once without subscribing to updates; when there is none,
     * requestLocationPermissionsIfNeeded finds the permissions granted and starts updates on the
     * now connected client.
     */
    @Override
    public void onConnected(Bundle arg0) {

        // Once connected with google api, get the location
        if (myLocationCheckbox.isChecked() && isPermissionGranted()) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null)  {
                resolveLocation(mLastLocation);
            } else {
                requestLocationPermissionsIfNeeded();
            }
        }


    }

    /**
     * Needs a connected client; otherwise it only starts connecting, and onConnected carries on
     * with the last known location or with a second call to this method.
     */
    protected void startLocationUpdates() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()){
                // High accuracy, about every 10000 ms (10 seconds), no faster than every 5000 ms,
                // and no update for moves under 10 meters; this fragment is the listener, so fixes
                // reach onLocationChanged.
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setInterval(UPDATE_INTERVAL);
                locationRequest.setFastestInterval(FASTEST_INTERVAL);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setSmallestDisplacement(DISPLACEMENT); // 10 meters

                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
            } else {
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Only a connected client has updates to remove; otherwise it does nothing.
     */
    protected void stopLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every new fix starts a new geocoding task, which cancels any older one still running.
        mLastLocation = location;
        // Resolving the location
        resolveLocation(mLastLocation);
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // Reconnects right away after a suspension; onConnected then resumes the location flow if
        // the box is still ticked.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Fetching address for the location
     */
    protected void resolveLocation(Location location) {
        // execute runs onPreExecute on the calling thread before returning, so the previous task
        // is cancelled and the new one recorded in getLocationTask at once.
        new GetLocationTask().execute(location);
    }

    private void buildAlertMessageNoGps() {

        // Skipped when detached, since getString and the dialog need an activity.
        if (getActivity() == null) return;

        // Unticking fires the checkbox listener, which stops updates and saves false; the user
        // must tick the box again after turning location on.
        myLocationCheckbox.setChecked(false);

        final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setTitle(getString(R.string.clarify_location_title))
                .setMessage(getString(R.string.location_service_disabled))
                .setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system location settings; this button does not dismiss the
                        // dialog.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                })
        .create(navigator.getFragmentManager());

    }

    /**
     * Creating google api client object
     */
    protected synchronized void buildGoogleApiClient() {
        // Built on the application context rather than the activity; the callbacks still go to
        // this fragment and its views.
        Context applicationContext = Application.getContext();
        mGoogleApiClient = new GoogleApiClient.Builder(applicationContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API)
                .build();
    }

    /**
     * Called from onCreateView; onStart, startLocationUpdates and onConnectionSuspended connect
     * again later as needed.
     */
    private void connectToGoogleApiClient() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void updateViewColors() {
        // The EditTextBehaviour objects are created only for their effect on the fields and are
        // not kept.
        super.updateViewColors();
        ViewUtils.setCheckBoxPrimaryColor(myLocationCheckbox);
        ViewUtils.setButtonAccentColor(buttonConfirm, true);
        new EditTextBehaviour(fieldCountry, false, R.drawable.profile_field_bg);
        new EditTextBehaviour(fieldState, false, R.drawable.profile_field_bg);
    }

    /**
     * An inner class, so it reads and writes the fragment's fields, including getLocationTask and
     * changesEnabled.
     */
    class GetLocationTask extends AsyncTask<Location, Void, List<Address>> {

        boolean isServerError = false;
        /**
         * Stays empty unless a geocoder exception was caught; onPostExecute uses that to avoid a
         * second log message.
         */
        String errorMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so at most one geocoding task stays
            // registered.
            if (getLocationTask != null) {
                getLocationTask.cancel(true);
            }
            getLocationTask = this;
        }

        // getting address for the location
        @Override
        protected List<Address> doInBackground(Location... params) {
            // Asks for a single address in the default locale. An IOException gets exactly one
            // retry; an IllegalArgumentException for bad coordinates is not retried. Any failure
            // the retry does not recover leaves addresses null.
            Geocoder geocoder = new Geocoder(Application.getContext(), Locale.getDefault());
            Location location =  params[0];

            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
            } catch (IOException ioException) {
                // Catch network or other I/O problems.
                errorMessage = "Service not available";
                Logger.e(ioException);
                // try again
                try {
                    addresses = geocoder.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);
                } catch (IOException innerIOException) {
                    errorMessage = "Service not available second time";
                    Logger.e(innerIOException);
                }
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values.
                errorMessage = "Invalid latitude or longitude";
                Logger.e(errorMessage +
                        ". Latitude = " + location.getLatitude() +
                        ", Longitude = " +
                        location.getLongitude(), illegalArgumentException);
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            super.onPostExecute(addresses);
            // Clears the registration so onDestroyView has nothing left to cancel.
            getLocationTask = null;
            // A null or empty result is logged here only when no exception message was recorded,
            // since those were already logged in doInBackground.
            if (addresses == null || addresses.size() == 0) {
                if (errorMessage.isEmpty()) {
                    Logger.e("No address found");
                }
            } else {
                Address address = addresses.get(0);
                // changesEnabled is false while the fields are filled, so the watchers store the
                // new values without unticking the box or wiping the zip code and city written
                // below; it is set true again afterwards. Only the first address is used, and only
                // if city, state or country is present, so a result with just a postal code
                // changes nothing.
                changesEnabled = false;
                String country = address.getCountryName();
                String city = address.getLocality();
                String state = address.getAdminArea();
                String zip = address.getPostalCode();
                if (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(state) || !TextUtils.isEmpty(country)) {
                    fieldState.setText(state);
                    fieldCountry.setText(country);
                    // Ticks the box if it is off; if it is already ticked, no listener fires.
                    myLocationCheckbox.setChecked(true);
                    if (realmHelper != null) {
                        // Zip code and city come from the same address and are skipped when
                        // realmHelper is null.
                        realmHelper.updateVisitZipCode(visit, zip);
                        realmHelper.updateVisitCity(visit, city);
                    }
                }
                changesEnabled = true;
            }
        }
    }

}
