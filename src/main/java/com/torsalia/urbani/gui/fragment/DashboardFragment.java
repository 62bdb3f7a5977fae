/*
 * Shows a dashboard of three areas: the current visit (a new-visit or recent-visit card), the next
 * appointment, and a system widget with connection quality and camera and microphone permission
 * marks. A refresh asks the navigator for the visit and for the appointment list together. The two
 * response handlers share the could* flags under one lock, so whichever answer arrives second sets
 * every card's visibility and hides the global progress. A runnable on uiHandler polls
 * appointments every minute, and a "check_in" broadcast forces an immediate poll. The
 * onEventMainThread handlers react to connectivity, bandwidth, push visit updates, retries and
 * visibility-preference changes by refreshing or hiding cards.
 */
package com.torsalia.urbani.gui.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.DashShowCaseActivity;
import com.torsalia.urbani.activity.TooltipActivity;
import com.torsalia.urbani.bus.BandwidthMeasuredEvent;
import com.torsalia.urbani.bus.ConnectivityEvent;
import com.torsalia.urbani.bus.RetryEvent;
import com.torsalia.urbani.bus.UpdateAppointmentsVisibilityEvent;
import com.torsalia.urbani.bus.UpdateCreateVisitVisibilityEvent;
import com.torsalia.urbani.bus.VisitUpdateEvent;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.Appointment;
import com.torsalia.urbani.model.json.AppointmentsResult;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.utils.AppointmentsUtils;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.utils.WordUtils;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.torsalia.urbani.web.bus.GetAppointmentsResponse;
import com.torsalia.urbani.web.bus.GetVisitResponse;
import com.torsalia.urbani.web.bus.ProfileResponse;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment is its own click, pull-to-refresh and scroll listener. A single onClick dispatches
 * by view id, and onScrollChanged is registered on the scroll view's tree observer rather than on
 * the view itself.
 */
