/*
 * Lets the user search a list of facilities, pick one, and hand the chosen FacilitiesModel back to
 * the calling activity as its result. The first list comes from the launching intent's parcelable
 * extra, together with the id of the current facility. A swipe-to-refresh or a retry event asks
 * the web API for facilities again, and the answer is handled by
 * onEventMainThread(GetFacilitiesResponse). Whenever the list is replaced, and after each edit of
 * the search field, the adapter's filter is run again with the current search text. The webApi
 * subscription follows the view's lifetime: it is made in onCreateView and dropped in
 * onDestroyView.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.adapter.LocationListAdapter;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.DividerItemDecoration;
import com.torsalia.urbani.model.FacilitiesModel;
import com.torsalia.urbani.model.FacilitiesResult;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.torsalia.urbani.web.bus.GetFacilitiesResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class LocationsListFragment extends BaseFragment
    implements TextWatcher, SwipeRefreshLayout.OnRefreshListener, LocationListAdapter.OnFacilityActionListener {

  private Profile profile;
  private Visit visit;
  /**
   * Built in the constructor with the application context; each onCreateView binds it to the new
   * RecyclerView and sets this fragment as its selection listener.
   */
  private final LocationListAdapter facilitiesListAdapter;
  private SwipeRefreshLayout refresher;
  private EditText searchField;

  public LocationsListFragment() {
    facilitiesListAdapter = new LocationListAdapter(Application.getContext());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Read once per fragment instance and cleared in onDestroy; onRefresh takes the SSO token from
    // profile.
    profile = realmHelper.getProfile();
    visit = realmHelper.getVisit();
  }

  @Override
  public void onDestroy() {
    profile = null;
    visit = null;
    super.onDestroy();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Paired with the unsubscribe in onDestroyView, so the subscription spans exactly the view's
    // lifetime.
    webApi.subscribe(this);
    View rootView = inflater.inflate(R.layout.fragment_locations_list, container, false);

    refresher = (SwipeRefreshLayout) ViewUtils.find(rootView, R.id.refresher);


    RecyclerView locationsList = (RecyclerView) rootView.findViewById(R.id.locationsList);
    // With nested scrolling off, the list does not hand its scroll to an enclosing scrolling
    // parent.
    locationsList.setNestedScrollingEnabled(false);

    final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(container.getContext());
    locationsList.setLayoutManager(linearLayoutManager);

    Drawable divider = ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null);
    locationsList.addItemDecoration(new DividerItemDecoration(divider));

    facilitiesListAdapter.setOnFacilitySelectListener(this);

    locationsList.setAdapter(facilitiesListAdapter);

    searchField = (EditText) ViewUtils.find(rootView, R.id.search_filter);

    refresher.setOnRefreshListener(this);

    final Intent intent = activity.getIntent();
    if (intent != null) {
      ArrayList<FacilitiesModel> facilities = intent.getParcelableArrayListExtra("FACILITIES_LIST_INFO_EXTRA");
      String facilityId = intent.getStringExtra("FACILITY_INFO_EXTRA");
      // A missing or empty list leaves the adapter untouched. Otherwise the list is loaded
      // together with the facility id from the intent, unlike a refresh, which passes null.
      if (facilities != null && !facilities.isEmpty()) {
        facilitiesListAdapter.setFacilitiesList(facilities, facilityId);
        // Filtering straight after loading keeps the rows in line with whatever text the search
        // field holds.
        facilitiesListAdapter.getFilter().filter(searchField.getText().toString());
      }
    }

    searchField.addTextChangedListener(this);

    setupActionBar(rootView);

    return rootView;
  }

  @Override
  public void onDestroyView() {
    // The refresh listener is cleared before unsubscribing, so the layout keeps no callback into
    // this fragment once the view is gone.
    refresher.setOnRefreshListener(null);
    webApi.unsubscribe(this);
    super.onDestroyView();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable editable) {
    // Each edit filters again using the field's full text, the same call that follows every
    // reload.
    facilitiesListAdapter.getFilter().filter(searchField.getText().toString());
  }

  @Override
  protected boolean needsDrawer() {
    return false;
  }

  @Override
  public void onRefresh() {
    super.onRefresh();

    // The swipe spinner is stopped at once; any request progress is shown through the global
    // progress indicator instead.
    refresher.setRefreshing(false);

    // Offline, no request is sent: global progress is turned off and the internet notification is
    // shown.
    if (Application.hasInetConnection()) {
      navigator.removeNotification();
      showGlobalProgress(true);
      // The response handler does not post an event. It calls onEventMainThread directly with a
      // GetFacilitiesResponse whose last argument is false.
      webApi.requestFacilities(profile.getSsoToken(), preferences.getPartnerId(),
          new SessionResponseHandler<FacilitiesResult>(webApi, FacilitiesResult.class) {
            @Override
            public void onResponse(int statusCode, FacilitiesResult data, ErrorResponse errorResponse, Throwable error) {
              super.onResponse(statusCode, data, errorResponse, error);
              // Skips the update when navigator is null, since the handler uses navigator on its
              // error path.
              if (navigator != null) {
                onEventMainThread(new GetFacilitiesResponse(statusCode, data, errorResponse, error, false));
              }
            }
          });
    } else {
      showGlobalProgress(false);
      navigator.showInetNotification();
    }
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(GetFacilitiesResponse getFacilitiesResponse) {
    FacilitiesResult facilitiesResult = getFacilitiesResponse.data;
    int statusCode = getFacilitiesResponse.statusCode;

    // Only a 200 with a non-empty facility list replaces the adapter contents. In that case null
    // is passed where the intent load passed a facility id.
    if (statusCode == HttpURLConnection.HTTP_OK
        && facilitiesResult != null
        && facilitiesResult.getFacilities() != null
        && !facilitiesResult.getFacilities().isEmpty()) {
      facilitiesListAdapter.setFacilitiesList(facilitiesResult.getFacilities(), null);
      facilitiesListAdapter.getFilter().filter(searchField.getText().toString());
    } else {
      // Status 503 or 0 is reported as a connection problem. Any other status, including a 200
      // with an empty list, is reported with isConnection false.
      boolean isConnection = (statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
      navigator.showErrorNotification(getFacilitiesResponse.errorResponse, isConnection);
    }
    // Progress is hidden after both success and failure.
    showGlobalProgress(false);
  }

  @Override
  @SuppressWarnings("UnusedDeclaration")
  public void onEventMainThread(RetryEvent ignored) {
    // A retry repeats the whole refresh, including its connection check.
    onRefresh();
  }

  @Override
  public void updateViewColors() {
    super.updateViewColors();
    // The EditTextBehaviour instance is not kept; it is created only for its effect on
    // searchField, with the cross and grey search drawables.
    new EditTextBehaviour(searchField, R.drawable.cross, R.drawable.ic_search_grey);
  }

  @Override
  public void onFacilitySelected(FacilitiesModel facility) {
    ViewUtils.hideKeyboard(activity);

    Intent intent = new Intent();
    // The full FacilitiesModel is returned under the same key the intent used for a String
    // facility id.
    intent.putExtra("FACILITY_INFO_EXTRA", facility);
    activity.setResult(Activity.RESULT_OK, intent);
    activity.finish();
  }

}
