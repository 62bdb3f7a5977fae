/*
 * Shows the user's appointments in a pull-to-refresh list and lets them open or check in to one.
 * The list comes either from the fragment arguments built by create() or from a refresh through
 * the navigator, and it is shown in the RecyclerView when it is non-empty, or replaced by an error
 * view when it is empty. A "check_in" broadcast that carries an appointment triggers the same
 * refresh. Selecting an item fetches fresh details and swaps the updated entry into the shared
 * list before opening it. The broadcast receiver and the webApi subscription are set up in
 * onCreateView and released in onDestroyView, so the two must stay paired.
 */
package com.torsalia.urbani.gui.fragment.appointments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.adapter.AppointmentsAdapter;
import com.torsalia.urbani.bus.UpdateAppointmentsVisibilityEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.model.json.Appointment;
import com.torsalia.urbani.model.json.AppointmentsResult;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public final class AppointmentsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AppointmentsAdapter.OnAppointmentActionListener {

    public static final String APPOINTMENTS_FRAGMENT = "APPOINTMENTS_FRAGMENT";
    public static final String APPOINTMENTS_LIST = "APPOINTMENTS_LIST";

    /**
     * Handle of the pending details request from onAppointmentSelected; it is cleared when the
     * response arrives and cancelled in onDestroyView.
     */
    private RequestHandle mRequestHandle;
    private AppointmentsAdapter appointmentsAdapter;
    /**
     * Starts empty so the size checks in onCreateView work when no arguments were given; onRefresh
     * and onAppointmentSelected change this same instance in place.
     */
    private ArrayList<Appointment> appointments = new ArrayList<>();
    private RecyclerView appointmentsList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View appointmentsLoadingError;
    private IntentFilter intentFilter = new IntentFilter("check_in");
    private BroadcastReceiver checkInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts carrying an appointment extra reload the list; other "check_in"
            // intents are ignored.
            Appointment appointment = intent.getParcelableExtra("APPOINTMENT_EXTRA");
            if (appointment != null) {
                onRefresh();
            }
        }
    };


    /**
     * A null list leaves the fragment without arguments, so onCreate keeps the empty default list.
     */
    public static AppointmentsFragment create(ArrayList <Appointment> arrayList) {
        AppointmentsFragment fragment = new AppointmentsFragment();
        if (arrayList != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(APPOINTMENTS_LIST, arrayList);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appointmentsAdapter = new AppointmentsAdapter();
        if (getArguments() != null) {
            // Replaces the default list with the one stored by create(), so list changes made
            // later act on that argument list.
            appointments = getArguments().getParcelableArrayList(APPOINTMENTS_LIST);
        }
        setHasOptionsMenu(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Paired with the unsubscribe in onDestroyView.
        webApi.subscribe(this);
        appointmentsAdapter.setOnAppointmentSelectListener(this);
        final View rootView = inflater.inflate(R.layout.fragment_appointments, container, false);
        appointmentsLoadingError = rootView.findViewById(R.id.appointments_loading_error);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.appointments_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        appointmentsList = (RecyclerView) rootView.findViewById(R.id.appointments_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext(), LinearLayoutManager.VERTICAL, false);
        appointmentsList.setLayoutManager(layoutManager);
        // Nested scrolling is turned off so the list does not take part in nested scrolling with
        // parent layouts.
        appointmentsList.setNestedScrollingEnabled(false);

        // An empty list, whether from no arguments or an empty argument list, shows the error view
        // instead of the RecyclerView.
        if (appointments.size() > 0) {
            appointmentsAdapter.setData(appointments);
            appointmentsList.setAdapter(appointmentsAdapter);
            appointmentsLoadingError.setVisibility(View.GONE);
            appointmentsList.setVisibility(View.VISIBLE);
        } else {
            appointmentsList.setVisibility(View.GONE);
            appointmentsLoadingError.setVisibility(View.VISIBLE);
        }
        setupActionBar(rootView);

        // Registered on every view creation and unregistered in onDestroyView.
        activity.registerReceiver(checkInReceiver, intentFilter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When appointments are hidden in preferences on return, the user is told the
        // configuration changed and sent to the start screen.
        if (preferences.isAppointmentsHidden()) {
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
            navigator.showStartFragment();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling the pending details request prevents its callback from touching views that
        // are being destroyed.
        if (mRequestHandle != null) {
            mRequestHandle.cancel(true);
            mRequestHandle = null;
        }
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // that case is only logged, so teardown still completes.
        try {
            activity.unregisterReceiver(checkInReceiver);
        } catch (IllegalArgumentException e) {
            Logger.e(e);
        }
        appointmentsAdapter.setOnAppointmentSelectListener(null);
        webApi.unsubscribe(this);
        // Passes fromDestroy=true through to showGlobalProgress.
        showProgress(false, true);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigator.openSideBar();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // With no connection the fragment shows the connection notice and does not request
        // anything.
        if (Application.hasInetConnection()) {
            showProgress(true);
            navigator.removeNotification();
            // getAppointmentsList returns false when no request was started; in that case the
            // progress indicator that was just shown is hidden again.
            if (!navigator.getAppointmentsList(new SessionResponseHandler<AppointmentsResult>(Application.getWebApi(), AppointmentsResult.class) {
                @Override
                public void onResponse(final int statusCode, final AppointmentsResult data, final ErrorResponse errorResponse, final Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);
                    Logger.d("getAppointmentsAndGoToList data=%s/%s/%s/%s", statusCode, errorResponse, error, data);
                    // The result is applied through the UI handler, so the list and visibility
                    // changes run there.
                    Application.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AppointmentsFragment.this.showProgress(false);
                            if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                                // The list is cleared and refilled in place, so the adapter gets
                                // the same list instance. A successful response with null
                                // appointments leaves the list empty and shows the error view.
                                appointments.clear();
                                if (data.getAppointments() != null) {
                                    appointments.addAll(data.getAppointments());
                                }
                                if (appointments.size() > 0) {
                                    appointmentsAdapter.setData(appointments);
                                    appointmentsList.setAdapter(appointmentsAdapter);
                                    appointmentsLoadingError.setVisibility(View.GONE);
                                    appointmentsList.setVisibility(View.VISIBLE);
                                } else {
                                    appointmentsList.setVisibility(View.GONE);
                                    appointmentsLoadingError.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A non-200 status or a null body keeps the current list and only
                                // shows the error notification.
                                navigator.showErrorNotification(errorResponse);
                                Logger.w("getAppointmentsAndGoToList:%s/%s/%s", statusCode, errorResponse, error);
                            }
                        }
                    });
                }
            })) {
                showProgress(false);
            }
        } else {
            showProgress(false);
            navigator.showInetNotification();
        }
    }

    /**
     * Goes to the start fragment whatever the value of isHidden is; the toast is shown only while
     * MainActivity is visible.
     */
    public void onEventMainThread(UpdateAppointmentsVisibilityEvent appointmentsVisibilityEvent) {
        Logger.d("AppointmentsFragment UpdateAppointmentsVisibilityEvent isHidden = %s", appointmentsVisibilityEvent != null ? Boolean.valueOf(appointmentsVisibilityEvent.isHidden) : null);
        if (MainActivity.isActivityVisible()) {
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
        }
        navigator.showStartFragment();
    }

    @Override
    public void onAppointmentSelected(final Appointment appointment, final int position) {
        showGlobalProgress(true);
        // A null handle returned here means no request was started, which is handled after this
        // call.
        mRequestHandle = navigator.getAppointmentDetails(appointment.getAppointmentLinkID(), new SessionResponseHandler<AppointmentsResult>(webApi, AppointmentsResult.class){
            @Override
            public void onResponse(final int statusCode, final AppointmentsResult data, ErrorResponse errorResponseOriginal, Throwable error) {
                super.onResponse(statusCode, data, errorResponseOriginal, error);
                mRequestHandle = null;
                showGlobalProgress(false);
                if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                    // If appointments became hidden in the meantime, the user is sent to the start
                    // screen and the appointment is not opened.
                    if (preferences.isAppointmentsHidden()) {
                        navigator.showStartFragment();
                    } else if (data.getAppointments() != null && !data.getAppointments().isEmpty()) {
                        // The entry whose link ID matches the tapped one replaces it at the same
                        // position. The detail screen opens even when no match is found, and then
                        // the old entry is kept. An empty or null result opens nothing.
                        for (Appointment appointmentNew : data.getAppointments()) {
                            if (TextUtils.equals(appointmentNew.getAppointmentLinkID(), appointment.getAppointmentLinkID())) {
                                appointments.set(position, appointmentNew);
                                appointmentsAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        navigator.gotoAppointment(appointments, position);
                    }
                } else {
                    navigator.showErrorNotification(errorResponseOriginal);
                }
            }
        });
        if (mRequestHandle == null) {
            showGlobalProgress(false);
        }
    }

    @Override
    public void onAppointmentCheckIn(int position) {
        // Position comes from the adapter, so it must be a valid index in this list.
        Appointment appointment = appointments.get(position);
        if(appointment != null) {
            navigator.gotoVisitFromAppointment(appointment);
        }
    }

    @Override
    public void showProgress(boolean isProgressShown) {
        showProgress( isProgressShown, false);
    }

    /**
     * The swipe spinner is stopped on every call; progress is shown only through the global
     * indicator, and the call banner is disabled while it is visible.
     */
    private void showProgress(boolean isProgressShown, boolean fromDestroy) {
        navigator.disableCallBanner(isProgressShown);
        swipeRefreshLayout.setRefreshing(false);
        showGlobalProgress(isProgressShown, fromDestroy);
    }

    @Override
    protected boolean needsDrawer() {
        return true;
    }

    @Override
    public String getSaveName() {
        return APPOINTMENTS_FRAGMENT;
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        // Checked because this can be called before onCreate has created the adapter.
        if(appointmentsAdapter != null) {
            appointmentsAdapter.notifyDataSetChanged();
        }
    }
}
