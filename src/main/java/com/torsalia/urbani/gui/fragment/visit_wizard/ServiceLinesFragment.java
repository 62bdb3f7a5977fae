/*
 * Lets the user pick a service line for the current visit, from a list handed to create() or
 * fetched again from the web API on pull-to-refresh or a RetryEvent. onCreateView subscribes to
 * webApi events, builds the list and search filter, and shows an error image instead of the list
 * when there are no lines. onDestroyView unsubscribes. onRefresh starts a request whose answer
 * arrives in onEventMainThread(ServiceListsResponse), which replaces the stored list and reapplies
 * the current search text. Picking a line copies its settings onto the visit through realmHelper,
 * clearing reason and chief complaint code when the name changes, then goes back.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.adapter.ServiceLineListAdapter;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.DividerItemDecoration;
import com.torsalia.urbani.gui.view.LockableScrollView;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.ServiceLine;
import com.torsalia.urbani.model.json.ServiceLines;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.bus.ServiceListsResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public final class ServiceLinesFragment extends BaseFragment implements TextWatcher,
        SwipeRefreshLayout.OnRefreshListener, ServiceLineListAdapter.OnServiceActionListener {
    // Statics

    public static final String SERVICE_LINES_LIST = "SERVICE_LINES_LIST";

    private ArrayList<ServiceLine> serviceLines;

    /**
     * A null list leaves the fragment without arguments; otherwise the list travels in the
     * arguments Bundle, which the framework keeps when the fragment is recreated.
     */
    public static ServiceLinesFragment create(ArrayList<ServiceLine> serviceLines) {

        final ServiceLinesFragment serviceLinesFragment = new ServiceLinesFragment();
        if(serviceLines != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(SERVICE_LINES_LIST, serviceLines);
             serviceLinesFragment.setArguments(bundle);
        }
        return serviceLinesFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.profile = realmHelper.getProfile();
        this.visit = realmHelper.getVisit();
        // create() sets no arguments when given no service lines
        final Bundle args = getArguments();
        // The explicit type argument makes the returned list an ArrayList of ServiceLine so it can
        // be stored in the field.
        serviceLines = args != null ? args.<ServiceLine>getParcelableArrayList(SERVICE_LINES_LIST) : null;
        this.setHasOptionsMenu(true);
    }

    private Profile profile;
    private Visit visit;

    private ServiceLineListAdapter serviceListAdapter;

    private SwipeRefreshLayout refresher;
    private LinearLayout listContainer;
    private EditText searchField;
    private LockableScrollView scrollView;
    private View emptyListView;

    private TextViewWithFont tvSpecialization;
    private TextViewWithFont tvTitleSpecialization;

    /**
     * Passes isFromDestroy true so the global progress is hidden on the way out; this touches
     * refresher, so it relies on onCreateView having run.
     */
    public void onDestroy() {
        profile = null;
        visit = null;
        showProgress(false, true);
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Paired with unsubscribe in onDestroyView, so response and retry events are delivered
        // only while the views they update exist.
        webApi.subscribe(this);

        final View rootView = inflater.inflate(R.layout.fragment_service_lines, container, false);
        emptyListView = ViewUtils.find(rootView, R.id.empty_list_error_image);
        refresher = (SwipeRefreshLayout) ViewUtils.find(rootView, R.id.refresher);
        refresher.setOnRefreshListener(this);

        listContainer = (LinearLayout) rootView.findViewById(R.id.listContainer);
        scrollView = (LockableScrollView) rootView.findViewById(R.id.scroller1);
        searchField = (EditText) rootView.findViewById(R.id.search_filter);
        tvSpecialization = (TextViewWithFont) rootView.findViewById(R.id.tv_specialization);
        tvSpecialization.setText(preferences.getVisitWelcomeString(getString(R.string.what_doctor)));
        tvTitleSpecialization = (TextViewWithFont) rootView.findViewById(R.id.tv_title_specialization);
        tvTitleSpecialization.setText(preferences.getVisitWelcomeString(getString(R.string.what_doctor)));

        final RecyclerView serviceList = (RecyclerView) rootView.findViewById(R.id.serviceList);
        serviceList.setNestedScrollingEnabled(false);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(container.getContext());
        serviceList.setLayoutManager(linearLayoutManager);
        serviceList.addItemDecoration(new DividerItemDecoration(
                ResourcesCompat.getDrawable(getResources(), R.drawable.divider, null)));

        ViewUtils.hideKeyboard(getActivity());
        serviceListAdapter = new ServiceLineListAdapter(Application.getContext());
        serviceListAdapter.setOnServiceSelectListener(this);
        // The visit's current service line name is marked as selected in the list.
        serviceListAdapter.setSelectedItem(visit.getServiceLine());
        serviceList.setAdapter(serviceListAdapter);

        // Null or empty lines show the error image; otherwise the lines are shown and filtered by
        // any text already in the search field.
        if (serviceLines != null && !serviceLines.isEmpty()) {
            serviceListAdapter.setServiceLines(checkServiceLinesForNullName(serviceLines));
            serviceListAdapter.getFilter().filter(searchField.getText().toString());

            showServiceLineEmptyError(false);
        } else {
            showServiceLineEmptyError(true);
        }

        searchField.addTextChangedListener(this);

        setupActionBar(rootView);

        return rootView;
    }

    /**
     * Returns the given list unchanged when every entry has a name, and a new empty list as soon
     * as one name is null or empty; for names "A", "", "B" the adapter receives nothing. Callers
     * choose the empty-error state from the list before this check.
     */
    private List<ServiceLine> checkServiceLinesForNullName(List<ServiceLine> serviceLines) {
        List<ServiceLine> emptyList = new ArrayList<>();

        for(ServiceLine sl : serviceLines) {
            if(TextUtils.isEmpty(sl.getName())) {
                return emptyList;
            }
        }
        return serviceLines;
    }

    /**
     * Exactly one of the error image and the list container is visible: true shows the image and
     * hides the list, false does the reverse.
     */
    private void showServiceLineEmptyError(boolean isUrbaniNotAvailable) {
        if (isUrbaniNotAvailable) {
            emptyListView.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
        } else {
            emptyListView.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        webApi.unsubscribe(this);
        super.onDestroyView();
    }
    @Override
    protected boolean needsDrawer() {
        return false;
    }

    /**
     * A retry request follows the same path as a pull-to-refresh.
     */
    public void onEventMainThread(final RetryEvent ignored) {
        onRefresh();
    }

    public void beforeTextChanged(final CharSequence charSequence, final int start,
                                  final int count, final int after) {
        // Ignore
    }

    public void onTextChanged(final CharSequence charSequence, final int start,
                              final int before, final int count) {
        // Ignore
    }

    public void afterTextChanged(final Editable editable) {
        serviceListAdapter.getFilter().filter(editable.toString());
    }

    /**
     * Dereferences profile, so it must run between onCreate and onDestroy. With a connection it
     * clears any notification, shows progress and sends the request with the profile's token,
     * username and password plus the stored partner id; without one it stops progress and shows
     * the no-connection notice.
     */
    public void onRefresh() {
        super.onRefresh();
        if (Application.hasInetConnection()) {
            navigator.removeNotification();
            showProgress(true);
            webApi.requestServiceLines(profile.getSsoToken(), preferences.getPartnerId(),
                    profile.getUsername(), profile.getPassword());
        } else {
            showProgress(false);
            navigator.showInetNotification();
        }
    }

    /**
     * Success needs status 200, non-null data and a non-null line list. An empty list only shows
     * the error image. Any other outcome shows the error image and an error notification whose
     * flag is true for status 503 or 0.
     */
    public void onEventMainThread(final ServiceListsResponse serviceListsResponse) {
        showProgress(false);
        final ServiceLines serviceLinesResponse = serviceListsResponse.data;
        final int statusCode = serviceListsResponse.statusCode;
        if (statusCode == HttpURLConnection.HTTP_OK && serviceLinesResponse != null
                && serviceLinesResponse.getServiceLineLines() != null) {
            // The stored field is replaced as well, so a later onCreateView on this instance
            // builds from the fetched list instead of the one given to create().
            serviceLines = serviceLinesResponse.getServiceLineLines();
            if (serviceLines.size() > 0) {
                serviceListAdapter.setServiceLines(checkServiceLinesForNullName(serviceLines));
                serviceListAdapter.getFilter().filter(searchField.getText().toString());
                showServiceLineEmptyError(false);
            } else {
                showServiceLineEmptyError(true);
            }
        } else {
            showServiceLineEmptyError(true);
            navigator.showErrorNotification(serviceListsResponse.errorResponse,
                    statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
        }
    }

    @Override
    public void showProgress(boolean isProgressing) {
        // Regular calls pass isFromDestroy false; only onDestroy passes true.
        showProgress(isProgressing, false);
    }

    /**
     * The swipe spinner is always stopped, because loading is shown through the global progress
     * instead. The navigator check lets this run when no navigator is set, for example from
     * onDestroy.
     */
    private void showProgress(boolean isProgressing, boolean isFromDestroy) {
        ViewUtils.hideKeyboard(activity);
        if (navigator != null) {
            navigator.disableCallBanner(isProgressing);
        }
        refresher.setRefreshing(false);
        showGlobalProgress(isProgressing, isFromDestroy);
    }

    @Override
    protected void goBack() {
        ViewUtils.hideKeyboard(activity);
        navigator.goBack();
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        new EditTextBehaviour(searchField, R.drawable.cross, R.drawable.ic_search_grey);
    }

    @Override
    public void onServiceSelected(ServiceLine serviceLine) {

        // TextUtils.equals treats two nulls as equal, so reason and chief complaint code are
        // cleared only when switching to a different line, never when the current one is chosen
        // again.
        if(!TextUtils.equals(serviceLine.getName(), visit.getServiceLine())) {
            realmHelper.updateVisitReason(visit, "");
            realmHelper.updateVisitChiefComplaintCode(visit, "");
        }
        realmHelper.updateVisitServiceLine(visit, serviceLine.getName());
        realmHelper.updateVisitFormType(visit, serviceLine.getFormType());
        realmHelper.updateVisitCustomContent(visit, serviceLine.getCustomContent());
        realmHelper.updateVisitCustomUrl(visit, serviceLine.getCustomUrl());
        realmHelper.updateVisitInsuranceEnabled(visit, serviceLine.isInsuranceEnabled());
        realmHelper.updateVisitPharmacyEnabled(visit, serviceLine.isPharmacyEnabled());
        realmHelper.updateVisitMedicalHistoryEnabled(visit, serviceLine.isMedicalHistoryFormEnabled());
        // The attachment flag is a nullable Boolean; null is stored as false so the visit always
        // gets a definite value.
        if(serviceLine.getAttachmentDisabled() != null) {
            realmHelper.updateVisitAttachmentDisabled(visit, serviceLine.getAttachmentDisabled());
        } else {
            realmHelper.updateVisitAttachmentDisabled(visit, false);
        }
        // Every visit field above is written before leaving the screen.
        goBack();
    }
}
