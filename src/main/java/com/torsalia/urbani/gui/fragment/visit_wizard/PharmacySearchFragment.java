/*
 * Runs the pharmacy step of the visit wizard. It shows either the complete pharmacy already stored
 * on the visit or a search form with name, city, state and zip fields, which can be filled from
 * the device location. On the location path, a GoogleApiClient is built and connected when Play
 * services are present; onConnected or location updates feed each fix to GetLocationTask, which
 * geocodes it off the main thread and writes city, state and zip into the fields. Text watchers
 * built in onCreateView are attached in onViewCreated and detached in onDestroyView. The city,
 * state and zip watchers store edits on the visit and, unless changesEnabled is false, untick "use
 * my location". Searches go through webApi, and the results return as bus events handled by the
 * onEventMainThread methods.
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
import android.support.design.widget.TextInputLayout;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.bus.UpdatePharmacyVisibilityEvent;
import com.torsalia.urbani.gui.dialog.CustomDialog;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.ButtonWithFont;
import com.torsalia.urbani.gui.view.CheckBoxWithFont;
import com.torsalia.urbani.gui.view.EditTextWithFont;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.Pharmacies;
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
import com.torsalia.urbani.validator.OnInvalidFieldListener;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.validator.ZipCodeValidator;
import com.torsalia.urbani.web.BaseResponseHandler;
import com.torsalia.urbani.web.bus.GetMedicalHistoryResponse;
import com.torsalia.urbani.web.bus.PharmacyListResponse;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PharmacySearchFragment extends BaseFragment implements View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
		OnInvalidFieldListener, FragmentCompat.OnRequestPermissionsResultCallback {

	private static final int DISPLACEMENT = 10;
	private static final int UPDATE_INTERVAL = 10000;
	private static final int FASTEST_INTERVAL = 5000;
	/**
	 * The same code marks the runtime permission request and is checked again in onActivityResult,
	 * where a returning result re-checks the permission and ticks the box again.
	 */
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 3000;

	/**
	 * Returned by getSaveName.
	 */
	public static final String PHARMACY_SEARCH_FRAGMENT = "PharmacySearchFragment";

	/**
	 * Holds the ZipCodeValidator that onViewCreated appends. getPharmaciesAndGo runs it and
	 * onDestroyView disposes it.
	 */
	private final ArrayList<Validator> validators = new ArrayList<>();

	private View rootView;
	private View scroller;
	private View recentPharmacySection;
	private View searchPharmacySection;
	private EditTextWithFont cityEditText;
	private EditTextWithFont stateEditText;
	private EditTextWithFont pharmacyNameEditText;
	private CheckBoxWithFont pharmacyCheckBox;
	private FrameLayout progressbar;
	private EditText zipCodeEditText;
	private TextInputLayout hintState;
	ButtonWithFont btnBack;
	ButtonWithFont useThisPharmacyButton;
	ButtonWithFont searchButton;
	ButtonWithFont skipButton;
	ButtonWithFont skipSearchButton;

	private Profile profile;
	private Visit visit;
	/**
	 * True when onViewCreated found a complete pharmacy on the visit and showed the recent
	 * section. While it is true, the city, zip and state watchers skip persisting, unticking and
	 * button updates. The "new search" branch of onClick clears it.
	 */
	private boolean useRecentPharmacy;
	/**
	 * When true, a user edit to city, zip or state unticks the location box. It is set to true at
	 * the end of onCreateView. onStart clears it when the box is ticked, and it stays false until
	 * GetLocationTask delivers at least one address; onPostExecute clears it for its own setText
	 * calls and then sets it back.
	 */
	private boolean changesEnabled;
	private Location mLastLocation;
	private GoogleApiClient mGoogleApiClient;
	private ChangeWatcher changeWatcherName;
	private ChangeWatcher changeWatcherCity;
	private ChangeWatcher changeWatcherZipCode;
	private ChangeWatcher changeWatcherState;
	private LocationManager locationManager;
	/**
	 * Decides whether a state unknown to StatePresenter still enables search (see
	 * setSearchButtonEnable). It comes from the visit, the profile, the geocoder's country code,
	 * or "United States" after the state picker.
	 */
	private String country;
	private CompoundButton.OnCheckedChangeListener onCheckedListener;
	/**
	 * The geocoding task in flight, if any. onPreExecute cancels the previous task and replaces
	 * it, onPostExecute clears it, and onDestroyView cancels it.
	 */
	private GetLocationTask getLocationTask;

	/**
	 * Returns true only for ConnectionResult.SUCCESS. For any other result no client is built,
	 * mGoogleApiClient stays null, and the null checks in the location methods turn them into
	 * no-ops.
	 */
	private boolean checkPlayServices() {

		Context context = Application.getContext();
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(context);
		return result == ConnectionResult.SUCCESS;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A failure is only logged; the checkbox and fields are left as they are.
		Logger.i("Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
	}

	@Override
	public void onConnected(Bundle arg0) {
		// getLastLocation may return null. In that case updates are requested, and the first
		// update is geocoded in onLocationChanged. A non-null last location is geocoded once and
		// no updates are started from here.
		// Nothing happens unless the user has opted into "use my location". A connection made for
		// other reasons stays idle.
		if (pharmacyCheckBox.isChecked() && isPermissionGranted()) {
			mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (mLastLocation != null) {
				resolveLocation(mLastLocation);
			} else {
				// Permission was checked in the condition above, so this call goes straight to
				// startLocationUpdates rather than prompting.
				requestLocationPermissionsIfNeeded();
			}
		}
	}

	/**
	 * If the client exists but is not connected, this only starts the connection. Updates then
	 * begin only through onConnected, and only if the box is ticked and no last location is
	 * available.
	 */
	protected void startLocationUpdates() {
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				LocationRequest locationRequest = new LocationRequest();
				locationRequest.setInterval(UPDATE_INTERVAL); // 10 seconds, in
																// milliseconds
				locationRequest.setFastestInterval(FASTEST_INTERVAL); // 5 seconds,
																		// in
																		// milliseconds
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				locationRequest.setSmallestDisplacement(DISPLACEMENT); // 10 meters

				// This fragment is the listener, so each fix reaches onLocationChanged. Updates
				// continue until stopLocationUpdates runs (box unticked or view destroyed) or
				// onStop disconnects the client.
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
			} else {
				mGoogleApiClient.connect();
			}
		}
	}

	/**
	 * Both fine and coarse location must be granted; if either one is missing, this returns false.
	 */
	public boolean isPermissionGranted() {
		return ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * If a prompt is shown, its answer arrives in onRequestPermissionsResult with
	 * LOCATION_PERMISSION_REQUEST_CODE.
	 */
	public void requestLocationPermissionsIfNeeded() {
		if (isPermissionGranted()) {
			startLocationUpdates();
		} else {
			this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION},
					LOCATION_PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
			// Both requested permissions must be granted. An empty result array, as delivered when
			// the request is cancelled, takes the denial branch.
			if (grantResults.length == 2
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					&& (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
				startLocationUpdates();
			} else {
				// After a denial, a false rationale flag for either permission leads to the
				// location_permission notification, which is passed this request code.
				if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
						|| !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					navigator.showNotification(getString(R.string.location_permission), requestCode);
				}
				// Unticking runs onCheckedListener, which stops updates and stores false in the
				// profile.
				pharmacyCheckBox.setChecked(false);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Does nothing unless a client exists and is connected.
	 */
	protected void stopLocationUpdates() {
		if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		// Each fix replaces the stored one and starts a new geocode; any pending task is cancelled
		// in GetLocationTask.onPreExecute.
		mLastLocation = newLocation;
		resolveLocation(mLastLocation);
	}

	@Override
	public void onConnectionSuspended(int arg0) {
		// After reconnecting, onConnected runs again and re-reads the last location if the box is
		// still ticked.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStop disconnects the client, so it is reconnected only when location use is ticked.
		if (mGoogleApiClient != null && pharmacyCheckBox.isChecked()) {
			mGoogleApiClient.connect();
			// Keeps the watchers from unticking the box; it is set back to true only when a
			// geocode returns an address.
			changesEnabled = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the configuration hides this step, every resume clears the visit's pharmacy and
		// moves on to the summary.
		if (preferences.isPharmacyHidden()) {
			Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
			skipPharmacySearch();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// stop location updates when Activity is no longer active
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded once per fragment instance. It supplies the default location fields, the "new
		// search" refill and the search credentials, and it is nulled in onDestroy.
		profile = realmHelper.getProfile();
		setHasOptionsMenu(true);
	}

	/**
	 * Search is enabled when any of the four fields has text. If the state text gives an empty
	 * getUsStateFullName result, the button is then enabled only for a US country. Example: name
	 * "Main", state text with no US full name, country "CA" gives disabled; the same with country
	 * "US" gives enabled. With all fields empty, the second check is skipped and the button is
	 * disabled.
	 */
	private void setSearchButtonEnable() {
		boolean isEnable = (!TextUtils.isEmpty(pharmacyNameEditText.getText())) ||
				(!TextUtils.isEmpty(cityEditText.getText())) ||
				(!TextUtils.isEmpty(stateEditText.getText())) ||
				(!TextUtils.isEmpty(zipCodeEditText.getText()));

		if ((isEnable == true) && (!TextUtils.isEmpty(stateEditText.getText())) &&
				(TextUtils.isEmpty(StatePresenter.getUsStateFullName(stateEditText.getText().toString())))) {

			isEnable = isUsCountry(country);
		}

		searchButton.setEnabled(isEnable);
	}

	@Override
	@Nullable
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Registers the onEventMainThread handlers for search, medical history, retry and
		// visibility events; onDestroyView unregisters them.
		webApi.subscribe(this);
		visit = realmHelper.getVisit();

		if (checkPlayServices()) {
			buildGoogleApiClient();
			// Connection results are delivered on the main thread, so onConnected runs after this
			// method has assigned pharmacyCheckBox.
			connectToGoogleApiClient();
		}

		rootView = inflater.inflate(R.layout.fragment_pharmacy, container, false);
		scroller = ViewUtils.find(rootView, R.id.scroller);

		recentPharmacySection = ViewUtils.find(rootView, R.id.recent_pharmacy_section);
		searchPharmacySection = ViewUtils.find(rootView, R.id.search_pharmacy_section);

		hintState = (TextInputLayout) ViewUtils.find(rootView, R.id.hintState);

		progressbar = (FrameLayout) ViewUtils.find(rootView, R.id.progressbar);

		pharmacyNameEditText = (EditTextWithFont) ViewUtils.find(rootView, R.id.pharmacy_name);

		stateEditText = (EditTextWithFont) ViewUtils.find(rootView, R.id.field_state);
		// Suppresses the keyboard; a state is chosen through the picker that onClick opens via
		// getStatesAndGo.
		stateEditText.setInputType(InputType.TYPE_NULL);

		cityEditText = (EditTextWithFont) ViewUtils.find(rootView, R.id.pharmacy_city);

		pharmacyCheckBox = (CheckBoxWithFont) ViewUtils.find(rootView, R.id.pharmacy_checkbox);
		zipCodeEditText = (EditText) ViewUtils.find(rootView, R.id.field_zip_code);

		// The name is not stored here; saveCurrentData stores it before a state pick or a search.
		// Edits to it never untick the location box.
		this.changeWatcherName = new ChangeWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				onFieldValid();
				setSearchButtonEnable();
			}
		};

		// Stores the city on the visit as it is typed, and unticks location use when the user
		// types, not when code fills the field with changesEnabled false.
		this.changeWatcherCity = new ChangeWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (!useRecentPharmacy) {
					onFieldValid();
					if (changesEnabled) {
						pharmacyCheckBox.setChecked(false);
					}
					realmHelper.updateVisitSearchPharmacyByCity(visit, s.toString());
					setSearchButtonEnable();
				}
			}
		};

		// Same flow as the city watcher, storing the zip code on the visit.
		this.changeWatcherZipCode = new ChangeWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (!useRecentPharmacy) {
					onFieldValid();
					if (changesEnabled) {
						pharmacyCheckBox.setChecked(false);
					}
					realmHelper.updateVisitSearchPharmacyByZipCode(visit, s.toString());
					setSearchButtonEnable();
				}
			}
		};

		// Same flow as the city watcher, storing the state on the visit; it also runs when the
		// state picker result is written in onActivityResult.
		this.changeWatcherState = new ChangeWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (!useRecentPharmacy) {
					onFieldValid();
					if (changesEnabled) {
						pharmacyCheckBox.setChecked(false);
					}
					realmHelper.updateVisitSearchPharmacyByState(visit, s.toString());
					setSearchButtonEnable();
				}

			}
		};

		btnBack = (ButtonWithFont) ViewUtils.find(rootView, R.id.btnBack);
		skipButton = (ButtonWithFont) ViewUtils.find(rootView, R.id.skip_btn);
		skipSearchButton = (ButtonWithFont) ViewUtils.find(rootView, R.id.skip_search_btn);
		useThisPharmacyButton = (ButtonWithFont) ViewUtils.find(rootView, R.id.use_this_pharmacy_btn);
		searchButton = (ButtonWithFont) ViewUtils.find(rootView, R.id.button_search);

		setupActionBar(rootView);

		// Used only to check whether the GPS or network provider is enabled before location is
		// used.
		locationManager = (LocationManager) Application.getContext().getSystemService(Context.LOCATION_SERVICE);

		// When both providers are off, buildAlertMessageNoGps unticks the box, which re-enters
		// this listener with false: updates stop and false is stored. The outer call then reads
		// buttonView.isChecked(), which is false by then, so the profile ends up storing false
		// rather than the original true argument.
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
				realmHelper.updateUseMyLocationPharmacy(profile, buttonView.isChecked());
			}
		};

		// The watchers exist from this point, so user edits may untick the location box.
		changesEnabled = true;
		return rootView;
	}

	/**
	 * The box is unticked before the dialog opens. Choosing Yes opens the system location
	 * settings, and the user has to tick the box again after coming back.
	 */
	private void buildAlertMessageNoGps() {
		pharmacyCheckBox.setChecked(false);
		final CustomDialog.Builder builder = new CustomDialog.Builder(activity);

		builder.setTitle(getString(R.string.pharmacy_search_title))
				.setMessage(getString(R.string.location_service_disabled))
				.setPositiveButton(R.string.yes, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						builder.dismiss();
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
	 * The fragment receives both the connection and the failure callbacks. Only the location API
	 * is added.
	 */
	protected synchronized void buildGoogleApiClient() {
		Context context = Application.getContext();
		mGoogleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	private void connectToGoogleApiClient() {
		if (mGoogleApiClient != null) {
			// event will be called on error or for success connection call on main thread
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// These locals first take the recent pharmacy values for its address line. The location
		// block below then replaces city and zip in every case, and replaces state in every case
		// except a non-US visit location, where the pharmacy's state (or null) is kept.
		String state = null;
		String city = null;
		String zip = null;

		if (!TextUtils.isEmpty(visit.getPharmacyId()) && !TextUtils.isEmpty(visit.getPharmacy()) && !TextUtils
				.isEmpty(visit.getPharmacyState())
				&& !TextUtils.isEmpty(visit.getPharmacyCity()) && !TextUtils.isEmpty(visit.getPharmacyAddress())
				&& !TextUtils.isEmpty(visit.getPharmacyZipCode())) {

			String pharmacyName = visit.getPharmacy();
			state = visit.getPharmacyState();
			city = visit.getPharmacyCity();
			zip = visit.getPharmacyZipCode();
			String address = visit.getPharmacyAddress();

			TextView pharmacy = (TextView) ViewUtils.find(rootView, R.id.pharmacy);
			TextView pharmacyAddress = (TextView) ViewUtils.find(rootView, R.id.pharmacy_address);
			pharmacy.setText(pharmacyName);
			pharmacyAddress.setText(StringUtils.getPharmacyAddress(address, state, city, zip));
			recentPharmacySection.setVisibility(View.VISIBLE);
			searchPharmacySection.setVisibility(View.GONE);
			searchButton.setTextCapitalizeFully(R.string.pharmacy_button_new_search);
			useRecentPharmacy = true;
		}

		if (!preferences.isLocationHidden()) {
			country = visit.getCountry();
			if (isUsCountry(country)) {
				state = StatePresenter.getUsStateFullName(visit.getState());
			}
			city = visit.getCity();
			// Falls back to the profile city only when the visit city is empty, the countries
			// match ignoring case, and the profile state (long form or as given) equals the visit
			// state. This expects profile.getCountry() to be non-null.
			if (TextUtils.isEmpty(city) && profile.getCountry().equalsIgnoreCase(visit.getCountry()) &&
					StatePresenter.getStateLongOrAsIs(StringUtils.nullSafe(profile.getStateInfo()))
							.equalsIgnoreCase(visit.getState())) {
				city = profile.getCity();
			}
			zip = visit.getZipCode();
			if (TextUtils.isEmpty(zip) && profile.getCountry().equalsIgnoreCase(visit.getCountry()) &&
					StatePresenter.getStateLongOrAsIs(StringUtils.nullSafe(profile.getStateInfo()))
							.equalsIgnoreCase(visit.getState())) {
				zip = profile.getZipCode();
			}
		} else {
			country = profile.getCountry();
			state = profile.getStateInfo();
			city = profile.getCity();
			zip = profile.getZipCode();
		}

		// The hint follows the normalized state: an empty result shows state_not_selected.
		state = StatePresenter.getUsStateFullName(state);
		if (TextUtils.isEmpty(state)) {
			hintState.setHint(getString(R.string.state_not_selected));
		} else {
			hintState.setHint(getString(R.string.state));
		}

		// These fills happen before the watchers are attached, so they neither store values on the
		// visit nor untick the box.
		stateEditText.setText(StringUtils.nullSafe(state));
		cityEditText.setText(StringUtils.nullSafe(city));
		zipCodeEditText.setText(StringUtils.nullSafe(zip));

		pharmacyNameEditText.addTextChangedListener(changeWatcherName);
		cityEditText.addTextChangedListener(changeWatcherCity);
		zipCodeEditText.addTextChangedListener(changeWatcherZipCode);
		stateEditText.addTextChangedListener(changeWatcherState);

		pharmacyCheckBox.setOnCheckedChangeListener(onCheckedListener);
		// setChecked calls the listener only when the state changes. A stored true with permission
		// granted therefore starts the provider check and the location flow. Without permission
		// the box is forced off.
		if (isPermissionGranted()) {
			pharmacyCheckBox.setChecked(profile.getUseMyLocationPharmacy());
		} else {
			pharmacyCheckBox.setChecked(false);
		}

		// Caps the zip at 10 characters, enough for "12345-6789".
		zipCodeEditText.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(10)});

		// The validator reports through this fragment's onFieldInvalid and onFieldValid.
		validators.add(new ZipCodeValidator(zipCodeEditText,
				(TextView) ViewUtils.find(rootView, R.id.field_zip_code_error),
				this,
				true,
				false));

		stateEditText.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		skipButton.setOnClickListener(this);
		skipSearchButton.setOnClickListener(this);
		useThisPharmacyButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		// Computed after all fields are filled, because the watchers were not attached during the
		// fill.
		setSearchButtonEnable();
	}

	private void getStatesAndGo() {
		// Always asks for US states, whatever the current country. A "none" entry is inserted at
		// index 0, and the choice returns in onActivityResult under REQUEST_STATE. If "none" is
		// chosen, getPharmaciesAndGo sends an empty state.
		getStates("United States", new BaseResponseHandler<StatesList>(webApi.gson, StatesList.class) {
			@Override
			public void onResponse(int statusCode, StatesList data, ErrorResponse errorResponse, Throwable error) {
				showProgress(false);
				if (statusCode == HttpURLConnection.HTTP_OK && data != null && data.getStatesList() != null &&
						!data.getStatesList().isEmpty()) {

					String state = stateEditText.getText().toString();
					data.getStatesList().add(0, getString(R.string.none));
					IntentUtils.dispatchPickStateIntent(PharmacySearchFragment.this, data.getStatesList(),
							"United States", state);
				} else {
					// The second flag is true for HTTP 503 or status 0; other failures pass false.
					navigator.showErrorNotification(errorResponse,
							statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0 ? true
									: false);
				}
			}
		});
	}

	/**
	 * When offline, nothing is sent and the response handler never runs; only the connection
	 * notice is shown.
	 */
	private void getStates(String country, BaseResponseHandler<StatesList> responseHandler) {
		if (Application.hasInetConnection()) {
			navigator.removeNotification();
			showProgress(true);
			webApi.requestStatesList(country, profile.getUsername(), responseHandler);
		} else {
			showProgress(false);
			navigator.showInetNotification();
		}
	}

	@Override
	public void onDestroyView() {
		// Stop listening to location changes
		stopLocationUpdates();
		// Cancelling the geocode with cancel(true) keeps its onPostExecute from writing into the
		// fields that are nulled below.
		pharmacyCheckBox.setOnCheckedChangeListener(null);
		onCheckedListener = null;
		if (getLocationTask != null) {
			getLocationTask.cancel(true);
			getLocationTask = null;
		}

		Validator.dispose(validators);

		webApi.unsubscribe(this);

		stateEditText.setOnClickListener(null);
		btnBack.setOnClickListener(null);
		skipButton.setOnClickListener(null);
		skipSearchButton.setOnClickListener(null);
		useThisPharmacyButton.setOnClickListener(null);
		searchButton.setOnClickListener(null);

		pharmacyNameEditText.removeTextChangedListener(changeWatcherName);
		changeWatcherName = null;
		pharmacyNameEditText = null;

		cityEditText.removeTextChangedListener(changeWatcherCity);
		changeWatcherCity = null;
		cityEditText = null;

		zipCodeEditText.removeTextChangedListener(changeWatcherZipCode);
		changeWatcherZipCode = null;
		zipCodeEditText = null;

		stateEditText.removeTextChangedListener(changeWatcherState);
		changeWatcherState = null;
		stateEditText = null;

		showProgress(false);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Runs after onDestroyView has already unsubscribed from webApi.
		webApi = null;
		profile = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Home opens the side bar instead of going back.
		if (itemId == android.R.id.home) {
			navigator.openSideBar();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnBack:
				goBack();
				break;
			case R.id.skip_btn:
			case R.id.skip_search_btn:
				skipPharmacySearch();
				break;
			case R.id.use_this_pharmacy_btn:
				useRecentPharmacy();
				break;
			case R.id.field_state:
				// Stores name, city and state on the visit before the state picker takes over the
				// screen.
				onFieldValid();
				saveCurrentData();
				getStatesAndGo();
				break;
			case R.id.button_search:
				// search case
				if (searchPharmacySection.getVisibility() == View.VISIBLE) {
					getPharmaciesAndGo();
					// new search case
				} else {
					// The profile values are written while useRecentPharmacy is still true. The
					// watchers therefore skip storing, unticking and updating the button for these
					// fills. The visit's pharmacy is then reset, and later edits are tracked.
					country = profile.getCountry();
					stateEditText.setText(StringUtils.nullSafe(profile.getStateInfo()));
					cityEditText.setText(StringUtils.nullSafe(profile.getCity()));
					zipCodeEditText.setText(StringUtils.nullSafe(profile.getZipCode()));
					searchPharmacySection.setVisibility(View.VISIBLE);
					recentPharmacySection.setVisibility(View.GONE);
					searchButton.setTextCapitalizeFully(R.string.pharmacy_button_search);
					realmHelper.resetVisitPharmacy(visit);
					useRecentPharmacy = false;
				}
				break;
		}
	}

	/**
	 * Shared by both skip buttons, by onResume when the step is hidden, and by the visibility
	 * event. It always clears the visit's pharmacy first.
	 */
	private void skipPharmacySearch() {
		ViewUtils.hideKeyboard(activity);
		realmHelper.resetVisitPharmacy(visit);
		navigator.gotoVisitSummary(true);
	}

	/**
	 * Leaves the visit's stored pharmacy as it is.
	 */
	private void useRecentPharmacy() {
		ViewUtils.hideKeyboard(activity);
		navigator.gotoVisitSummary(true);
	}

	/**
	 * The zip is left out here because its watcher stores it as it is typed.
	 */
	private void saveCurrentData() {
		String pharmacy = pharmacyNameEditText.getText().toString();
		String city = cityEditText.getText().toString();
		String state = stateEditText.getText().toString();

		realmHelper.updateVisitPharmacy(visit, pharmacy, city, state);
	}

	/**
	 * The offline check comes before validation, and a failed validation returns without showing
	 * progress. Fields are saved before the request, and the result arrives in
	 * onEventMainThread(PharmacyListResponse). RetryEvent calls this again.
	 */
	private void getPharmaciesAndGo() {

		ViewUtils.hideKeyboard(activity);

		if (!Application.hasInetConnection()) {
			showProgress(false);
			navigator.showInetNotification();
			return;
		}

		boolean isValid = Validator.validate(validators);
		if (!isValid) {
			return;
		} else {
			saveCurrentData();
		}

		showProgress(true);

		String state = stateEditText.getText().toString();
		// The picker's "none" entry means no state filter.
		if (TextUtils.equals(state, getString(R.string.none))) {
			state = "";
		}
		webApi.requestPharmacySearch(profile.getUsername(),
				profile.getPassword(),
				preferences.getPartnerId(),
				profile.getSsoToken(),
				cityEditText.getText().toString(),
				state,
				pharmacyNameEditText.getText().toString(),
				zipCodeEditText.getText().toString());
	}

	/**
	 * Case-insensitive: "us" gives true, "USA" gives false, null gives false. "US" is the form the
	 * geocoder's country code takes, and "United States" is set after the state picker.
	 */
	private boolean isUsCountry(String aCountry) {
		return aCountry != null &&
				(aCountry.equalsIgnoreCase("US") || aCountry.equalsIgnoreCase("United States"));
	}

	@Override
	protected void goBack() {
		ViewUtils.hideKeyboard(activity);
		// Visits with the "No Documentation" form go to medical history when it is shown and
		// enabled, otherwise back to the visit. All other visits go back to details.
		boolean noDocumentation = StringUtils.visitIsNoDocumentation(visit.getFormType(), "No Documentation");

		if (noDocumentation) {
			if (!preferences.isMedicalHistoryHidden() && visit.isMedicalHistoryFormEnabled()) {
				navigator.requestMedicalHistoryListAndGo(true);
			} else {
				navigator.goBackOrToVisit();
			}
		} else {
			navigator.goBackOrToDetails();
		}
	}

	/**
	 * Answers requestMedicalHistoryListAndGo from goBack. Data is saved before navigating, and
	 * anything short of 200 with data shows an error.
	 */
	public void onEventMainThread(GetMedicalHistoryResponse medicalHistoryResponse) {

		showGlobalProgress(false);

		if (medicalHistoryResponse.statusCode == HttpURLConnection.HTTP_OK
				&& medicalHistoryResponse.data != null
				&& medicalHistoryResponse.data.getMedicalHistoryData() != null) {
			realmHelper.saveMedicalHistory(medicalHistoryResponse.data.getMedicalHistoryData());
			navigator.gotoVisitMedicalHistory(true, false, medicalHistoryResponse.getMedicalList());
		} else {
			navigator.showErrorNotification(medicalHistoryResponse.errorResponse);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If permission is now granted, the box is ticked again, which runs the location flow only
		// if it was unticked.
		if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
			if (isPermissionGranted()) {
				pharmacyCheckBox.setChecked(true);
			}
		} else if (requestCode == IntentUtils.REQUEST_STATE && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				// setText runs the state watcher with the old country first. The country is then
				// forced to "United States", so the button always ends up enabled here.
				String state = data.getStringExtra("STATE_INFO_EXTRA");

				if (!TextUtils.isEmpty(state)) {
					realmHelper.updateVisitPharmacyState(visit, state);
					stateEditText.setText(state);
					country = "United States";
					searchButton.setEnabled(isUsCountry(country));
					hintState.setHint(getString(R.string.state));
				}
			}
		}
		// Every result, handled or not, also reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onEventMainThread(PharmacyListResponse pharmacyListsResponse) {

		showProgress(false);

		getFragmentManager();

		// On 200 the pharmacies go to the list screen; a JsonSyntaxException there shows
		// pharmacy_search_error. Any other status shows the error response, flagged true for 503
		// or 0.
		switch (pharmacyListsResponse.statusCode) {
			case HttpURLConnection.HTTP_OK:
				try {
					Pharmacies pharmacies = pharmacyListsResponse.data;
					navigator.gotoPharmacyList(pharmacies.getPharmacies());
				} catch (JsonSyntaxException jse) {
					Logger.w(jse);
					navigator.showNotification(getString(R.string.pharmacy_search_error), true);
				}
				break;
			default:
				navigator.showErrorNotification(pharmacyListsResponse.errorResponse,
						pharmacyListsResponse.statusCode == HttpURLConnection.HTTP_UNAVAILABLE ||
								pharmacyListsResponse.statusCode == 0 ? true : false);
				break;
		}
	}
	
	/**
	 * The step is skipped whatever the event's isHidden value; the toast is shown only while the
	 * activity is visible.
	 */
	public void onEventMainThread(UpdatePharmacyVisibilityEvent pharmacyVisibilityEvent) {
		
		Logger.d("PharmacySearchFragment UpdatePharmacyVisibilityEvent isHidden = %s",
				(pharmacyVisibilityEvent != null) ? pharmacyVisibilityEvent.isHidden : null);
		
		if (MainActivity.isActivityVisible()) {
			Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
		}
		skipPharmacySearch();
	}

	@Override
	public void showProgress(boolean show) {
		ViewUtils.hideKeyboard(activity);
		if (navigator != null) {
			navigator.disableCallBanner(show);
		}
		progressbar.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			progressbar.requestFocus();
		}
	}

	@Override
	protected boolean needsDrawer() {
		return true;
	}

	@Override
	public void onEventMainThread(RetryEvent retry) {
		getPharmaciesAndGo();
	}

	@Override
	public String getSaveName() {
		return PHARMACY_SEARCH_FRAGMENT;
	}

	@Override
	public boolean onFieldInvalid(String description) {
		navigator.showNotification(description);
		return true;
	}

	@Override
	public void onFieldValid() {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			navigator.removeNotification();
		}
	}

	/**
	 * Each call creates a new task; a previous task is cancelled in onPreExecute.
	 */
	private void resolveLocation(Location location) {
		new GetLocationTask().execute(location);
	}

	@Override
	public void updateViewColors() {
		super.updateViewColors();

		ViewUtils.setPrimaryColor(stateEditText);
		ViewUtils.setPrimaryColor(zipCodeEditText);
		ViewUtils.setCheckBoxPrimaryColor(pharmacyCheckBox);
		ViewUtils.setButtonPrimaryColor(skipButton, false);
		ViewUtils.setButtonPrimaryColor(skipSearchButton, false);
		ViewUtils.setButtonPrimaryColor(useThisPharmacyButton, false);
		ViewUtils.setButtonFullPrimaryColor(btnBack);
		ViewUtils.setButtonAccentColor(searchButton, true);

		boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
		// No reference is kept to these behaviours. The zip follows the tablet flag, while name
		// and city always pass true.
		new EditTextBehaviour(zipCodeEditText, isTablet, R.drawable.profile_field_bg);
		new EditTextBehaviour(pharmacyNameEditText, true, R.drawable.profile_field_bg);
		new EditTextBehaviour(cityEditText, true, R.drawable.profile_field_bg);
	}

	/**
	 * Reverse-geocodes one fix and copies its locality, admin area and postal code into the search
	 * fields.
	 */
	private class GetLocationTask extends AsyncTask<Location, Void, List<Address>> {

		String errorMessage = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread, so replacing the field here cannot race with onPostExecute.
			// Only the newest task reaches onPostExecute.
			if (getLocationTask != null) {
				getLocationTask.cancel(true);
			}
			getLocationTask = this;
		}

		@Override
		protected List<Address> doInBackground(Location... params) {

			// Blocking lookup, so it runs in the background and asks for at most one address.
			Geocoder geocoder = new Geocoder(Application.getContext(), Locale.getDefault());
			Location location = params[0];
			// Stays null if either exception is caught. errorMessage records the cause, so
			// onPostExecute logs "No address found" only for a lookup that succeeded but came back
			// empty.
			List<Address> addresses = null;
			try {
				addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			} catch (IOException ioException) {
				errorMessage = "Service not available";
				Logger.e(errorMessage);
			} catch (IllegalArgumentException illegalArgumentException) {
				errorMessage = "Invalid latitude or longitude";
				Logger.e(errorMessage +
						". Latitude = " + location.getLatitude() +
						", Longitude = " + location.getLongitude(), illegalArgumentException);
			}
			return addresses;
		}

		@Override
		protected void onPostExecute(List<Address> addresses) {
			super.onPostExecute(addresses);
			getLocationTask = null;
			// Returns before changesEnabled is touched, so a value cleared by onStart stays false.
			if (addresses == null || addresses.size() == 0) {
				if (errorMessage.isEmpty()) {
					Logger.e("No address found");
				}
				return;
			}

			Address address = addresses.get(0);
			// The setText calls below still store values on the visit through the watchers (unless
			// useRecentPharmacy is set), but with this flag false they do not untick the box.
			changesEnabled = false;

			String city = address.getLocality();
			String state = address.getAdminArea();
			String zipCode = address.getPostalCode();

			// With none of the three parts present, the fields stay unchanged. Example: a locality
			// and a postal code with no admin area leave the state empty and show the
			// state_not_selected hint.
			if (!TextUtils.isEmpty(city) ||
					!TextUtils.isEmpty(state) ||
					!TextUtils.isEmpty(zipCode)) {
				country = address.getCountryCode();
				cityEditText.setText(StringUtils.nullSafe(city));
				stateEditText.setText(StringUtils.nullSafe(state));
				if (TextUtils.isEmpty(state)) {
					hintState.setHint(getString(R.string.state_not_selected));
				} else {
					hintState.setHint(getString(R.string.state));
				}
				zipCodeEditText.setText(StringUtils.nullSafe(zipCode));
				// Calls the listener only if the box was unticked.
				pharmacyCheckBox.setChecked(true);
				// Replaces the watchers' button state. Search stays enabled only when the country
				// code is US.
				searchButton.setEnabled(isUsCountry(country));
			}
			changesEnabled = true;
		}
	}

}
