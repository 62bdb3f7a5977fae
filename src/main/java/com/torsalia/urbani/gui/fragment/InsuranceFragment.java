/*
 * Shows a searchable list of insurance plan names and hands the one the user taps back to the
 * calling activity. The launching intent may supply an initial list and the current plan. A
 * swipe-to-refresh asks the web API for a fresh list, and the reply comes back through
 * onEventMainThread. Each time the list changes or the search text changes, the adapter's filter
 * is re-run with the field's current text. Picking a row finishes the activity with RESULT_OK and
 * the plan name in an extra.
 */
package com.torsalia.urbani.gui.fragment;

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
import com.torsalia.urbani.adapter.InsuranceListAdapter;
import com.torsalia.urbani.gui.view.DividerItemDecoration;
import com.torsalia.urbani.model.json.InsurancePlansList;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.bus.InsuranceListResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class InsuranceFragment extends BaseFragment implements TextWatcher,
        InsuranceListAdapter.OnInsuranceActionListener,
        SwipeRefreshLayout.OnRefreshListener {

    private Profile profile;
    private Visit visit;

    private SwipeRefreshLayout refresher;
    /**
     * The adapter is built with the application context and outlives each view. Its filter holds
     * the plan list and the current selection for the whole life of the fragment.
     */
    private final InsuranceListAdapter insuranceListAdapter = new InsuranceListAdapter(Application.getContext());
    private EditText searchField;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Profile and visit are read once here, and onRefresh depends on both being non-null. They
        // are cleared in onDestroy.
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
        // Registers this fragment so InsuranceListResponse events reach onEventMainThread.
        // onDestroyView undoes this, so events are only received while a view exists.
        webApi.subscribe(this);

        View rootView = inflater.inflate(R.layout.fragment_insurance, container, false);

        refresher = (SwipeRefreshLayout) ViewUtils.find(rootView, R.id.refresher);

        RecyclerView insuranceList = (RecyclerView) rootView.findViewById(R.id.insuranceList);
        insuranceList.setNestedScrollingEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(container.getContext());
        insuranceList.setLayoutManager(linearLayoutManager);
        insuranceList.addItemDecoration(new DividerItemDecoration(ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null)));
        insuranceListAdapter.setOnInsuranceSelectListener(this);
        insuranceList.setAdapter(insuranceListAdapter);

        searchField = (EditText) ViewUtils.find(rootView, R.id.search_filter);
        refresher.setOnRefreshListener(this);

        Intent intent = activity.getIntent();
        if(null != intent){
            // The intent data is applied only when the list is present and non-empty. Otherwise
            // the list starts empty until a refresh brings data.
            ArrayList<String> insurancePlans = intent.getStringArrayListExtra("INSURANCE_LIST_INFO_EXTRA");
            if (null != insurancePlans && !insurancePlans.isEmpty()) {
                String currentInsurance = intent.getStringExtra("CURRENT_INSURANCE_PLAN_EXTRA");
                // The current plan may be null if the caller left out that extra. It is passed to
                // the adapter unchanged, under the same key that onInsuranceSelected writes back.
                insuranceListAdapter.setSelected(currentInsurance);
                insuranceListAdapter.setInsuranceList(insurancePlans);
                // Re-runs the filter with the field's text so the rows match the search box as
                // soon as the list is loaded.
                insuranceListAdapter.getFilter().filter(searchField.getText().toString());
            }
        }

        searchField.addTextChangedListener(this);
        setupActionBar(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the refresh listener and the web API subscription together, so no refresh or
        // response can touch this fragment's views after they are gone.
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
    public void afterTextChanged(Editable s) {
        // Reads the text from the field itself rather than from the given Editable. Both hold the
        // same text here, because this watcher is only attached to searchField.
        insuranceListAdapter.getFilter().filter(searchField.getText().toString());
    }


    @Override
    protected boolean needsDrawer() {
        return false;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Stops the swipe spinner at once, because the global progress indicator shows the request
        // in progress instead.
        refresher.setRefreshing(false);
        if (Application.hasInetConnection()) {
            navigator.removeNotification();
            showGlobalProgress(true);
            // The request is keyed by the visit's service line, the stored partner id and the
            // profile's SSO token.
            webApi.requestInsuranceList(visit.getServiceLine(),
                                       preferences.getPartnerId(),
                                       profile.getSsoToken());
        } else {
            showGlobalProgress(false);
            navigator.showInetNotification();
        }
    }

    public void onEventMainThread(InsuranceListResponse insuranceListResponse) {
        InsurancePlansList  insurancePlansList = insuranceListResponse.data;
        int statusCode = insuranceListResponse.statusCode;
        // A response is used only when all of these hold: status 200, non-null data, and a
        // non-empty plan list. Any other response counts as an error.
        if (statusCode == HttpURLConnection.HTTP_OK &&
                null != insurancePlansList  &&
                null != insurancePlansList.getInsurancesList() &&
                !insurancePlansList.getInsurancesList().isEmpty()) {
            insuranceListAdapter.setInsuranceList(insurancePlansList.getInsurancesList());
            insuranceListAdapter.getFilter().filter(searchField.getText().toString());
        } else {
            // The second argument is true only for HTTP 503 or a status code of 0. For example, a
            // 404 reply passes false.
            navigator.showErrorNotification(insuranceListResponse.errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
        }
        // Hides the global progress in both outcomes, ending the indicator that onRefresh started.
        showGlobalProgress(false);
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        // Rebuilds the search field's behaviour each time the colours are updated, using the cross
        // and search-icon drawables.
        new EditTextBehaviour(searchField, R.drawable.cross, R.drawable.ic_search_grey);
    }

    @Override
    public void onInsuranceSelected(int position) {
        ViewUtils.hideKeyboard(activity);
        // The position is resolved through the adapter, so it names a row in the filtered list the
        // user sees.
        String insurancePlan = insuranceListAdapter.getSelectItemName(position);
        Intent intent = new Intent();
        // Sends the choice back under the same extra key that onCreateView reads, so the caller
        // can pass it in again the next time it opens this screen.
        intent.putExtra("CURRENT_INSURANCE_PLAN_EXTRA", insurancePlan);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
