/*
 * Lets the user pick a country from a filterable list and returns the choice to the hosting
 * activity as a result. The first list comes from the activity's intent extras. Swipe-to-refresh
 * or a RetryEvent asks webApi for the countries of the profile's username, and the reply arrives
 * as a CountryListResponse event. Every edit in the search field reruns the adapter's filter, and
 * each newly loaded list is filtered with the current text too. Tapping a row finishes the
 * activity with RESULT_OK, the country's long name and its states count.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.app.Activity;
import android.content.Intent;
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
import com.torsalia.urbani.adapter.CountryListAdapter;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.DividerItemDecoration;
import com.torsalia.urbani.model.json.CountriesList;
import com.torsalia.urbani.model.json.Country;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.bus.CountryListResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class CountryFragment extends BaseFragment implements TextWatcher, CountryListAdapter.OnCountryActionListener, SwipeRefreshLayout.OnRefreshListener {

    private Profile profile;

    /**
     * Created once per fragment instance with the application context, so the loaded list and the
     * selection survive when the view is recreated.
     */
    private final CountryListAdapter countryAdapter = new CountryListAdapter(Application.getContext());

    private EditText searchField;
    private SwipeRefreshLayout refresher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Loaded once here and used by onRefresh for the username; onDestroy clears it.
        profile = realmHelper.getProfile();
    }

    @Override
    public void onDestroy() {
        profile = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        webApi.subscribe(this);

        final View rootView = inflater.inflate(R.layout.fragment_country, container, false);

        RecyclerView countriesList = (RecyclerView) rootView.findViewById(R.id.countriesList);
        countriesList.setNestedScrollingEnabled(false);
        countriesList.setLayoutManager(new LinearLayoutManager(container.getContext()));
        countriesList.addItemDecoration(new DividerItemDecoration(
                ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null)));

        countryAdapter.setOnCountrySelectListener(this);
        countriesList.setAdapter(countryAdapter);

        refresher = (SwipeRefreshLayout) ViewUtils.find(rootView, R.id.refresher);
        searchField = (EditText) ViewUtils.find(rootView, R.id.search_filter);

        refresher.setOnRefreshListener(this);

        final Intent intent = activity.getIntent();
        if (intent != null) {
            // Only a non-empty list from the extras is used. The current country name is marked as
            // selected before the list is set, and the filter is then run with the search field's
            // current text.
            final ArrayList<Country> countries = intent.getParcelableArrayListExtra("COUNTRIES_INFO_EXTRA");
            if (countries != null && !countries.isEmpty()) {
                final String currentCountry = intent.getStringExtra("CURRENT_COUNTRY_NAME_EXTRA");
                countryAdapter.setSelected(currentCountry);
                countryAdapter.setCountriesList(countries);
                countryAdapter.getFilter().filter(searchField.getText().toString());
            }
        }

        // Added after the first fill, so from here on every edit goes through afterTextChanged.
        searchField.addTextChangedListener(this);

        setupActionBar(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        webApi.unsubscribe(this);
        super.onDestroyView();
    }


    @Override
    public void onEventMainThread(RetryEvent ignored) {
        onRefresh();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable editable) {
        countryAdapter.getFilter().filter(searchField.getText().toString());
    }


    @Override
    protected boolean needsDrawer() {
        return false;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // The swipe spinner is stopped at once; from here on the global progress indicator shows
        // the loading state.
        refresher.setRefreshing(false);

        if (!Application.hasInetConnection()) {
            showGlobalProgress(false);
            navigator.showInetNotification();
        } else {
            navigator.removeNotification();
            showGlobalProgress(true);
            webApi.requestCountriesList(profile.getUsername());
        }
    }

    /**
     * The adapter is replaced only on HTTP 200 with a non-null, non-empty country list; otherwise
     * the current list stays. For the error notification, the second argument is true when the
     * status is 503 or 0, for example 0, and false for any other failure such as 404. Global
     * progress is cleared in every case.
     */
    public void onEventMainThread(CountryListResponse countryListResponse) {
        final CountriesList countriesList = countryListResponse.data;
        final int statusCode = countryListResponse.statusCode;

        if (statusCode == HttpURLConnection.HTTP_OK && countriesList != null && countriesList.getCountriesList() != null && !countriesList.getCountriesList().isEmpty()) {
            countryAdapter.setCountriesList(countriesList.getCountriesList());
            countryAdapter.getFilter().filter(searchField.getText().toString());
        } else {
            navigator.showErrorNotification(countryListResponse.errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
        }

        showGlobalProgress(false);
    }

    @Override
    public void onCountrySelected(int position) {
        // The keyboard is hidden before the activity finishes, so the search field's keyboard does
        // not stay open.
        ViewUtils.hideKeyboard(activity);

        final CountryListAdapter.CountryName country = countryAdapter.getSelectItemName(position);

        Intent intent = new Intent();
        // The result reuses the CURRENT_COUNTRY_NAME_EXTRA key that onCreateView reads from the
        // incoming intent.
        intent.putExtra("CURRENT_COUNTRY_NAME_EXTRA", country.nameLong);
        intent.putExtra("CURRENT_COUNTRY_STATES_NUM_EXTRA", country.statesCount);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();

        // A new EditTextBehaviour for searchField with the cross and search icons is created on
        // every color update.
        new EditTextBehaviour(searchField, R.drawable.cross, R.drawable.ic_search_grey);
    }
}
