/*
 * Shows one appointment at a time from a list given in the arguments or through setAppointments,
 * with left and right arrows to step through it. The shown appointment is kept current by
 * re-fetching its details from the server. Every fetch goes through
 * navigator.getAppointmentDetails and is stored in mRequestHandle: a fetch starts only when the
 * handle is null, and each response clears it. A Runnable on uiHandler refetches the current
 * appointment and reschedules itself a minute later. It is restarted after navigation, on a
 * "check_in" broadcast received while resumed, and in onStart after the first resume, and it is
 * cancelled in onPause. If preferences report appointments hidden, or an
 * UpdateAppointmentsVisibilityEvent arrives, the fragment navigates to the start fragment.
 */
package com.torsalia.urbani.gui.fragment.appointments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.UpdateAppointmentsVisibilityEvent;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.Appointment;
import com.torsalia.urbani.model.json.AppointmentsResult;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.utils.AppointmentsUtils;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AppointmentFragment extends BaseFragment implements View.OnClickListener {

    public static final String CURRENT_POSITION = "CURRENT_POSITION";

    /**
     * The refresh period in milliseconds: 60 × 1000 = 60000.
     */
    private static final int ONE_MINUTE = 60 * 1000;

    private int currentPosition;
    private boolean hideBack;

    private View btnLeft;
    private View btnRight;
    private View btnCheckin;
    private Button btnBack;

    private TextViewWithFont textViewDay;
    private TextViewWithFont textViewMonth;
    private TextViewWithFont textViewYear;
    private TextViewWithFont textViewTime;
    private TextViewWithFont textViewNotes;
    private TextViewWithFont textViewService;

    /**
     * Parses server start dates; onCreate sets its zone to GMT, while monthFormat and Calendar use
     * the device's default zone.
     */
    private SimpleDateFormat dateFormatServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
    /**
     * Starts empty so the runnable's isEmpty check works when no arguments were given. onCreate
     * replaces it with the parceled list when arguments exist.
     */
    private List<Appointment> appointments = new ArrayList<>();
    /**
     * Non-null while a details request is in flight; it blocks overlapping fetches from the timer
     * and from the arrows.
     */
    private RequestHandle mRequestHandle;
    /**
     * Set on the first onResume. This makes onStart refresh immediately only when the fragment
     * comes back, not on first display, where onViewCreated schedules the first refresh a minute
     * out.
     */
    private boolean isAlreadyShowed = false;
    private Handler uiHandler = new Handler();


    public static AppointmentFragment create(ArrayList<Appointment> appointmentList, int currentPosition, boolean hideBack) {

        AppointmentFragment fragment = new AppointmentFragment();
        // With a null list no arguments are set, so onCreate keeps the empty list, position 0 and
        // a visible back button.
        if (appointmentList != null) {
            Bundle args = new Bundle();
            args.putParcelableArrayList("APPOINTMENTS_LIST", appointmentList);
            args.putInt(CURRENT_POSITION, currentPosition);
            args.putBoolean("HIDE_BACK_BUTTON", hideBack);
            fragment.setArguments(args);
        }

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            appointments = args.getParcelableArrayList("APPOINTMENTS_LIST");
            currentPosition = args.getInt(CURRENT_POSITION, 0);
            hideBack = args.getBoolean("HIDE_BACK_BUTTON", false);
        }


        dateFormatServer.setTimeZone(TimeZone.getTimeZone("GMT"));

        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing before posting keeps at most one copy of the runnable queued.
        if (!preferences.isAppointmentsHidden() && isAlreadyShowed) {
            uiHandler.removeCallbacks(mUpdateAppointmentRunnable);
            uiHandler.post(mUpdateAppointmentRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches the hidden setting being switched on while the fragment was away.
        if (preferences.isAppointmentsHidden()) {
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
            navigator.showStartFragment();
        }
        isAlreadyShowed = true;
        // The receiver is registered only while resumed. onPause unregisters it and logs the
        // IllegalArgumentException the platform throws for a receiver that is not registered.
        activity.registerReceiver(checkInReceiver, intentFilter);
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            activity.unregisterReceiver(checkInReceiver);
        } catch (IllegalArgumentException e) {
            Logger.e(e);
        }
        uiHandler.removeCallbacks(mUpdateAppointmentRunnable);
    }

    private Runnable mUpdateAppointmentRunnable = new Runnable() {

        @Override
        public void run() {

            // The fetch is skipped when appointments are hidden, there is no navigator, the list
            // is empty, or a request is already in flight. The runnable still reschedules itself
            // below, so checking continues every minute.
            if (!preferences.isAppointmentsHidden() && navigator != null && !appointments.isEmpty() && mRequestHandle == null) {
                Logger.d("ONE MINUTE UPDATE Appointments");
                // The refreshed details replace what is on screen but not the list entry, which
                // the check-in button still uses.
                Appointment appointment = appointments.get(currentPosition);
                mRequestHandle = navigator.getAppointmentDetails(appointment.getAppointmentLinkID(), new SessionResponseHandler<AppointmentsResult>(webApi, AppointmentsResult.class) {
                    @Override
                    public void onResponse(int statusCode, AppointmentsResult data, ErrorResponse errorResponseOriginal, Throwable error) {
                        super.onResponse(statusCode, data, errorResponseOriginal, error);
                        mRequestHandle = null;
                        // Progress is turned off even though this path never turned it on.
                        showGlobalProgress(false);
                        if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                            if (preferences.isAppointmentsHidden()) {
                                navigator.showStartFragment();
                            } else if (data.getAppointments() != null && !data.getAppointments().isEmpty()) {
                                updateAppointmentUi(data.getAppointments().get(0));
                            }
                        } else {
                            // A failed refresh (non-200 or null data) navigates to the saved
                            // fragment, whereas a failed arrow navigation only shows an error
                            // notification.
                            navigator.showSavedFragment(true);
                        }
                    }
                });
            }
            // Rescheduled whether or not a fetch was started.
            uiHandler.postDelayed(this, ONE_MINUTE);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Paired with webApi.unsubscribe in onDestroyView.
        webApi.subscribe(this);

        View rootView = inflater.inflate(R.layout.fragment_appointment, container, false);

        setupActionBar(rootView);

        textViewDay = (TextViewWithFont) ViewUtils.find(rootView, R.id.day);
        textViewMonth = (TextViewWithFont) ViewUtils.find(rootView, R.id.month);
        textViewYear = (TextViewWithFont) ViewUtils.find(rootView, R.id.year);
        textViewTime = (TextViewWithFont) ViewUtils.find(rootView, R.id.time);
        textViewService = (TextViewWithFont) ViewUtils.find(rootView, R.id.service_name);
        textViewNotes = (TextViewWithFont) ViewUtils.find(rootView, R.id.notes);

        btnLeft = ViewUtils.find(rootView, R.id.btn_left);
        btnLeft.setOnClickListener(this);
        btnRight = ViewUtils.find(rootView, R.id.btn_right);
        btnRight.setOnClickListener(this);

        btnBack = (Button) ViewUtils.find(rootView, R.id.btnBack);
        // INVISIBLE keeps the button's layout space, and a hidden button gets no click listener.
        if (hideBack) {
            btnBack.setVisibility(View.INVISIBLE);
        } else {
        	btnBack.setOnClickListener(this);
        }
        btnCheckin = ViewUtils.find(rootView, R.id.btnCheckIn);
        btnCheckin.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first display the parceled entry is shown at once, and the first server refresh is
        // scheduled a minute later.
        if (appointments != null && !appointments.isEmpty()) {


            Appointment appointment = appointments.get(currentPosition);

            updateAppointmentUi(appointment);
            uiHandler.removeCallbacks(mUpdateAppointmentRunnable);
            uiHandler.postDelayed(mUpdateAppointmentRunnable, ONE_MINUTE);
        }
    }

    private IntentFilter intentFilter = new IntentFilter("check_in");

    /**
     * A "check_in" broadcast drops any pending refresh and runs one immediately.
     */
    private BroadcastReceiver checkInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            uiHandler.removeCallbacks(mUpdateAppointmentRunnable);
            uiHandler.post(mUpdateAppointmentRunnable);
        }
    };

    /**
     * The new position is committed only when the fetch succeeds with appointments, so a failed or
     * dropped fetch leaves the current appointment shown. Arrow taps while a request is in flight
     * are ignored.
     */
    private void changePosition(final int nextPosition) {
        final Appointment appointment = appointments.get(nextPosition);
        if (mRequestHandle == null) {
            showGlobalProgress(true);
            mRequestHandle = navigator.getAppointmentDetails(appointment.getAppointmentLinkID(), new SessionResponseHandler<AppointmentsResult>(webApi, AppointmentsResult.class) {
                @Override
                public void onResponse(int statusCode, AppointmentsResult data, ErrorResponse errorResponseOriginal, Throwable error) {
                    super.onResponse(statusCode, data, errorResponseOriginal, error);
                    mRequestHandle = null;
                    showGlobalProgress(false);
                    if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                        if (preferences.isAppointmentsHidden()) {
                            navigator.showStartFragment();
                        } else if (data.getAppointments() != null && !data.getAppointments().isEmpty()) {
                            currentPosition = nextPosition;
                            updateAppointmentUi(data.getAppointments().get(0));
                            // Restarts the timer so the next refresh comes a full minute after
                            // navigation.
                            uiHandler.removeCallbacks(mUpdateAppointmentRunnable);
                            uiHandler.postDelayed(mUpdateAppointmentRunnable, ONE_MINUTE);
                        }

                    } else {
                        navigator.showErrorNotification(errorResponseOriginal);

                    }
                }
            });
            // A null handle means no request is tracked, so the spinner turned on above is turned
            // off here.
            if (mRequestHandle == null) {
                showGlobalProgress(false);
            }
        }
    }

    /**
     * A null or empty list is ignored. Otherwise the contents are replaced, the view resets to the
     * first entry and the back button is hidden, so views must already exist.
     */
    public void setAppointments(List<Appointment> list) {
        if (list != null && !list.isEmpty()) {
            currentPosition = 0;
            appointments.clear();
            appointments.addAll(list);

            Appointment appointment = appointments.get(currentPosition);
            updateAppointmentUi(appointment);
            uiHandler.removeCallbacks(mUpdateAppointmentRunnable);
            uiHandler.postDelayed(mUpdateAppointmentRunnable, ONE_MINUTE);
            btnBack.setVisibility(View.INVISIBLE);
        }
    }

    private void updateAppointmentUi(Appointment appointment) {

        try {
            // The GMT-parsed instant is broken into day, month and year in the device's zone.
            Date startDate = dateFormatServer.parse(appointment.getStartDate());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);

            textViewDay.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            textViewMonth.setText(monthFormat.format(startDate).toUpperCase());
            textViewYear.setText(String.valueOf(calendar.get(Calendar.YEAR)));

            // End = start + duration in minutes. For example, a 10:00 start with duration 45 ends
            // at 10:45.
            calendar.add(Calendar.MINUTE, appointment.getDuration());

            Date endTime = calendar.getTime();

            SpannableStringBuilder timeFormattedString = AppointmentsUtils.getTimeFormattedString(startDate, endTime);
            // Falls back to the raw server string when the helper returns null.
            if (timeFormattedString != null) {
                textViewTime.setText(timeFormattedString);
            } else {
                textViewTime.setText(appointment.getStartDate());
            }

            // A fresh Calendar holds the current time, and 900000 ms = 15 × 60 × 1000. For a
            // 10:00–10:45 appointment: at 9:44 the start is 16 minutes away and the button is
            // disabled; at 9:50 it is enabled; at 10:45 it is disabled again because now is no
            // longer before the end.
            calendar = Calendar.getInstance(Locale.getDefault());

            // Check-in opens 15 minutes before the start and stays open until the appointment ends
            if ((startDate.getTime() - calendar.getTimeInMillis()) <= 900000L && calendar.getTime().before(endTime)) {
                btnCheckin.setEnabled(true);
            } else {
                btnCheckin.setEnabled(false);
            }

        } catch (Exception ignore) {
            // Any exception in this block lands here. The day, month, year and check-in state keep
            // whatever the previous appointment set, and only the time shows the raw string.
            Logger.w("Error parsing Date: %s", appointment.getStartDate());
            textViewTime.setText(appointment.getStartDate());
        }

        textViewService.setText(appointment.getServiceLine());

        // With a single appointment (size 1), position 0 is both first and last, so both arrows
        // are hidden.
        if (currentPosition == 0) {
            btnLeft.setVisibility(View.INVISIBLE);

        } else {
            btnLeft.setVisibility(View.VISIBLE);
        }

        if (currentPosition == appointments.size() - 1) {
            btnRight.setVisibility(View.INVISIBLE);

        } else {
            btnRight.setVisibility(View.VISIBLE);
        }

        if (currentPosition != 0 && currentPosition != appointments.size() - 1) {
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.VISIBLE);
        }

        textViewNotes.setText(appointment.getNotes());

    }

    @Override
    public void onDestroyView() {
        // Cancels any in-flight details request and clears the guard before the views are torn
        // down.
        if (mRequestHandle != null) {
            mRequestHandle.cancel(true);
            mRequestHandle = null;
        }
        webApi.unsubscribe(this);

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                navigator.openSideBar();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Per EventBus's onEventMainThread naming, this runs on the main thread. Whatever isHidden
     * holds, it returns to the start fragment; the toast is shown only when MainActivity reports
     * itself visible.
     */
    public void onEventMainThread(UpdateAppointmentsVisibilityEvent event) {
        Logger.d("AppointmentFragment UpdateAppointmentsVisibilityEvent isHidden = %s", event != null ? event.isHidden : null);
        if (MainActivity.isActivityVisible()) {
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
        }
        navigator.showStartFragment();
    }


    @Override
    protected boolean needsDrawer() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // The bounds checks keep changePosition within the list even if an arrow is tapped
                // while its visibility is stale.
                if (currentPosition > 0) {
                    changePosition(currentPosition - 1);
                }
                break;
            case R.id.btn_right:
                if ((currentPosition + 1) < appointments.size()) {
                    changePosition(currentPosition + 1);
                }
                break;
            case R.id.btnBack:
                navigator.goBack();
                break;
            case R.id.btnCheckIn:
                // Uses the list entry at currentPosition, not the refreshed details currently on
                // screen.
                Appointment appointment = appointments.get(currentPosition);
                if (appointment != null) {
                    navigator.gotoVisitFromAppointment(appointment);
                }
                break;

        }
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        // The header is looked up from getView(), so this needs the view to exist.
        View toolbar = ViewUtils.find(getView(), R.id.appointmentHeader);
        ViewUtils.setButtonAccentColor(btnCheckin, true);
        ViewUtils.setButtonFullPrimaryColor(btnBack);
        ViewUtils.setButtonWhitePrimaryColor(btnLeft);
        ViewUtils.setButtonWhitePrimaryColor(btnRight);
        ViewUtils.setPrimaryColor(toolbar);


    }

}