public final class DashboardFragment extends BaseFragment implements
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        ViewTreeObserver.OnScrollChangedListener {

    /**
     * Tag returned by getSaveName.
     */
    public static final String DASHBOARD_FRAGMENT = "DashboardFragment";
    /**
     * Monitor for the check-and-set of couldHideProgress and the visibility decisions that follow
     * it, in both the visit and the appointments response handlers.
     */
    private final Object lock = new Object();
    /**
     * Parses appointment start strings from the server. onCreate sets its zone to GMT, so a value
     * such as "2020-01-01 10:00:00" is read as 10:00 GMT and later shown through a default-zone
     * Calendar.
     */
    private SimpleDateFormat dateFormatServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Short month name in the default locale. Callers upper-case it for the date badges.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. The minute poll and the check-in trigger both run on it.
     */
    private Handler uiHandler = new Handler();
    private ScrollView scrollView;
    private View appointmentWidget;
    private View newVisitWidget;
    private View recentVisitWidget;
    private View systemWidget;
    private View vTopShadow;
    /**
     * Reset to false at the start of each refresh. The first of the two responses to finish flips
     * it to true, and the second, seeing true, applies the final layout and hides progress.
     */
    private boolean couldHideProgress;
    /**
     * Set by the visit response when a stored visit exists after it is processed. Required for
     * either visit card to become visible.
     */
    private boolean couldShowVisitWidget;
    /**
     * Set by the appointments response only when the list is non-empty. If it stays false, the
     * appointment card is hidden at finalisation.
     */
    private boolean couldShowAppointmentsWidget;
    private SwipeRefreshLayout refresher;
    /**
     * Built lazily on the first showWebViewAlert call and reused afterwards, so repeated calls
     * never stack dialogs.
     */
    private AlertDialog mAlertDialog;

    private ImageView btnWidgetConnection;
    private ImageView btnWidgetConnectionState;

    /**
     * 1 × 1000 × 60 = 60000 ms, the delay between appointment polls.
     */
    private final static int ONE_MINUTE = 1 * 1000 * 60;
    /**
     * Fetches appointments through its own response handler, not the event handler, and updates
     * only the appointment card. It skips the request when appointments are hidden, a tooltip is
     * open, no navigator is attached or there is no connection.
     */
    private Runnable mUpdateAppointmentRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.d("ONE MINUTE UPDATE Appointments");

            if (!preferences.isAppointmentsHidden() && !TooltipActivity.isCreated() && navigator != null) {
                if (Application.hasInetConnection()) {
                    navigator.getAppointmentsList(new SessionResponseHandler<AppointmentsResult>(
                            webApi, AppointmentsResult.class) {
                        @Override
                        public void onResponse(int statusCode,
                                               AppointmentsResult data,
                                               ErrorResponse errorResponseOriginal,
                                               Throwable error) {
                            // The base handler runs before the card logic, for every status code.
                            super.onResponse(statusCode, data, errorResponseOriginal, error);
                            // A failed or empty response leaves the card exactly as it was; only a
                            // 200 with data can show or hide it.
                            if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                                if (navigator != null) {
                                    ArrayList<Appointment> appointments = data.getAppointments();
                                    // Re-reads the hidden preference, because it may have changed
                                    // while the request was in flight. An empty or null list hides
                                    // the card.
                                    if (!preferences.isAppointmentsHidden() && appointments != null && appointments.size() > 0) {
                                        updateAppointmentUi(appointments);
                                        appointmentWidget.setVisibility(View.VISIBLE);
                                    } else {
                                        appointmentWidget.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    });
                }
            }
            // Reschedules itself whether or not a request was made, so polling continues until
            // removeCallbacks is called in onStop, onDestroyView or a new response.
            uiHandler.postDelayed(this, ONE_MINUTE);
        }
    };

    /**
     * Matches only the "check_in" action. The receiver is registered in onStart and removed in
     * onStop.
     */
    private IntentFilter intentFilter = new IntentFilter("check_in");
    private BroadcastReceiver checkInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts that carry an APPOINTMENT_EXTRA trigger a poll. Removing before
            // posting keeps a single pending copy, and the immediate run then reschedules itself
            // for one minute later.
            Appointment appointment = intent.getParcelableExtra("APPOINTMENT_EXTRA");
            if (appointment != null) {
                uiHandler.removeCallbacks(mUpdateAppointmentRunnable);
                uiHandler.post(mUpdateAppointmentRunnable);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormatServer.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subscribing here pairs with the unsubscribe in onDestroyView, so the event handlers
        // below only see events while a view exists.
        super.onCreateView(inflater, container, savedInstanceState);
        webApi.subscribe(this);
        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        scrollView = (ScrollView) ViewUtils.find(rootView, R.id.scroller);
        appointmentWidget = ViewUtils.find(rootView, R.id.appointmentWidget);
        newVisitWidget = ViewUtils.find(rootView, R.id.newVisitWidget);
        recentVisitWidget = ViewUtils.find(rootView, R.id.recentVisitWidget);
        systemWidget = ViewUtils.find(rootView, R.id.systemWidget);
        vTopShadow = ViewUtils.find(rootView, R.id.vTopShadow);

        newVisitWidget.setOnClickListener(this);
        recentVisitWidget.setOnClickListener(this);

        refresher = (SwipeRefreshLayout) ViewUtils.find(rootView, R.id.refresher);

        // Removed in onDestroyView only if the observer is still alive.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        refresher.setOnRefreshListener(this);

        // The icons are looked up inside systemWidget and the status label inside
        // recentVisitWidget. This keeps lookups of ids that appear in more than one card inside
        // the right card.
        btnWidgetConnection = (ImageView) ViewUtils.find(systemWidget, R.id.btnWidgetConnection);
        btnWidgetConnectionState = (ImageView) ViewUtils.find(systemWidget, R.id.btnWidgetConnectionState);
        View btnWidgetCamera = ViewUtils.find(systemWidget, R.id.btnWidgetCamera);
        View btnWidgetMicrophone = ViewUtils.find(systemWidget, R.id.btnWidgetMicrophone);
        View status = ViewUtils.find(recentVisitWidget, R.id.status);

        View navToggleMenu = ViewUtils.find(rootView, R.id.nav_toggle_menu);
        View navHelp = ViewUtils.find(rootView, R.id.nav_help);

        btnWidgetConnection.setOnClickListener(this);
        status.setOnClickListener(this);
        btnWidgetCamera.setOnClickListener(this);
        btnWidgetMicrophone.setOnClickListener(this);
        navToggleMenu.setOnClickListener(this);
        navHelp.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View topBarView = ViewUtils.find(view, R.id.topBarView);
        // From KitKat on, adds the status bar height to the top bar's existing top padding.
        // onViewCreated runs once per created view, so the padding grows only once per view.
        if (topBarView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            topBarView.setPadding(topBarView.getPaddingLeft(),
                    topBarView.getPaddingTop() + getStatusBarHeight(),
                    topBarView.getPaddingRight(),
                    topBarView.getPaddingBottom());
        }
    }

    /**
     * True only when CAMERA is granted. It drives the camera mark in onStart.
     */
    public boolean isCameraPermissionGranted() {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both RECORD_AUDIO and MODIFY_AUDIO_SETTINGS must be granted. If either one is missing, the
     * microphone shows the not-active mark.
     */
    public boolean isMicrophonePermissionGranted() {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Online, the last sticky bandwidth event is re-applied. It may be null when none has been
        // posted, which draws the no-internet icon just as the offline branch does.
        if (Application.hasInetConnection()) {
            onEventMainThread(eventBus.getStickyEvent(BandwidthMeasuredEvent.class));
        } else {
            onEventMainThread((BandwidthMeasuredEvent) null);
        }

        // Permission marks are recomputed on every start, so grants changed in system settings
        // while the fragment was stopped show on return.
        ImageView btnWidgetMicrophoneState = (ImageView) ViewUtils.find(systemWidget, R.id.btnWidgetMicrophoneState);
        ImageView btnWidgetCameraState = (ImageView) ViewUtils.find(systemWidget, R.id.btnWidgetCameraState);

        btnWidgetCameraState.setImageResource(isCameraPermissionGranted() ?
                R.drawable.ic_widget_camera_active_mark : R.drawable.ic_widget_camera_not_active_mark);

        btnWidgetMicrophoneState.setImageResource(isMicrophonePermissionGranted() ?
                R.drawable.ic_widget_mic_active_mark : R.drawable.ic_widget_mic_not_active_mark);

        // The refresh runs only once a navigator is attached, and onRefreshContent checks this
        // again.
        if (navigator != null) {
            onRefreshContent();
        }
        // Registered on start and unregistered on stop, so check-in broadcasts only poll while the
        // fragment is visible.
        activity.registerReceiver(checkInReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // That case is logged instead of crashing onStop.
            activity.unregisterReceiver(checkInReceiver);
        } catch (IllegalArgumentException e) {
            Logger.e(e);
        }
        // Stops the minute poll and hard-hides progress, so neither survives into the stopped
        // state.
        uiHandler.removeCallbacks(mUpdateAppointmentRunnable);
        showProgress(false, true);
    }

    /**
     * Returns the installed version name of the package "com.google.android.webview", or null when
     * the package manager cannot find it.
     */
    public final String getWebViewVersion() {
        String version = null;
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo("com.google.android.webview", 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e);
        }
        return version;
    }

    /**
     * Shows a non-cancelable dialog. The positive button opens the store page for the WebView
     * package, and the negative button has an empty handler, so it only closes the dialog.
     */
    public final void showWebViewAlert() {
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                    .setTitle(R.string.webview_alert_title)
                    .setMessage(R.string.webview_alert_message)
                    .setPositiveButton(R.string.new_version_install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                // A market: link needs an app that handles that scheme. Without
                                // one, ActivityNotFoundException sends the user to the https store
                                // page instead.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.google.android.webview")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
                                Logger.e(anfe);
                            }
                        }
                    })
                    .setNegativeButton(R.string.profile_alert_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .setCancelable(false).create();
        }
        // Skips show() while the same dialog is already on screen.
        if (!mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        // Every click listener set in onCreateView ends up here, and the view id selects the
        // action.
        switch (view.getId()) {
            case R.id.nav_toggle_menu:
                if (navigator != null) {
                    navigator.toggleActions();
                }
                break;
            case R.id.newVisitWidget:
            case R.id.recentVisitWidget:
                if (navigator != null) {
                    // Both visit cards lead to the same navigator call, followed by a profile
                    // renewal.
                    navigator.showEmergencyOrGetVisit();
                    app.renewProfile();
                }
                break;

            case R.id.nav_help:
                startActivity(new Intent(activity, DashShowCaseActivity.class));
                break;
            case R.id.btnWidgetConnection:
                // When online, the connection icon opens its tooltip. When offline, it opens the
                // system Wi-Fi settings instead.
                if (Application.hasInetConnection()) {
                    // Smooth scrolling is turned off so fullScroll jumps at once. showToolTip then
                    // measures global rects at the final scroll position rather than
                    // mid-animation. It is turned back on afterwards for normal user scrolling.
                    scrollView.setSmoothScrollingEnabled(false);
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    scrollView.setSmoothScrollingEnabled(true);
                    showToolTip("IC_CONNECTION_STATE", view);
                } else {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;
            case R.id.status:
                // Same instant-jump pattern, but to the top, before the status label's rect is
                // measured.
                scrollView.setSmoothScrollingEnabled(false);
                scrollView.fullScroll(View.FOCUS_UP);
                scrollView.setSmoothScrollingEnabled(true);
                showStatusToolTip((TextView) view);
                break;
            case R.id.btnWidgetCamera:
                scrollView.setSmoothScrollingEnabled(false);
                scrollView.fullScroll(View.FOCUS_DOWN);
                scrollView.setSmoothScrollingEnabled(true);
                showToolTip("IC_CAMERA_STATE", view);
                break;
            case R.id.btnWidgetMicrophone:
                scrollView.setSmoothScrollingEnabled(false);
                scrollView.fullScroll(View.FOCUS_DOWN);
                scrollView.setSmoothScrollingEnabled(true);
                showToolTip("IC_MICROPHONE_STATE", view);
                break;
            default:
                break;
        }
    }

    /**
     * On a 200 with data, the stored profile is updated in place only if one exists; otherwise
     * nothing is stored. On failure an error notification is shown. Its flag is true for 503 or
     * status 0.
     */
    public void onEventMainThread(final ProfileResponse profileResponse) {
        Logger.d("Profile", "UPDATED PROFILE");
        int statusCode = profileResponse.statusCode;
        if (statusCode == HttpURLConnection.HTTP_OK && profileResponse.data != null) {
            Profile profile = realmHelper.getProfile();
            if (profile != null)
                realmHelper.updateProfile(profile, profileResponse.data);
        } else {
            navigator.showErrorNotification(
                    profileResponse.errorResponse,
                    (statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0));
        }
    }

    /**
     * Passes the on-screen rects of the whole system widget and of the tapped icon, plus a key
     * naming the icon, to TooltipActivity.
     */
    private void showToolTip(String selectedIcon, View selectedView) {
        Rect rectWidget = new Rect();
        Rect rectView = new Rect();
        systemWidget.getGlobalVisibleRect(rectWidget);
        selectedView.getGlobalVisibleRect(rectView);
        Intent intent = new Intent(activity, TooltipActivity.class);
        intent.putExtra("RECT_WIDGET", rectWidget);
        intent.putExtra("SELECTED_ICON", selectedIcon);
        intent.putExtra("RECT_VIEW", rectView);
        startActivity(intent);
    }

    /**
     * Like showToolTip, but it measures against the recent-visit card and also passes the label's
     * current text under IC_STATUS.
     */
    private void showStatusToolTip(TextView selectedView) {
        Rect rectWidget = new Rect();
        Rect rectView = new Rect();
        recentVisitWidget.getGlobalVisibleRect(rectWidget);
        selectedView.getGlobalVisibleRect(rectView);
        Intent intent = new Intent(activity, TooltipActivity.class);
        intent.putExtra("RECT_WIDGET", rectWidget);
        intent.putExtra("RECT_VIEW", rectView);
        intent.putExtra("IC_STATUS", selectedView.getText());
        intent.putExtra("SELECTED_ICON", "IC_STATUS_STATE");
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // Calling removeOnScrollChangedListener on a dead ViewTreeObserver throws
        // IllegalStateException, hence the isAlive check.
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnScrollChangedListener(this);
        }
        webApi.unsubscribe(this);
        // Progress is hard-hidden and the poll cancelled before super tears the view down, since
        // both touch views of this fragment.
        showProgress(false, true);
        uiHandler.removeCallbacks(mUpdateAppointmentRunnable);
        super.onDestroyView();
    }

    /**
     * The connection-state mark is hidden first and made visible again only in the two no-internet
     * paths. MODERATE and GOOD share one icon. Any other state shows the unknown icon when online
     * and the no-internet icon when offline.
     */
    public void onEventMainThread(BandwidthMeasuredEvent bandwidthMeasuredEvent) {
        btnWidgetConnectionState.setVisibility(View.GONE);
        if (bandwidthMeasuredEvent != null) {
            switch (bandwidthMeasuredEvent.state) {
                case POOR:
                    btnWidgetConnection.setImageResource(R.drawable.btn_widget_connection_poor);
                    break;
                case MODERATE:
                case GOOD:
                    btnWidgetConnection.setImageResource(R.drawable.btn_widget_connection_good);
                    break;
                case EXCELLENT:
                    btnWidgetConnection.setImageResource(R.drawable.btn_widget_connection_excellent);
                    break;
                default:
                    if (Application.hasInetConnection()) {
                        btnWidgetConnection.setImageResource(R.drawable.btn_widget_connection_unknown);
                    } else {
                        btnWidgetConnectionState.setVisibility(View.VISIBLE);
                        btnWidgetConnection.setImageResource(R.drawable.btn_widget_connection_no_inet);
                    }
                    break;

            }
        } else {
            btnWidgetConnectionState.setVisibility(View.VISIBLE);
            btnWidgetConnection.setImageResource(R.drawable.btn_widget_connection_no_inet);
        }

        // The tint is re-applied after every image change.
        ViewUtils.setPrimaryColor(btnWidgetConnection);
    }


    /**
     * On reconnect, the fragment refreshes, clears the notification and re-applies the last sticky
     * bandwidth state. On loss, only the connection icon switches to no-internet.
     */
    public void onEventMainThread(ConnectivityEvent event) {
        if (event.isConnected) {
            onRefreshContent();
            if (navigator != null) {
                navigator.removeNotification();
            }
            onEventMainThread(eventBus.getStickyEvent(BandwidthMeasuredEvent.class));
        } else {
            onEventMainThread((BandwidthMeasuredEvent) null);
        }
    }

    @Override
    protected boolean needsDrawer() {
        return true;
    }

    @Override
    public String getSaveName() {
        return DASHBOARD_FRAGMENT;
    }

    @Override
    public void showProgress(boolean show) {
        showProgress(show, false);
    }

    /**
     * Every call hides the keyboard and keeps the navigator's call banner and "still needs
     * progress" state in step with the show flag before the base global progress changes.
     */
    private void showProgress(boolean show, boolean hardHide) {
        Logger.e("DASHBOARD !!!showGlobalProgress!!!");
        ViewUtils.hideKeyboard(activity);
        if (navigator != null) {
            navigator.disableCallBanner(show);
            navigator.setStillNeedProgress(show);
        }
        super.showGlobalProgress(show, hardHide);
    }

    /**
     * Refreshes only when the push carries both values, the new status is ConsultCancelled or
     * ConsultCompleted (ignoring case), and its IntakeID matches the stored visit's. For example,
     * "A12" with "consultcompleted" against a stored "a12" refreshes. With no stored visit,
     * intakeIdCurrent is null and the comparison is false.
     */
    public void onEventMainThread(final VisitUpdateEvent visitUpdateEvent) {
        final Bundle data = visitUpdateEvent.bundle;
        Logger.d("updateVisit %s", data, activity);
        String newStatus = data.getString("new_status");
        String intakeId = data.getString("IntakeID");
        if (!TextUtils.isEmpty(intakeId) && !TextUtils.isEmpty(newStatus)) {
            Visit visit = realmHelper.getVisit();
            String intakeIdCurrent = visit == null ? null : visit.getIntakeId();
            if ((newStatus.equalsIgnoreCase("ConsultCancelled") ||
                    newStatus.equalsIgnoreCase("ConsultCompleted")) &&
                    intakeId.equalsIgnoreCase(intakeIdCurrent)) {
                onRefreshContent();
            }
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        onRefreshContent();
    }

    private void onRefreshContent() {
        // The pull spinner stops at once, and the global progress stands in for it while requests
        // run.
        refresher.setRefreshing(false);
        if (!TooltipActivity.isCreated() && navigator != null) {
            if (Application.hasInetConnection()) {
                navigator.removeNotification();
                showProgress(true);
                // All three flags are reset before either request starts, so a response from an
                // earlier refresh cannot finalise against stale flags.
                couldHideProgress = false;
                couldShowVisitWidget = false;
                couldShowAppointmentsWidget = false;

                // A false return sets couldHideProgress. The remaining response then finds it true
                // and finalises alone. If both calls return false, progress is hidden right here.
                if (!navigator.getVisit(true, null, null)) {
                    couldHideProgress = true;
                }
                // With appointments hidden, no appointment request is made. The visit handler
                // treats the hidden preference as permission to finalise by itself.
                if (!preferences.isAppointmentsHidden()) {
                    if (!navigator.getAppointmentsList()) {
                        couldHideProgress = true;
                    }
                } else {
                    appointmentWidget.setVisibility(View.GONE);
                }

                if (couldHideProgress) {
                    showProgress(false);
                    systemWidget.setVisibility(View.VISIBLE);
                }

            } else {
                // Offline: no requests are made. Progress is hidden, the no-internet notification
                // is shown, and only the system widget is guaranteed visible.
                showProgress(false);
                navigator.showInetNotification();
                systemWidget.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies the appointment data, then joins the shared finalisation under the lock. For
     * example, if this answer arrives first, it only sets couldHideProgress to true, and the later
     * visit response lays out all cards.
     */
    public void onEventMainThread(final GetAppointmentsResponse getAppointmentResponse) {
        int statusCode = getAppointmentResponse.statusCode;
        if (statusCode == HttpURLConnection.HTTP_OK && getAppointmentResponse.data != null) {
            ArrayList<Appointment> appointments = getAppointmentResponse.data.getAppointments();
            if (appointments != null && appointments.size() > 0) {
                updateAppointmentUi(appointments);
                couldShowAppointmentsWidget = true;
            }
        } else {
            // The error flag is true for 503 or status 0, which differs from the visit handler's
            // 404/503 test.
            navigator.showErrorNotification(
                    getAppointmentResponse.errorResponse,
                    (statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0));
        }
        // Same layout rules as the visit handler: the card shows only when
        // couldShowAppointmentsWidget is set. The visit cards follow the stored visit.
        synchronized (lock) {
            if (couldHideProgress) {
                if (couldShowAppointmentsWidget) {
                    appointmentWidget.setVisibility(View.VISIBLE);
                } else {
                    appointmentWidget.setVisibility(View.GONE);
                }
                Visit visit = realmHelper.getVisit();

                // A visit with a transaction id shows the recent-visit card. A visit without one
                // shows the new-visit card, unless the allow-create-visit preference is
                // "scheduled", in which case both are hidden. No visit, or an unflagged one, hides
                // both.
                if (couldShowVisitWidget && visit != null) {
                    if (!TextUtils.isEmpty(visit.getTransactionId())) {
                        recentVisitWidget.setVisibility(View.VISIBLE);
                        newVisitWidget.setVisibility(View.GONE);
                    } else {
                        if ("scheduled".equalsIgnoreCase(preferences.getAllowCreateVisit())) {
                            newVisitWidget.setVisibility(View.GONE);
                            recentVisitWidget.setVisibility(View.GONE);
                        } else {
                            newVisitWidget.setVisibility(View.VISIBLE);
                            recentVisitWidget.setVisibility(View.GONE);
                        }
                    }
                } else {
                    newVisitWidget.setVisibility(View.GONE);
                    recentVisitWidget.setVisibility(View.GONE);
                }
                systemWidget.setVisibility(View.VISIBLE);
                showProgress(false);
            } else {
                couldHideProgress = true;
            }
        }
        // Every appointments response, error or not, restarts the one-minute countdown. The next
        // poll therefore comes 60000 ms after the latest response rather than on a fixed clock.
        Logger.d("RESET ONE MINUTE UPDATE Appointments");
        uiHandler.removeCallbacks(mUpdateAppointmentRunnable);
        uiHandler.postDelayed(mUpdateAppointmentRunnable, ONE_MINUTE);
    }

    /**
     * On 200 with data, the visit is saved. A cancelled visit clears visit and payment data, and a
     * completed one clears them and then saves a copy under the care-plan id. On 200 without data,
     * a stored visit that has an intake id is cleared.
     */
    public void onEventMainThread(final GetVisitResponse getVisitResponse) {
        VisitData visitData = getVisitResponse.data;
        int statusCode = getVisitResponse.statusCode;
        if (statusCode == HttpURLConnection.HTTP_OK) {
            if (visitData != null) {
                realmHelper.saveVisit(visitData);
                if ("ConsultCancelled".equalsIgnoreCase(visitData.getStatus())) {
                    realmHelper.clearVisitAndPaymentData();
                } else if ("ConsultCompleted".equalsIgnoreCase(visitData.getStatus())) {
                    realmHelper.clearVisitAndPaymentData();
                    realmHelper.saveVisit(visitData, RealmHelper.VISIT_FOR_CARE_PLAN_ID);
                }
            } else {
                Visit visit = realmHelper.getVisit();
                if (visit != null && visit.isValid() && !TextUtils.isEmpty(visit.getIntakeId())) {
                    realmHelper.clearVisitAndPaymentData();
                }
            }

            // The stored visit is read back after those writes, so the card shows whatever the
            // saves and clears left behind rather than the raw response.
            Visit visit = realmHelper.getVisit();
            if (visit != null) {
                if (!TextUtils.isEmpty(visit.getTransactionId())) {
                    Date createDate = visit.getDateCreate();
                    if (createDate != null) {
                        // Day and year come from a default-zone Calendar. For example, a creation
                        // time of 23:30 on the 5th GMT can show as the 6th in a zone ahead of GMT.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(visit.getDateCreate());
                        TextView textViewDay = (TextView) ViewUtils.find(recentVisitWidget, R.id.day);
                        TextView textViewMonth = (TextView) ViewUtils.find(recentVisitWidget, R.id.month);
                        TextView textViewYear = (TextView) ViewUtils.find(recentVisitWidget, R.id.year);
                        textViewDay.setText(String.valueOf(calendar.get(Calendar.DATE)));
                        textViewMonth.setText(monthFormat.format(createDate).toUpperCase());
                        textViewYear.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                    }

                    String status = visit.getStatus();
                    if (!TextUtils.isEmpty(status)) {
                        TextView textViewStatus = (TextView) ViewUtils.find(recentVisitWidget, R.id.status);
                        // Only ConsultRequested and ConsultStarted are mapped to text. Any other
                        // status leaves the label's previous text.
                        if (status.equalsIgnoreCase("ConsultRequested")) {
                            textViewStatus.setText(R.string.waiting_room_title);
                        } else if (status.equalsIgnoreCase("ConsultStarted")) {
                            textViewStatus.setText(R.string.wr_in_progress);
                        }
                    }

                    String serviceLine = visit.getServiceLine();
                    if (!TextUtils.isEmpty(serviceLine)) {
                        TextView textViewService = (TextView) ViewUtils.find(recentVisitWidget, R.id.service_name);
                        textViewService.setText(serviceLine);
                    }
                }
                // Set for any stored visit, including one without a transaction id. That case
                // leads to the new-visit card during finalisation.
                couldShowVisitWidget = true;
            }
        } else {
            // A 404 also clears stored visit and payment data, and it counts toward the error flag
            // together with 503.
            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                realmHelper.clearVisitAndPaymentData();
            }
            navigator.showErrorNotification(
                    getVisitResponse.errorResponse,
                    (statusCode == HttpURLConnection.HTTP_NOT_FOUND || statusCode == HttpURLConnection.HTTP_UNAVAILABLE));
        }
        synchronized (lock) {
            // When appointments are hidden, no appointments response is expected, so this handler
            // finalises immediately instead of waiting for couldHideProgress.
            if (preferences.isAppointmentsHidden() || couldHideProgress) {
                if (couldShowAppointmentsWidget && !preferences.isAppointmentsHidden()) {
                    appointmentWidget.setVisibility(View.VISIBLE);
                } else {
                    appointmentWidget.setVisibility(View.GONE);
                }
                Visit visit = realmHelper.getVisit();
                if (couldShowVisitWidget && visit != null) {
                    if (!TextUtils.isEmpty(visit.getTransactionId())) {
                        recentVisitWidget.setVisibility(View.VISIBLE);
                        newVisitWidget.setVisibility(View.GONE);
                    } else {
                        if ("scheduled".equalsIgnoreCase(preferences.getAllowCreateVisit())) {
                            newVisitWidget.setVisibility(View.GONE);
                            recentVisitWidget.setVisibility(View.GONE);
                        } else {
                            newVisitWidget.setVisibility(View.VISIBLE);
                            recentVisitWidget.setVisibility(View.GONE);
                        }
                    }
                } else {
                    newVisitWidget.setVisibility(View.GONE);
                    recentVisitWidget.setVisibility(View.GONE);
                }
                systemWidget.setVisibility(View.VISIBLE);
                showProgress(false);
            } else {
                couldHideProgress = true;
            }
        }
    }

    /**
     * Null events are ignored. Hiding takes effect at once, while showing runs a full refresh so
     * the card is filled from fresh data.
     */
    public void onEventMainThread(final UpdateAppointmentsVisibilityEvent appointmentsVisibilityEvent) {
        Logger.d("DashboardFragment UpdateAppointmentsVisibilityEvent isHidden = %s",
                appointmentsVisibilityEvent != null ? appointmentsVisibilityEvent.isHidden : null);
        if (appointmentsVisibilityEvent != null) {
            if (appointmentsVisibilityEvent.isHidden) {
                appointmentWidget.setVisibility(View.GONE);
            } else {
                onRefreshContent();
            }
        }
    }

    /**
     * Same pattern for the new-visit card. Hiding is immediate, and showing goes through a refresh
     * that re-applies the allow-create-visit rule.
     */
    public void onEventMainThread(final UpdateCreateVisitVisibilityEvent updateCreateVisitVisibilityEvent) {
        Logger.d("DashboardFragment UpdateCreateVisitVisibilityEvent isHidden = %s",
                updateCreateVisitVisibilityEvent != null ? updateCreateVisitVisibilityEvent.isHidden : null);
        if (updateCreateVisitVisibilityEvent != null) {
            if (updateCreateVisitVisibilityEvent.isHidden) {
                newVisitWidget.setVisibility(View.GONE);
            } else {
                onRefreshContent();
            }
        }
    }

    @Override
    public void onEventMainThread(RetryEvent ignored) {
        if (navigator != null) {
            navigator.removeNotification();
            onRefreshContent();
        }
    }

    @Override
    public void onScrollChanged() {
        int scrollY = scrollView.getScrollY();
        if (scrollY > 0) {
            vTopShadow.setVisibility(View.VISIBLE);
            refresher.setEnabled(false);
        } else {
            vTopShadow.setVisibility(View.GONE);
            refresher.setEnabled(true);
        }
    }

    /**
     * Fills the appointment card from the first list entry only. Both callers check that the list
     * is non-empty first, so get(0) has an element.
     */
    private void updateAppointmentUi(final ArrayList<Appointment> appointments) {
        Logger.d("updateAppointmentUi appointments size = " + appointments.size());

        final Appointment appointment = appointments.get(0);
        TextView textViewDay = (TextView) ViewUtils.find(appointmentWidget, R.id.day);
        TextView textViewMonth = (TextView) ViewUtils.find(appointmentWidget, R.id.month);
        TextView textViewYear = (TextView) ViewUtils.find(appointmentWidget, R.id.year);
        TextView textViewTime = (TextView) ViewUtils.find(appointmentWidget, R.id.appointment_time);
        TextView textViewService = (TextView) ViewUtils.find(appointmentWidget, R.id.service_name);
        Button btnCheckin = (Button) ViewUtils.find(appointmentWidget, R.id.btnCheckIn);

        try {
            // Any exception while parsing or formatting leaves the raw start string in the time
            // field. The date fields then keep their previous state and check-in is disabled.
            Date startDate = dateFormatServer.parse(appointment.getStartDate());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            textViewDay.setText(String.valueOf(calendar.get(Calendar.DATE)));
            textViewMonth.setText(monthFormat.format(startDate).toUpperCase());
            textViewYear.setText(String.valueOf(calendar.get(Calendar.YEAR)));

            // The end time is start plus duration in minutes. For example, a start of 14:30 with a
            // duration of 45 gives an end of 15:15.
            calendar.add(Calendar.MINUTE, appointment.getDuration());
            Date endTime = calendar.getTime();

            // A null formatted range falls back to the raw server start string.
            SpannableStringBuilder timeAppointment = AppointmentsUtils.getTimeFormattedString(startDate, endTime);
            if (timeAppointment != null) {
                textViewTime.setText(timeAppointment);
            } else {
                textViewTime.setText(appointment.getStartDate());
            }

            calendar = Calendar.getInstance(Locale.getDefault());
            // diff is the start time minus now, in ms. For example, a start at 10:00 with now at
            // 09:50 gives 600000, which is within 900000, so the button is enabled while now is
            // before the end. At 09:40 diff is 1200000, so it stays disabled.
            long diff = startDate.getTime() - calendar.getTimeInMillis();
            // Check-in opens 15 minutes before the start and closes at the end of the appointment
            if (diff <= 900000L && calendar.getTime().before(endTime)) {
                btnCheckin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        navigator.gotoVisitFromAppointment(appointment);
                    }
                });
                btnCheckin.setEnabled(true);
            } else {
                btnCheckin.setOnClickListener(null);
                btnCheckin.setEnabled(false);
            }

        } catch (Exception e) {
            Logger.w("Error parsing Date: %s", appointment.getStartDate());
            textViewTime.setText(appointment.getStartDate());
            btnCheckin.setOnClickListener(null);
            btnCheckin.setEnabled(false);
        }
        // The service name is set whether or not the date parsed.
        textViewService.setText(appointment.getServiceLine());

        View appointmentWidgetContainer = ViewUtils.find(appointmentWidget, R.id.appointmentWidgetContainer);
        // Tapping anywhere on the card opens the full appointment list at index 0. The listener is
        // replaced on each update, so it holds the latest list.
        appointmentWidgetContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.gotoAppointmentFromDashboard(appointments, 0);
            }
        });

        TextViewWithFont yourNextAppointment = (TextViewWithFont) ViewUtils.find(appointmentWidget, R.id.tvwf_your_next_app);
        // The heading is filled only when that view exists in the card.
        if (yourNextAppointment != null) {
            yourNextAppointment.setText(WordUtils.capitalizeFully(getString(R.string.appointment_next)));
        }
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        View rootView = getView();
        View btnWidgetCamera = ViewUtils.find(systemWidget, R.id.btnWidgetCamera);
        View btnWidgetMicrophone = ViewUtils.find(systemWidget, R.id.btnWidgetMicrophone);
        View navToggleMenu = ViewUtils.find(rootView, R.id.nav_toggle_menu);
        View navHelp = ViewUtils.find(rootView, R.id.nav_help);
        View btnNewVisit = ViewUtils.find(rootView, R.id.btnNewVisit);
        View btnCheckIn = ViewUtils.find(appointmentWidget, R.id.btnCheckIn);
        ImageView icVisitStatusInfo = (ImageView) ViewUtils.find(rootView, R.id.icVisitStatusInfo);
        LinearLayout appointmentWidgetContainer = (LinearLayout) ViewUtils.find(appointmentWidget, R.id.appointmentWidgetContainer);

        // The partner banner URL is preferred. The logo URL is used only when the banner is empty
        // and isBlackwell() is true. If both are unavailable, setImage receives the default banner
        // drawable to fall back on.
        String partnerLogoUrl = preferences.getPartnerBannerUrl();
        if (TextUtils.isEmpty(partnerLogoUrl) && isBlackwell()) {
            partnerLogoUrl = preferences.getPartnerLogoUrl();
        }
        ImageView partnerLogo = (ImageView) ViewUtils.find(rootView, R.id.partner_logo);
        ViewUtils.setImage(partnerLogoUrl, R.drawable.banner_default, partnerLogo, imageLoader);

        ViewUtils.setPrimaryColor(navToggleMenu);
        ViewUtils.setPrimaryColor(navHelp);
        ViewUtils.setButtonAccentColor(btnNewVisit, true);
        ViewUtils.setPrimaryColor(icVisitStatusInfo);
        ViewUtils.setCheckInButtonPrimaryColor(btnCheckIn);
        ViewUtils.setPrimaryColor(btnWidgetConnection);
        ViewUtils.setPrimaryColor(btnWidgetCamera);
        ViewUtils.setPrimaryColor(btnWidgetMicrophone);
        ViewUtils.setWidgetPrimaryColor(appointmentWidgetContainer);
    }
}
