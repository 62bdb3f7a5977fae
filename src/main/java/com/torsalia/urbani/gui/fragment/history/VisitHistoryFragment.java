/*
 * Shows the user's past visits in a RecyclerView and reloads them from the server on
 * swipe-to-refresh. The first list comes from the arguments bundle that create fills. A refresh
 * sends its request through the navigator with a SessionResponseHandler. The reply is posted to
 * the UI handler, which refills the shared visits list in place and shows either the list or the
 * loading-error view. Tapping a row passes the visit's intake id to the navigator to open that
 * visit's summary. The webApi subscription and the adapter listener are set in onCreateView and
 * released in onDestroyView.
 */
package com.torsalia.urbani.gui.fragment.history;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.adapter.VisitsHistoryAdapter;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.HistoryVisit;
import com.torsalia.urbani.model.json.VisitsHistoryResult;
import com.torsalia.urbani.utils.FileUtils;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.web.SessionResponseHandler;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class VisitHistoryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, VisitsHistoryAdapter.OnVisitActionListener {

    public static final String VISIT_HISTORY_FRAGMENT = "VISIT_HISTORY_FRAGMENT";
    public static final String VISITS_LIST = "VISITS_LIST";

    /**
     * Starts as an empty list, so the size check in onCreateView still works when create received
     * null. Otherwise it is replaced by the argument list, and onRefresh later clears and refills
     * this same object.
     */
    private ArrayList<HistoryVisit> visits = new ArrayList<>();
    private VisitsHistoryAdapter visitsAdapter;
    private View visitsLoadingError;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView visitsList;

    /**
     * When visits is null, no arguments bundle is attached, so onCreate keeps the empty default
     * list and the error view is shown.
     */
    public static VisitHistoryFragment create(ArrayList<HistoryVisit> visits){
        VisitHistoryFragment fragment = new VisitHistoryFragment();
        if (visits != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(VISITS_LIST, visits);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        visitsAdapter = new VisitsHistoryAdapter(activity);
        // Arguments are absent when the fragment was created without a list
        Bundle arguments = getArguments();
        if (arguments != null) {
            visits = arguments.getParcelableArrayList(VISITS_LIST);
        }
        setHasOptionsMenu(true);
        // Runs on every creation of this fragment, before any view exists.
        FileUtils.deleteVisitSummaryPdf();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Paired with webApi.unsubscribe in onDestroyView, so the subscription lasts only as long
        // as the view.
        webApi.subscribe(this);

        // Cleared back to null in onDestroyView, so the adapter holds a reference to this fragment
        // only while its view exists.
        visitsAdapter.setOnVisitSelectListener(this);
        View rootView = inflater.inflate(R.layout.fragment_visits_history, container, false);
        visitsLoadingError = rootView.findViewById(R.id.visits_loading_error);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.visits_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        visitsList = (RecyclerView) rootView.findViewById(R.id.visit_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(container.getContext());
        visitsList.setLayoutManager(linearLayoutManager);

        // The list and the error view are mutually exclusive: an empty list hides the RecyclerView
        // and shows visits_loading_error. The same rule is repeated in the refresh callback.
        if (visits.size() > 0) {
            visitsAdapter.setData(visits);
            visitsList.setAdapter(visitsAdapter);

            visitsLoadingError.setVisibility(View.GONE);
            visitsList.setVisibility(View.VISIBLE);
        } else {
            visitsList.setVisibility(View.GONE);
            visitsLoadingError.setVisibility(View.VISIBLE);
        }

        setupActionBar(rootView);

        return rootView;
    }


    @Override
    public void onDestroyView() {
        visitsAdapter.setOnVisitSelectListener(null);
        webApi.unsubscribe(this);
        // Passes true for isFromOnDestroy, unlike the public showProgress.
        showProgress(false, true);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item opens the side bar and consumes the event; every other item goes to
        // the base class.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            navigator.openSideBar();
            return true;
        }
    }


    @Override
    public void onRefresh() {
        super.onRefresh();
        // Without a connection no request is made: progress is cleared and the connectivity
        // notification is shown instead.
        if (!Application.hasInetConnection()) {
            showProgress(false);
            navigator.showInetNotification();
        } else {
            showProgress(true);
            navigator.removeNotification();

            // The boolean tells whether the navigator actually sent the request; the check after
            // this call relies on it.
            boolean requestSubmitted = navigator.getVisitsHistoryList(new SessionResponseHandler<VisitsHistoryResult>(Application.getWebApi(), VisitsHistoryResult.class) {
                @Override
                public void onResponse(final int statusCode, final VisitsHistoryResult data, final ErrorResponse errorResponse, final Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);
                    Logger.d("getVisitsHistory data=%s/%s/%s/%s", statusCode, errorResponse, error, data);
                    // All view and adapter updates are posted to the UI handler, so they run on
                    // its thread whatever thread delivers the response.
                    Application.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);

                            // Only HTTP 200 with a non-null body replaces the list. Any other
                            // status, or a null body, keeps the current list and shows an error
                            // notification built from errorResponse.
                            if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                                // The list is cleared and refilled in place, so the adapter is
                                // handed the same object again through setData. A success that
                                // returns zero visits switches the screen to the error view.
                                visits.clear();
                                visits.addAll(data.getVisitHistory());

                                if (visits.size() > 0) {
                                    visitsAdapter.setData(visits);
                                    visitsList.setAdapter(visitsAdapter);

                                    visitsLoadingError.setVisibility(View.GONE);
                                    visitsList.setVisibility(View.VISIBLE);
                                } else {
                                    visitsList.setVisibility(View.GONE);
                                    visitsLoadingError.setVisibility(View.VISIBLE);
                                }

                            } else {
                                navigator.showErrorNotification(errorResponse);
                                Logger.w("getVisitsHistory:%s/%s/%s", statusCode, errorResponse, error);
                            }
                        }
                    });
                }
            });

            // If nothing was submitted, no callback will clear the progress, so it is cleared
            // here.
            if (!requestSubmitted) {
                showProgress(false);
            }
        }
    }


    @Override
    public void showProgress(boolean isProgressShown) {
        showProgress(isProgressShown, false);
    }

    /**
     * Always stops the swipe spinner, whatever isProgressShown is, so only the global progress
     * indicator stays visible. isFromOnDestroy is true only when called from onDestroyView.
     */
    private void showProgress(boolean isProgressShown, boolean isFromOnDestroy) {
        navigator.disableCallBanner(isProgressShown);
        showGlobalProgress(isProgressShown, isFromOnDestroy);
        swipeRefreshLayout.setRefreshing(false);
    }


    @Override
    protected boolean needsDrawer() {
        return true;
    }

    @Override
    public String getSaveName() {
        return VISIT_HISTORY_FRAGMENT;
    }

    @Override
    public void onVisitSelected(HistoryVisit visit) {
        // Does nothing if the navigator is missing or the adapter reports a null visit.
        if (navigator != null && visit != null) {
            navigator.getVisitAndGoToVisitSummary(visit.getIntakeId());
        }
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        // visitsAdapter is null until onCreate has run, so color updates before that point are
        // skipped.
        if (visitsAdapter != null) {
            visitsAdapter.notifyDataSetChanged();
        }
    }
}
