/*
 * Shows a searchable list of states for the country named in the host activity's intent and
 * returns the chosen state to that activity as a result. The country, the first list and the
 * current selection come from intent extras. Pull-to-refresh or a RetryEvent asks webApi for the
 * country's states, and the answer arrives in onEventMainThread(StateListResponse), which replaces
 * the list and reapplies the search text. The webApi subscription lasts from onCreateView to
 * onDestroyView. Choosing a state puts its name into a STATE_INFO_EXTRA extra, sets RESULT_OK and
 * finishes the activity.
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
import com.torsalia.urbani.adapter.StateListAdapter;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.DividerItemDecoration;
import com.torsalia.urbani.model.json.StatesList;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.bus.StateListResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class StateFragment extends BaseFragment implements TextWatcher,
        StateListAdapter.OnStateActionListener, SwipeRefreshLayout.OnRefreshListener {
    // Members

    private String countryName;
    private Profile profile;

    /**
     * Built when the fragment is constructed, so its states and selection carry over when the view
     * is recreated.
     */
    private final StateListAdapter stateListAdapter = new StateListAdapter(Application.getContext());

    private SwipeRefreshLayout refresher;
    private EditText searchField;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.profile = realmHelper.getProfile();
    }

    public void onDestroy() {
        profile = null;
        super.onDestroy();
    }

    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        webApi.subscribe(this);

        final View rootView = inflater.inflate(R.layout.fragment_state, container, false);
        refresher = (SwipeRefreshLayout) ViewUtils.find(rootView, R.id.refresher);

        final RecyclerView statesList = (RecyclerView) rootView.findViewById(R.id.statesList);
        statesList.setNestedScrollingEnabled(false);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(container.getContext());
        statesList.setLayoutManager(linearLayoutManager);
        statesList.addItemDecoration(new DividerItemDecoration(
                ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null)));

        stateListAdapter.setOnStateSelectListener(this);
        statesList.setAdapter(stateListAdapter);

        searchField = (EditText) ViewUtils.find(rootView, R.id.search_filter);
        refresher.setOnRefreshListener(this);

        // countryName stays null when the intent lacks the extra, and onRefresh then requests
        // states with a null country.
        final Intent intent = activity.getIntent();

        if (intent != null) {
            countryName = intent.getStringExtra("CURRENT_COUNTRY_NAME_EXTRA");
            ArrayList<String> states = intent.getStringArrayListExtra("STATES_LIST_INFO_EXTRA");

            // A null or empty extra list leaves the adapter without states until a refresh
            // succeeds; the current state is applied only together with a list.
            if (states != null && !states.isEmpty()) {
                String currentState = intent.getStringExtra("STATE_INFO_EXTRA");

                stateListAdapter.setSelected(currentState);
                stateListAdapter.setStatesList(states);
                stateListAdapter.getFilter().filter(searchField.getText().toString());
            }
        }

        searchField.addTextChangedListener(this);
        setupActionBar(rootView);

        return rootView;
    }

    @Override
    public void onEventMainThread(final RetryEvent ignored) {
        onRefresh();
    }

    @Override
    public void onDestroyView() {
        // The refresh listener is detached and events unsubscribed together, so no refresh or
        // response callback reaches this fragment after its views are gone.
        refresher.setOnRefreshListener(null);
        webApi.unsubscribe(this);
        super.onDestroyView();
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int start,
                                  final int count, final int after) {
        // Ignore
    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int start,
                              final int before, final int count) {
        // Ignore
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Reads the field itself rather than editable; both hold the same text because this
        // watcher is attached only to searchField.
        stateListAdapter.getFilter().filter(searchField.getText().toString());
    }

    @Override
    protected boolean needsDrawer() {
        return false;
    }

    public void onRefresh() {
        super.onRefresh();
        // The swipe spinner is stopped at once because progress is shown through the global
        // indicator.
        refresher.setRefreshing(false);

        if (Application.hasInetConnection()) {
            navigator.removeNotification();
            showGlobalProgress(true);
            // The request uses the country read from the intent and the profile loaded in
            // onCreate, so it must not run after onDestroy clears profile.
            webApi.requestStatesList(countryName, profile.getUsername());
        } else {
            showGlobalProgress(false);
            navigator.showInetNotification();
        }
    }

    public void onEventMainThread(final StateListResponse stateListResponse) {
        final StatesList statesList = stateListResponse.data;
        final int statusCode = stateListResponse.statusCode;

        // An empty state list counts as failure here, so it shows an error notification and keeps
        // the states already in the adapter.
        if (statusCode == HttpURLConnection.HTTP_OK && statesList != null && statesList.getStatesList() != null && !statesList.getStatesList().isEmpty()) {
            stateListAdapter.setStatesList(statesList.getStatesList());
            stateListAdapter.getFilter().filter(searchField.getText().toString());
        } else {
            navigator.showErrorNotification(stateListResponse.errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
        }

        // Progress is hidden on both the success and the failure path.
        showGlobalProgress(false);
    }

    @Override
    public void onStateSelected(int position) {
        ViewUtils.hideKeyboard(activity);
        // The position is turned into a state name by the adapter, and the name is returned under
        // the same extra key that onCreateView reads as the current state.
        String state = stateListAdapter.getSelectItemName(position);
        Intent intent = new Intent();
        intent.putExtra("STATE_INFO_EXTRA", state);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        new EditTextBehaviour(searchField, R.drawable.cross, R.drawable.ic_search_grey);
    }
}
