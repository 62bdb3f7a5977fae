/*
 * Drives screen navigation for one BaseActivity. It swaps BaseFragment screens in the main
 * container through the activity's FragmentManager, keeps the side bar's checked row in step with
 * the shown screen, and shows top notifications, dialogs and the call banner. Forward moves go
 * through gotoFragment and backward moves through the goBackOr and pop helpers; each records the
 * screen's save name in Preferences, and showSavedFragment later reads that name to restore the
 * user's place. Many entry points first call WebApi through get* helpers that return false or null
 * when no request went out, and their handlers post results to the UI handler before choosing a
 * screen.
 */
package com.torsalia.urbani;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsalia.urbani.activity.BaseActivity;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.activity.TokboxActivity;
import com.torsalia.urbani.activity.TooltipActivity;
import com.torsalia.urbani.activity.VidyoActivity;
import com.torsalia.urbani.bus.CallBannerEvent;
import com.torsalia.urbani.bus.CancelEvent;
import com.torsalia.urbani.bus.LoginSltResponseEvent;
import com.torsalia.urbani.gui.dialog.AppointmentDialog;
import com.torsalia.urbani.gui.dialog.CustomDialog;
import com.torsalia.urbani.gui.dialog.DialEmergencyDialog;
import com.torsalia.urbani.gui.dialog.EditDialog;
import com.torsalia.urbani.gui.dialog.EmergencyQuestionDialog;
import com.torsalia.urbani.gui.dialog.NeedUpdateDialogFragment;
import com.torsalia.urbani.gui.dialog.NewVersionDialogFragment;
import com.torsalia.urbani.gui.dialog.SurveyDialog;
import com.torsalia.urbani.gui.fragment.ActivationFragment;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.fragment.DashboardFragment;
import com.torsalia.urbani.gui.fragment.LoginFragment;
import com.torsalia.urbani.gui.fragment.MedicalHistoryFragment;
import com.torsalia.urbani.gui.fragment.NotifRequestFragment;
import com.torsalia.urbani.gui.fragment.PartnersFragment;
import com.torsalia.urbani.gui.fragment.PlaneFragment;
import com.torsalia.urbani.gui.fragment.ProfileFragment;
import com.torsalia.urbani.gui.fragment.RegisterFragment;
import com.torsalia.urbani.gui.fragment.ResetPasswordFragment;
import com.torsalia.urbani.gui.fragment.RestorePasswordFragment;
import com.torsalia.urbani.gui.fragment.SupportFragment;
import com.torsalia.urbani.gui.fragment.SurveyFragment;
import com.torsalia.urbani.gui.fragment.TermOfServiceFragment;
import com.torsalia.urbani.gui.fragment.TopNotifFragment;
import com.torsalia.urbani.gui.fragment.appointments.AppointmentFragment;
import com.torsalia.urbani.gui.fragment.appointments.AppointmentsFragment;
import com.torsalia.urbani.gui.fragment.call.IncomingCallFragment;
import com.torsalia.urbani.gui.fragment.call.TokboxFragment;
import com.torsalia.urbani.gui.fragment.call.VidyoFragment;
import com.torsalia.urbani.gui.fragment.history.HistorySummaryFragment;
import com.torsalia.urbani.gui.fragment.history.VisitCanceledHistoryDetailsFragment;
import com.torsalia.urbani.gui.fragment.history.VisitHistoryDetailsFragment;
import com.torsalia.urbani.gui.fragment.history.VisitHistoryFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.CreditCardFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.CurrentLocationFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.DetailsFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.LocationBlackwellFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.NewVisitFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.PharmacyListFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.PharmacySearchFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.ServiceLinesFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitMedicalHistoryFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitReasonsFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.VisitSummaryFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.WaitingRoomFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryAlcoholFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryAllergiesFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryBaseFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryConditionsFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryFamilyConditionsFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryHeightFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryMedicationsFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistorySmokerFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistorySurgeriesFragment;
import com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory.MedicalHistoryWeightFragment;
import com.torsalia.urbani.gui.view.CallBanner;
import com.torsalia.urbani.model.Partners;
import com.torsalia.urbani.model.json.Appointment;
import com.torsalia.urbani.model.json.AppointmentsResult;
import com.torsalia.urbani.model.json.ChiefComplaintModel;
import com.torsalia.urbani.model.json.ErrorResponse;
import com.torsalia.urbani.model.json.HistoryVisit;
import com.torsalia.urbani.model.json.MedicalHistoryData;
import com.torsalia.urbani.model.json.MedicalHistoryResult;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.model.json.MedicalListResult;
import com.torsalia.urbani.model.json.Partner;
import com.torsalia.urbani.model.json.PharmacyData;
import com.torsalia.urbani.model.json.ServiceLine;
import com.torsalia.urbani.model.json.ServiceLines;
import com.torsalia.urbani.model.json.SurveyQuestion;
import com.torsalia.urbani.model.json.SurveyQuestionsResult;
import com.torsalia.urbani.model.json.UserData;
import com.torsalia.urbani.model.json.VisitData;
import com.torsalia.urbani.model.json.VisitsHistoryResult;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Tokbox;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.persistence.RealmHelper;
import com.torsalia.urbani.tasks.UnpackPhotoTask;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.Preferences;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.utils.piwik.PiwikAnalytic;
import com.torsalia.urbani.web.BaseResponseHandler;
import com.torsalia.urbani.web.SessionResponseHandler;
import com.torsalia.urbani.web.WebApi;
import com.torsalia.urbani.web.bus.GetMedicalHistoryResponse;
import com.torsalia.urbani.web.bus.SltLoginResponse;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.RequestHandle;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import shared.ui.actionscontentview.ActionsContentView;

/**
 * Navigation Model for Fragments management
 */
public final class Navigator implements ActionsContentView.OnActionsContentListener, View.OnDragListener, View.OnClickListener, EmergencyQuestionDialog.OnEmergencyQuestionListener {
    /**
     * Page ids that the vsEdit* methods pass to EditDialog.display and that vsBackTo switches on:
     * 1 returns to the first visit step, 2 to details, 3 to pharmacy search and 4 to the location
     * screen when that step is not hidden.
     */
    public static final int BACK_TO_DOCTOR = 1;
    public static final int BACK_TO_REASON = 2;
    private static final int BACK_TO_PHARMACY = 3;

    private static final int BACK_TO_LOCATION = 4;
    /**
     * One EditDialog instance is reused by every vsEdit* call; each call rewrites its content
     * through display before showDialog, and because showDialog compares instances, a dialog
     * already attached under DIALOG_TAG is not added a second time.
     */
    private final EditDialog editDialog = new EditDialog();
    /**
     * Reused the same way as editDialog: appointmentDialog(...) refills it through display and
     * then hands it to showDialog.
     */
    private final AppointmentDialog appointmentDialog = new AppointmentDialog();
    /**
     * Owning activity; its layout must already hold the side bar, menu rows, call banner and
     * main_fragment_container views that the constructor and the navigation code look up by id.
     */
    private final BaseActivity activity;
    /**
     * Support fragment manager of the activity, read once in the constructor; every screen,
     * notification and dialog transaction in this class goes through it.
     */
    private final FragmentManager fm;
    private final View btnNavSupport;
    /**
     * Side bar row container; checkPreviousNavItem walks its children and casts each one to
     * LinearLayout, so every direct child must be a LinearLayout.
     */
    private LinearLayout sideBar;
    private ActionsContentView actionsContentView;
    private View profileButton;
    private View visitMenuButton;
    private View dashboardButton;
    private View visitsHistoryMenuButton;
    private View medicalHistoryMenuButton;
    private View appointmentsMenuButton;
    /**
     * Dialog last passed to showDialog, or null after clearDialog; showDialog compares it with the
     * fragment found under DIALOG_TAG to decide whether anything needs adding.
     */
    private DialogFragment currentDialog;
    /**
     * View id of the side bar row that matches the shown screen, or -1 when setupSideBarSelection
     * maps the screen to no row. It starts at 0, which checkPreviousNavItem treats like -1 because
     * only positive ids get a checked button. onClick ignores taps whose view id equals it.
     */
    private int checkedId;
    /**
     * Tag under which showDialog adds its dialogs, so the previous one can be found and dismissed
     * before a new one is attached.
     */
    public static final String DIALOG_TAG = "DIALOG_TAG";
    /**
     * Reconnect banner set up in the constructor with the display size; showCallBanner,
     * gotoIncomingCall and hideReconnectWidget show or hide it.
     */
    private CallBanner callBanner;
    private final Preferences preferences;
    private final RealmHelper realmHelper;

    /**
     * Back stack pops change the container's fragment without passing through gotoFragment, so
     * this listener re-derives the side bar selection from whatever fragment is now in the
     * container. clearBackStack detaches it while emptying the stack so intermediate screens do
     * not flip the selection.
     */
    private FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
            setupSideBarSelection(currentFragment);
        }
    };
    /**
     * Set to true just before a silent login request in checkUserAndShowDialog; other code reads
     * and clears it through isStillNeedProgress and setStillNeedProgress.
     */
    private boolean stillNeedProgress;

    /**
     * Must run after the activity's content view is set, because each view here is looked up by id
     * in the activity layout. It hides rows by partner config, pads the side bar, wires the click
     * handlers, initialises the call banner and finally attaches the back stack listener.
     */
    public Navigator(Preferences preferences, RealmHelper realmHelper, BaseActivity activity) {
        this.preferences = preferences;
        this.realmHelper = realmHelper;
        this.activity = activity;
        fm = activity.getSupportFragmentManager();
        sideBar = ViewUtils.find(activity, R.id.navigator);
        actionsContentView = ViewUtils.find(activity, R.id.actionsContentView);
        ImageView navToggleMenu = ViewUtils.find(activity, R.id.nav_toggle_menu);
        View btnNavLogOut = ViewUtils.find(activity, R.id.nav_logout_btn);
        profileButton = ViewUtils.find(activity, R.id.nav_profile_btn);
        btnNavSupport = ViewUtils.find(activity, R.id.nav_support_btn);

        visitMenuButton = ViewUtils.find(activity, R.id.nav_visit_btn);
        dashboardButton = ViewUtils.find(activity, R.id.nav_home_btn);
        visitsHistoryMenuButton = ViewUtils.find(activity, R.id.nav_visits_btn);
        medicalHistoryMenuButton = ViewUtils.find(activity, R.id.nav_medical_history_btn);
        appointmentsMenuButton = ViewUtils.find(activity, R.id.nav_appointments_btn);

        RadioButton btnNavAppointments = ViewUtils.find(activity, R.id.nav_appointments);
        RadioButton btnNavVisits = ViewUtils.find(activity, R.id.nav_visits);
        RadioButton btnNavMedicalHistory = ViewUtils.find(activity, R.id.nav_medical_history);

        btnNavAppointments.setSelected(true);
        btnNavVisits.setSelected(true);
        btnNavMedicalHistory.setSelected(true);
        // Rows that the stored partner config hides are set to GONE so they take no space in the
        // side bar; openSideBar and the update*MenuVisibility methods reapply the same rule later.
        if (preferences.isAppointmentsHidden()) {
            appointmentsMenuButton.setVisibility(View.GONE);
            if (checkedId == R.id.nav_appointments_btn)
                checkedId = R.id.nav_home_btn;
        }
        if (preferences.isMedicalHistoryHidden()) {
            medicalHistoryMenuButton.setVisibility(View.GONE);
            if (checkedId == R.id.nav_medical_history_btn)
                checkedId = R.id.nav_home_btn;
        }
        // The support row shows only when a partner app URL is stored; an empty or null URL hides
        // it.
        setSupportVisible(preferences.getPartnerUrl());
        // On KitKat and later the side bar's top padding grows by the status bar height that
        // ViewUtils reports, moving the first row below the status bar area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = ViewUtils.getStatusBarHeightForMenu(activity);
            sideBar.setPadding(sideBar.getPaddingLeft(), sideBar.getPaddingTop() + statusBarHeight, sideBar.getPaddingRight(), sideBar.getPaddingBottom());
        }

        // A stored create-visit mode of "scheduled", compared case-insensitively, removes the
        // new-visit row through updateCreateVisitMenuVisibility; any other value leaves the row
        // visible.
        if ("scheduled".equalsIgnoreCase(preferences.getAllowCreateVisit()))
            updateCreateVisitMenuVisibility(true);

        updateMenuColors();
        actionsContentView.setOnActionsContentListener(this);
        actionsContentView.setOnDragListener(this);
        // The header toggle opens or closes the side bar without checking isSwipingEnabled, unlike
        // toggleActions, so it still works while lockSidebar has swiping disabled.
        navToggleMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionsContentView != null) {
                    actionsContentView.toggleActions();
                }
            }
        });

        // All rows share onClick(View), which switches on the clicked view's id; these row ids
        // must match the cases there.
        dashboardButton.setOnClickListener(this);
        visitMenuButton.setOnClickListener(this);
        appointmentsMenuButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        visitsHistoryMenuButton.setOnClickListener(this);
        medicalHistoryMenuButton.setOnClickListener(this);
        btnNavLogOut.setOnClickListener(this);
        btnNavSupport.setOnClickListener(this);
        // checkedId has not been assigned yet and is 0, so this call only clears the checked state
        // of every row.
        checkPreviousNavItem();
        callBanner = ViewUtils.find(activity, R.id.call_banner);
        Point size = new Point();
        // Display width and height in pixels, handed to the call banner together with this
        // navigator and the activity.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        callBanner.init(size.x, size.y, this, activity);
        // Passing true removes any earlier registration before adding, so the listener is attached
        // exactly once.
        setOnBackStackChangedListener(true);
    }

    /**
     * Shows the support row for a non-empty partner URL and hides it for null or empty; called
     * from the constructor and whenever checkPartnersOnSite stores a found partner.
     */
    public void setSupportVisible(String partnerUrl) {
        if(TextUtils.isEmpty(partnerUrl)) {
            btnNavSupport.setVisibility(View.GONE);
        } else {
            btnNavSupport.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies ViewUtils.setMenuPrimaryColor to the eight side bar radio buttons; runs once from
     * the constructor and is public so callers can reapply it.
     */
    public void updateMenuColors() {
        RadioButton  nav_home = ViewUtils.find(activity, R.id.nav_home);
        RadioButton nav_visit = ViewUtils.find(activity, R.id.nav_visit);
        RadioButton  nav_appointments = ViewUtils.find(activity, R.id.nav_appointments);
        RadioButton  nav_profile = ViewUtils.find(activity, R.id.nav_profile);
        RadioButton  nav_visits = ViewUtils.find(activity, R.id.nav_visits);
        RadioButton  nav_medical_history = ViewUtils.find(activity, R.id.nav_medical_history);
        RadioButton  nav_support = ViewUtils.find(activity, R.id.nav_support);
        RadioButton  nav_logout = ViewUtils.find(activity, R.id.nav_logout);

        ViewUtils.setMenuPrimaryColor(nav_home);
        ViewUtils.setMenuPrimaryColor(nav_visit);
        ViewUtils.setMenuPrimaryColor(nav_appointments);
        ViewUtils.setMenuPrimaryColor(nav_profile);
        ViewUtils.setMenuPrimaryColor(nav_visits);
        ViewUtils.setMenuPrimaryColor(nav_medical_history);
        ViewUtils.setMenuPrimaryColor(nav_support);
        ViewUtils.setMenuPrimaryColor(nav_logout);
    }

    /**
     * Sets each of the eight side bar radio buttons back to its default string resource.
     */
    public void resetMenuNames() {
        RadioButton btnNavHome = ViewUtils.find(activity, R.id.nav_home);
        RadioButton btnNavNewVisit = ViewUtils.find(activity, R.id.nav_visit);
        RadioButton btnNavAppointments = ViewUtils.find(activity, R.id.nav_appointments);
        RadioButton btnNavProfile = ViewUtils.find(activity, R.id.nav_profile);
        RadioButton btnNavVisits = ViewUtils.find(activity, R.id.nav_visits);
        RadioButton btnNavMedicalHistory = ViewUtils.find(activity, R.id.nav_medical_history);
        RadioButton btnNavSupport = ViewUtils.find(activity, R.id.nav_support);
        RadioButton btnNavLogOut = ViewUtils.find(activity, R.id.nav_logout);

        btnNavHome.setText(R.string.nav_home);
        btnNavNewVisit.setText(R.string.nav_visit);
        btnNavAppointments.setText(R.string.nav_appointments);
        btnNavProfile.setText(R.string.nav_profile);
        btnNavVisits.setText(R.string.nav_visit_history);
        btnNavMedicalHistory.setText(R.string.medical_history_title);
        btnNavSupport.setText(R.string.nav_support);
        btnNavLogOut.setText(R.string.nav_logout);


    }

    /**
     * Shows or hides the whole ActionsContentView, side bar and content together;
     * showStartOrSavedFragment makes it visible once a first screen has been chosen.
     */
    private void setActionContentVisible(boolean visible) {
        actionsContentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Removing first keeps the listener from being registered twice; with needSet false it stays
     * detached until a later call with true.
     */
    private void setOnBackStackChangedListener(boolean needSet) {
        if (fm != null && onBackStackChangedListener != null) {
            fm.removeOnBackStackChangedListener(onBackStackChangedListener);
            if (needSet)
                fm.addOnBackStackChangedListener(onBackStackChangedListener);
        }
    }

    /**
     * Enables or disables the five navigation rows for new visit, appointments, visit history,
     * medical history and home; profile, support and logout keep their state.
     */
    public void setVisitMenuEnabled(boolean isEnabled) {
        visitMenuButton.setEnabled(isEnabled);
        appointmentsMenuButton.setEnabled(isEnabled);
        visitsHistoryMenuButton.setEnabled(isEnabled);
        medicalHistoryMenuButton.setEnabled(isEnabled);
        dashboardButton.setEnabled(isEnabled);
    }

    /**
     * Adds profile and support to the rows setVisitMenuEnabled covers; visit, appointments, home,
     * visit history and medical history are set twice, and the logout row is not touched by either
     * method.
     */
    public void setMenuButtonsEnabled(boolean isEnabled) {
        setVisitMenuEnabled(isEnabled);
        ViewUtils.find(activity, R.id.nav_profile_btn).setEnabled(isEnabled);
        ViewUtils.find(activity, R.id.nav_visit_btn).setEnabled(isEnabled);
        ViewUtils.find(activity, R.id.nav_appointments_btn).setEnabled(isEnabled);
        ViewUtils.find(activity, R.id.nav_home_btn).setEnabled(isEnabled);
        ViewUtils.find(activity, R.id.nav_visits_btn).setEnabled(isEnabled);
        ViewUtils.find(activity, R.id.nav_medical_history_btn).setEnabled(isEnabled);
        ViewUtils.find(activity, R.id.nav_support_btn).setEnabled(isEnabled);
    }

    /**
     * The toast only appears while MainActivity is visible and the side bar is open, so the change
     * is announced when the user can see the rows; refreshLayout then lays the side bar out again
     * for the new row set.
     */
    public void updateAppointmentsMenuVisibility(boolean isHidden) {
        if (isHidden)
            appointmentsMenuButton.setVisibility(View.GONE);
        else
            appointmentsMenuButton.setVisibility(View.VISIBLE);
        if (MainActivity.isActivityVisible() && actionsContentView.isActionsShown())
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
        actionsContentView.refreshLayout();
    }

    /**
     * Same rules as updateAppointmentsMenuVisibility, applied to the medical history row.
     */
    public void updateMedicalHistoryMenuVisibility(boolean isHidden) {
        if (isHidden)
            medicalHistoryMenuButton.setVisibility(View.GONE);
        else
            medicalHistoryMenuButton.setVisibility(View.VISIBLE);
        if (MainActivity.isActivityVisible() && actionsContentView.isActionsShown())
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
        actionsContentView.refreshLayout();
    }

    /**
     * @param isHidden if true then visit wizard cancels
     */
    public void updateCreateVisitMenuVisibility(boolean isHidden) {
        // True on a wizard screen before the waiting room: not one of the non-wizard screens, and
        // not waiting room, care plan or credit card. For example it is true on DetailsFragment
        // and false on WaitingRoomFragment. It is computed before the reset below changes the
        // current screen.
        boolean isVisitWizardNotCreated = isVisitWizard() && !isWaitingRoomStage(null) && !isCarePlanStage() && !isCreditCardStage();

        if (isHidden) {
            visitMenuButton.setVisibility(View.GONE);
            Profile profile = Application.getRealmHelper().getProfile();
            // On an unsubmitted visit wizard, drop the visit data and return to the start screen
            if (isVisitWizardNotCreated && preferences.getRealmId().length > 0 && profile != null && getCurrentFragment() != null) {
                // The guard also needs a stored realm id and profile and a shown screen, so the
                // reset only happens for a signed-in user whose container already holds a
                // fragment.
                realmHelper.clearVisitAndPaymentData();
                showStartFragment();
            }
        } else {
            visitMenuButton.setVisibility(View.VISIBLE);
        }
        // The toast also fires for a wizard screen with the side bar closed, because in that case
        // the user is looking at the screen the change affects.
        if (MainActivity.isActivityVisible() && (actionsContentView.isActionsShown() || isVisitWizardNotCreated))
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
        actionsContentView.refreshLayout();
    }

    /**
     * Central forward move used by most goto* methods: hide the keyboard, drop any top
     * notification, update the side bar, record the save name, then replace the container. With
     * addToBackStack the tag names both the fragment and its back stack entry, which
     * isFragmentInBackStack and goBackOrToPharmacySearch search for, e.g. "call" or
     * "PharmacySearchFragment".
     */
    private void gotoFragment(BaseFragment fragment, boolean addToBackStack, String tag) {
        ViewUtils.hideKeyboard(activity);
        // Runs before the replace so it acts on the outgoing fragment, whose middle_notification
        // slot and scroller it animates.
        removeNotification();
        // Selection is set from the new fragment here because a replace without a back stack entry
        // does not fire the back stack listener.
        setupSideBarSelection(fragment);
        String saveName = fragment.getSaveName();
        Logger.e("gotoFragment fragment = " + fragment + ", saveName = " + saveName);
        // Fragments with an empty save name leave the previous value in place, so
        // showSavedFragment restores the last named screen instead.
        if (!TextUtils.isEmpty(saveName))
            preferences.setSavedFragment(saveName);
        // No transaction is attempted once the activity is finishing or destroyed; the side bar
        // and saved name above are still updated.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // The new entry is named by tag, which may be null; a null tag gives an unnamed entry
            // that the name searches never match.
            if (addToBackStack) {
                // Enter slides in from the right and exit out to the left; the last two animations
                // play when this entry is later popped.
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.right_slide_in,
                                R.anim.left_slide_out,
                                R.anim.left_slide_in,
                                R.anim.right_slide_out)
                        .replace(R.id.main_fragment_container, fragment, tag)
                        .addToBackStack(tag)
                        .commitAllowingStateLoss();
            } else {
                // Without a back stack entry the tag is not used and the replaced screen cannot be
                // returned to by a pop.
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.right_slide_in,
                                R.anim.left_slide_out,
                                R.anim.left_slide_in,
                                R.anim.right_slide_out)
                        .replace(R.id.main_fragment_container, fragment)
                        .commitAllowingStateLoss();
            }
            // Runs the commit now so callers that read getCurrentFragment or the back stack right
            // after see the new screen; commitAllowingStateLoss above also lets the commit through
            // after the activity's state has been saved.
            fm.executePendingTransactions();
        }
    }

    /**
     * Maps the screen's class to the side bar row it belongs to. Screens used in two places are
     * split by their flag: a HistorySummaryFragment with isFromProviderNotes true is the care plan
     * and selects the visit row, with false it selects visit history; VisitMedicalHistoryFragment
     * and MedicalHistoryBaseFragment with isFromVisit true select the visit row. A null fragment
     * or an unmatched class gives -1, so no row is checked.
     */
    private void setupSideBarSelection(BaseFragment fragment) {
        Logger.d("Side bar is set to %s", fragment);
        int previousCheckedId = checkedId;
        if (fragment instanceof DashboardFragment)
            checkedId = R.id.nav_home_btn;
        else if (fragment instanceof ProfileFragment)
            checkedId = R.id.nav_profile_btn;
        else if (fragment instanceof VisitHistoryFragment
                || fragment instanceof VisitCanceledHistoryDetailsFragment
                || (fragment instanceof HistorySummaryFragment && !((HistorySummaryFragment) fragment).isFromProviderNotes())
                || (fragment instanceof SurveyFragment && !((SurveyFragment) fragment).isFromProviderNotes())
                )
            checkedId = R.id.nav_visits_btn;
        else if (fragment instanceof AppointmentsFragment || fragment instanceof AppointmentFragment)
            checkedId = R.id.nav_appointments_btn;
        else if (fragment instanceof MedicalHistoryFragment || (fragment instanceof VisitMedicalHistoryFragment && !((VisitMedicalHistoryFragment) fragment).isFromVisit()))
            checkedId = R.id.nav_medical_history_btn;
        else if (fragment instanceof CurrentLocationFragment
                || fragment instanceof LocationBlackwellFragment
                || fragment instanceof NewVisitFragment
                || fragment instanceof DetailsFragment
                || fragment instanceof PharmacySearchFragment
                || fragment instanceof VisitSummaryFragment
                || fragment instanceof CreditCardFragment
                || fragment instanceof WaitingRoomFragment
                || (fragment instanceof HistorySummaryFragment && ((HistorySummaryFragment) fragment).isFromProviderNotes())
                || (fragment instanceof VisitMedicalHistoryFragment && ((VisitMedicalHistoryFragment) fragment).isFromVisit())
                || (fragment instanceof MedicalHistoryBaseFragment && ((MedicalHistoryBaseFragment) fragment).isFromVisit())
                || (fragment instanceof SurveyFragment && ((SurveyFragment) fragment).isFromProviderNotes())
                )
            checkedId = R.id.nav_visit_btn;
        else if (fragment instanceof SupportFragment)
            checkedId = R.id.nav_support_btn;
        else
            checkedId = -1;
        // Radio buttons are only reset when the row changes, so moves within one section leave the
        // side bar untouched.
        if (checkedId != previousCheckedId)
            checkPreviousNavItem();
    }

    /**
     * Forward move without a tag.
     */
    private void gotoFragment(BaseFragment fragment, boolean addToBackStack) {
        gotoFragment(fragment, addToBackStack, null);
    }

    /**
     * Forward move that adds an untagged back stack entry, so Back returns to the current screen.
     */
    private void gotoFragment(BaseFragment fragment) {
        gotoFragment(fragment, true);
    }

    private void goBackOrToFragment(BaseFragment fragment) {
        goBackOrToFragment(fragment, null);
    }

    /**
     * With a non-empty back stack this pops one entry asynchronously and the passed fragment is
     * not shown; it only supplies the side bar selection and save name until the back stack
     * listener re-derives the selection from the screen actually revealed. With an empty stack the
     * fragment replaces the container with the reverse slide direction, and without
     * executePendingTransactions the change lands later.
     */
    private void goBackOrToFragment(BaseFragment fragment, String tag) {
        removeNotification();
        ViewUtils.hideKeyboard(activity);
        setupSideBarSelection(fragment);
        String saveName = fragment.getSaveName();
        if (!TextUtils.isEmpty(saveName))
            preferences.setSavedFragment(saveName);
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.left_slide_in,
                            R.anim.right_slide_out,
                            R.anim.right_slide_in,
                            R.anim.left_slide_out)
                    .replace(R.id.main_fragment_container, fragment, tag)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * With entries present, pops back to and including the entry named tag, so the screen in place
     * before that entry returns, and the passed fragment only sets side bar and save name.
     * Example: entries [A, "PharmacySearchFragment", B] pop two entries and show the screen A put
     * in place. With an empty stack the fragment replaces the container with forward animations
     * and no entry.
     */
    private void popStackToFragmentOrGoToFragment(String tag, BaseFragment fragment) {
        removeNotification();
        ViewUtils.hideKeyboard(activity);
        setupSideBarSelection(fragment);
        String saveName = fragment.getSaveName();
        if (!TextUtils.isEmpty(saveName))
            preferences.setSavedFragment(saveName);
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.right_slide_in,
                            R.anim.left_slide_out,
                            R.anim.left_slide_in,
                            R.anim.right_slide_out)
                    .replace(R.id.main_fragment_container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Pops the top entry if there is one, then replaces the container with the fragment under a
     * new entry named tag, using the backward slide direction. executePendingTransactions runs
     * both queued operations in order before returning, so the net effect is swapping the top
     * entry for the new screen.
     */
    private void popStackAndGoToFragment(String tag, BaseFragment fragment) {
        removeNotification();
        ViewUtils.hideKeyboard(activity);
        setupSideBarSelection(fragment);
        String saveName = fragment.getSaveName();
        if (!TextUtils.isEmpty(saveName))
            preferences.setSavedFragment(saveName);
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
        fm.beginTransaction()
                .setCustomAnimations(R.anim.left_slide_in,
                        R.anim.right_slide_out,
                        R.anim.right_slide_in,
                        R.anim.left_slide_out)
                .replace(R.id.main_fragment_container, fragment)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Empties the back stack synchronously by popping inclusively to the id of the bottom entry.
     * The back stack listener is detached for the duration so intermediate screens do not change
     * the side bar; the caller's next navigation sets it. Returns this so calls chain, as in
     * clearBackStack().gotoFragment(...).
     */
    private Navigator clearBackStack() {
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            int lastEntry = fm.getBackStackEntryAt(0).getId();
            setOnBackStackChangedListener(false);
            fm.popBackStackImmediate(lastEntry, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            setOnBackStackChangedListener(true);
        }
        return this;
    }

    /**
     * Asynchronous pop of the top entry; does nothing on an empty stack.
     */
    public Navigator popStack() {
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
        return this;
    }

    /**
     * Like popStack but completes before returning, so the revealed screen is current right after
     * the call.
     */
    public Navigator popStackImmediate() {
        if (fm != null && fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }
        return this;
    }

    /**
     * Resolves a partner from a URL or id supplied from outside, against the saved partner list,
     * then shows the start screen under the global progress.
     */
    public void applyPartnerUrl(String partnerUrl) {
        Logger.d("ROBIN applyPartnerUrl=%s", partnerUrl);
        Partners partners = new Partners(preferences.getPartners());
        checkPartnersOnSite(partners, partnerUrl);
    }

    /**
     * Defaults to showing the start screen and to using the global progress where the activity
     * allows it.
     */
    private void checkPartnersOnSite(final Partners partners, final String partnerUrl) {
        checkPartnersOnSite(partners, partnerUrl, true, true);
    }

    /**
     * Refreshes the stored partner from the server and then restores the saved screen, unless the
     * refreshed config flipped the demography setting and left the profile unfilled.
     */
    public void updatePartnersAndShowSavedFragment() {
        Partners partners = new Partners(preferences.getPartners());
        checkPartnersOnSite(partners, preferences.getPartnerUrl(), false, true);
    }

    /**
     * Refreshes the stored partner by its saved URL; showStartFragment chooses between the start
     * screen and the saved one afterwards.
     */
    public void updatePartnersAndShowStartFragment(final boolean showStartFragment) {
        Logger.d("KAI updatePartnersAndShowStartFragment current = " + preferences.getPartnerUrl());
        Partners partners = new Partners(preferences.getPartners());
        checkPartnersOnSite(partners, preferences.getPartnerUrl(), showStartFragment, true);
    }

    /**
     * Same as above, but the caller can use the current fragment's spinner instead of the global
     * progress.
     */
    public void updatePartnersAndShowStartFragment(final boolean showStartFragment, final boolean isShowGlobalProgress) {
        Logger.d("KAI updatePartnersAndShowStartFragment current = " + preferences.getPartnerUrl());
        Partners partners = new Partners(preferences.getPartners());
        checkPartnersOnSite(partners, preferences.getPartnerUrl(), showStartFragment, isShowGlobalProgress);
    }

    /**
     * Asks the server for the partner list, picks one to store, then chooses the next screen on
     * the UI handler. Progress goes to the global overlay when requested and the activity is
     * MainActivity, otherwise to the current fragment. Credentials come from the stored profile
     * and stay null without one.
     */
    private void checkPartnersOnSite(final Partners partners, final String partnerUrl, final boolean showStartFragment, final boolean isShowGlobalProgress) {
        if (isShowGlobalProgress && activity instanceof MainActivity)
            activity.showGlobalProgress(true);
        else {
            BaseFragment fragment = getCurrentFragment();
            if (fragment != null)
                fragment.showProgress(true);
        }
        final WebApi webApi = Application.getWebApi();
        String userName = null;
        String password = null;

        Profile profile = realmHelper.getProfile();
        if (profile != null) {
            userName = profile.getUsername();
            password = profile.getPassword();
        }

        // An empty or network URL is matched by app URL, and the request carries the stored
        // partner id; any other value is treated as a partner id and sent as such. Example: a
        // value such as "42" is not a network URL, so it is sent as the id and compared with
        // getId.
        final boolean isPartnerUrl = TextUtils.isEmpty(partnerUrl) || URLUtil.isNetworkUrl(partnerUrl);
        webApi.requestPartnersList(userName, password,
                isPartnerUrl ? preferences.getPartnerId() : partnerUrl,
                new BaseResponseHandler<Partner[]>(webApi.gson, Partner[].class) {
                    @Override
                    public void onResponse(final int statusCode, final Partner[] data, final ErrorResponse errorResponse, final Throwable error) {
                        boolean foundPartnerByUrl = false;
                        Partner searchedPartner = null;
                        // Captured before the response updates preferences, so the UI step can
                        // tell whether the new partner config flipped the no-demography setting.
                        boolean isNoDemographyPrev = preferences.getNoDemography();
                        if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                            Partner existPartner = null;
                            String partnerId = partners.getCurrentId();
                            // With no URL, the first partner whose id equals the current saved id
                            // wins; when there is no current id, one matching the stored partner
                            // id wins; otherwise the first partner present in the saved list is
                            // kept as a fallback. With a URL, the first partner matching by app
                            // URL or id wins and sets foundPartnerByUrl.
                            for (Partner partner : data) {
                                if (TextUtils.isEmpty(partnerUrl)) {
                                    if (partnerId != null && partnerId.equalsIgnoreCase(partner.getId())) {
                                        searchedPartner = partner;
                                        break;
                                    } else if (partnerId == null && TextUtils.equals(partner.getId(), preferences.getPartnerId())) {
                                        searchedPartner = partner;
                                        break;
                                    } else if (existPartner == null && partners.containsId(partner.getId())) {
                                        existPartner = partner;
                                    }
                                } else if (partnerUrl != null) {
                                    if ((isPartnerUrl && partnerUrl.equalsIgnoreCase(partner.getAppUrl())) ||
                                            (!isPartnerUrl && partnerUrl.equalsIgnoreCase(partner.getId()))) {
                                        searchedPartner = partner;
                                        foundPartnerByUrl = true;
                                        break;
                                    }
                                }
                            }
                            // The fallback is only filled on the no-URL path, so a URL that
                            // matched nothing leaves searchedPartner null.
                            if (searchedPartner == null)
                                searchedPartner = existPartner;
                            // A found partner overwrites each stored partner field and the support
                            // row follows its app URL; with no URL and no match all partner data
                            // is wiped, and an unmatched URL leaves preferences unchanged.
                            // saveCurrentPartner runs on each successful response, while a failed
                            // request stores nothing.
                            if (searchedPartner != null) {
                                preferences.setPartnerId(searchedPartner.getId());
                                preferences.setPartnerName(searchedPartner.getName());
                                preferences.setPartnerUrl(searchedPartner.getAppUrl());
                                preferences.setPartnerLogoUrl(searchedPartner.getIconUrl());
                                preferences.setPartnerBannerUrl(searchedPartner.getImageBannerUrl());
                                preferences.savePartnerConfig(searchedPartner.getPartnerConfig());
                                preferences.setPartnerConfigHash(searchedPartner.getConfigHash());
                                setSupportVisible(searchedPartner.getAppUrl());
                            } else if (TextUtils.isEmpty(partnerUrl)) {
                                preferences.setPartners("");
                                preferences.setPartnerId(null);
                                preferences.setPartnerName(null);
                                preferences.setPartnerUrl(null);
                                preferences.setPartnerLogoUrl(null);
                                preferences.setPartnerBannerUrl(null);
                                preferences.savePartnerConfig(null);
                                preferences.setPartnerConfigHash("");
                            }
                            preferences.saveCurrentPartner();
                        }
                        // Copied into a final local so the Runnable can read it.
                        final boolean fPartnerByUrl = foundPartnerByUrl;
                        Application.getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The global progress is hidden only when the activity is
                                // MainActivity; otherwise the current fragment's spinner is
                                // hidden.
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).showGlobalProgress(false);
                                } else {
                                    BaseFragment fragment = getCurrentFragment();
                                    if (fragment != null)
                                        fragment.showProgress(false);
                                }
                                // A URL was given but matched nothing, which includes any failed
                                // request with a URL: the user goes to the partner picker when
                                // saved partners exist, otherwise to activation, with an
                                // unknown-partner notice.
                                if (!(TextUtils.isEmpty(partnerUrl) || fPartnerByUrl)) {
                                    if (partners.getPartnersId().length > 0)
                                        gotoPartners();
                                    else
                                        gotoActivation(false);
                                    showNotification(activity.getString(R.string.unknown_partner));
                                } else {
                                    // The profile is re-checked only when the no-demography
                                    // setting changed; a missing profile then counts as invalid,
                                    // and an invalid profile forces the start screen instead of
                                    // the saved one.
                                    boolean isProfileValid = true;
                                    if (isNoDemographyPrev != preferences.getNoDemography()) {
                                        Profile profile = realmHelper.getProfile();
                                        if (profile != null) {
                                            isProfileValid = Profile.isFilled(profile);
                                        } else
                                            isProfileValid = false;
                                    }
                                    showStartOrSavedFragment(showStartFragment || !isProfileValid);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Public entry that verifies the saved partner against the server and then shows the start or
     * saved screen.
     */
    public void checkPartnersAndShowStartFragment(final boolean showStartFragment) {
        Partners partners = new Partners(preferences.getPartners());
        checkPartnersAndShowStartFragment(partners, preferences.getPartnerUrl(), showStartFragment);
    }

    /**
     * Variant of checkPartnersOnSite used around login: outside MainActivity only a LoginFragment
     * gets a spinner, the request always carries the stored partner id, and a URL is matched only
     * against app URLs. The no-URL search has no stored-id step, just the current id and then the
     * first saved-list match.
     */
    private void checkPartnersAndShowStartFragment(final Partners partners, final String partnerUrl, final boolean showStartFragment) {
        if (activity instanceof MainActivity)
            activity.showGlobalProgress(true);
        else {
            BaseFragment loginFragment = getCurrentFragment();
            if (loginFragment != null && loginFragment instanceof LoginFragment)
                loginFragment.showProgress(true);
        }
        final WebApi webApi = Application.getWebApi();
        String userName = null;
        String password = null;
        Profile profile = realmHelper.getProfile();
        if (profile != null) {
            userName = profile.getUsername();
            password = profile.getPassword();
        }
        webApi.requestPartnersList(userName, password, preferences.getPartnerId(), new BaseResponseHandler<Partner[]>(webApi.gson, Partner[].class) {
            @Override
            public void onResponse(final int statusCode, final Partner[] data, final ErrorResponse errorResponse, final Throwable error) {
                boolean foundPartnerByUrl = false;
                Partner searchedPartner = null;
                if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                    Partner existPartner = null;
                    String partnerId = partners.getCurrentId();
                    for (Partner partner : data) {
                        if (TextUtils.isEmpty(partnerUrl)) {
                            Logger.d("partnerId = %s, partner = %s", partnerId, partner);
                            if (partnerId != null && partnerId.equalsIgnoreCase(partner.getId())) {
                                searchedPartner = partner;
                                break;
                            } else if (existPartner == null && partners.containsId(partner.getId())) {
                                existPartner = partner;
                            }
                        } else if (partnerUrl.equalsIgnoreCase(partner.getAppUrl())) {
                            searchedPartner = partner;
                            foundPartnerByUrl = true;
                            break;
                        }
                    }
                    if (searchedPartner == null)
                        searchedPartner = existPartner;
                    // On success the stored partner is replaced, cleared when nothing matched
                    // without a URL, or left as is when a URL matched nothing; the UI step then
                    // follows checkPartnersOnSite but without the profile re-check.
                    if (searchedPartner != null) {
                        preferences.setPartnerId(searchedPartner.getId());
                        preferences.setPartnerName(searchedPartner.getName());
                        preferences.setPartnerUrl(searchedPartner.getAppUrl());
                        preferences.setPartnerLogoUrl(searchedPartner.getIconUrl());
                        preferences.setPartnerBannerUrl(searchedPartner.getImageBannerUrl());
                        preferences.savePartnerConfig(searchedPartner.getPartnerConfig());
                        preferences.setPartnerConfigHash(searchedPartner.getConfigHash());
                    } else if (TextUtils.isEmpty(partnerUrl)) {
                        preferences.setPartners("");
                        preferences.setPartnerId(null);
                        preferences.setPartnerName(null);
                        preferences.setPartnerUrl(null);
                        preferences.setPartnerLogoUrl(null);
                        preferences.setPartnerBannerUrl(null);
                        preferences.savePartnerConfig(null);
                        preferences.setPartnerConfigHash("");
                    }
                    preferences.saveCurrentPartner();
                    final boolean fPartnerByUrl = foundPartnerByUrl;
                    Application.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity instanceof MainActivity) {
                                activity.showGlobalProgress(false);
                            } else {
                                BaseFragment loginFragment = getCurrentFragment();
                                if (loginFragment != null && loginFragment instanceof LoginFragment)
                                    loginFragment.showProgress(false);
                            }
                            if (!(TextUtils.isEmpty(partnerUrl) || fPartnerByUrl)) {
                                if (partners.getPartnersId().length > 0)
                                    gotoPartners();
                                else
                                    gotoActivation(false);
                                showNotification(activity.getString(R.string.unknown_partner));
                            } else {
                                showStartOrSavedFragment(showStartFragment);
                            }
                        }
                    });
                } else {
                    // On failure nothing is stored: a signed-in user with a filled profile lands
                    // on the dashboard, anyone else on the start screen, and the error is shown on
                    // top. The profile tested here is the one read before the request was sent.
                    Application.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (activity instanceof MainActivity) {
                                activity.showGlobalProgress(false);
                            } else {
                                BaseFragment loginFragment = getCurrentFragment();
                                if (loginFragment != null && loginFragment instanceof LoginFragment)
                                    loginFragment.showProgress(false);
                            }
                            if (preferences.getRealmId().length > 0 && profile != null && Profile.isFilled(profile)) {
                                gotoDashboard();
                            } else
                                showStartFragment();
                            showErrorNotification(errorResponse);
                        }
                    });
                }
            }
        });
    }

    /**
     * Entry after the partner checks: without notification consent the consent screen wins;
     * otherwise hasChanged forgets the saved screen and shows the start screen, and false restores
     * the saved one. The heartbeat starts and the shortcut question appears until answered in each
     * case, including the consent path, and the action content view is made visible.
     */
    public void showStartOrSavedFragment(boolean hasChanged) {
        Logger.d("showStartOrSavedFragment hasChanged=%s", hasChanged);
        if (!preferences.areNotifsAllowed())
            gotoNotifRequest();
        else if (hasChanged) {
            preferences.setSavedFragment("");
            showStartFragment();
        } else {
            showSavedFragment();
        }
        Application.getInstance().startHeartBeating();
        if (!preferences.getShortcutAsked())
            showAlertShortcut();
        setActionContentVisible(true);
    }

    /**
     * Start screen with the default flag.
     */
    public void showStartFragment() {
        showStartFragment(false);
    }

    /**
     * Picks the first screen from stored state. The current fragment is read before
     * clearBackStack, so the already-there checks refer to the screen the user was on. With
     * neither a partner id nor a silent-login token, activation opens when no partner was ever
     * saved; otherwise a server check runs and comes back through showStartOrSavedFragment.
     */
    public void showStartFragment(boolean ignoreNoDemography) {
        BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
        clearBackStack();
        if (!preferences.areNotifsAllowed()) {
            gotoNotifRequest();
            return;
        }
        String partnerId = preferences.getPartnerId();
        Logger.d("ROBIN showStartFragment partnerId=%s", partnerId);
        if (TextUtils.isEmpty(partnerId) && TextUtils.isEmpty(Application.getSlt())) {
            Partners partners = new Partners(preferences.getPartners());
            if (TextUtils.isEmpty(partners.getCurrentId()))
                gotoActivation(false);
            else {
                checkPartnersOnSite(partners, null);
            }
            return;
        }
        // From here a partner or token exists. A signed-in user, meaning a stored realm id and
        // profile, goes to terms of service if not agreed, then to the profile if not filled, then
        // to the dashboard; each step is skipped when that screen is already current. Without a
        // signed-in user the login screen is shown.
        if (!TextUtils.isEmpty(partnerId) || !TextUtils.isEmpty(Application.getSlt())) {
            Profile profile = realmHelper.getProfile();
            if (preferences.getRealmId().length != 0 && profile != null) {
                if (!profile.isTermsOfUseAgreed() && !(currentFragment instanceof TermOfServiceFragment)) {
                    gotoTermsOfService(false);
                } else if (!Profile.isFilled(profile)) {
                    if (!(currentFragment instanceof ProfileFragment))
                        gotoProfile();
                } else if (!isDashboardStage(null)) {
                    gotoDashboard();
                }
            } else if (!(currentFragment instanceof LoginFragment)) {
                gotoLogin(false);
            }
        } else {
            if (!(currentFragment instanceof PartnersFragment))
                gotoPartners();
        }
    }

    public void gotoVisitWizard() {
        gotoVisitWizard(false);
    }

    /**
     * Chooses the wizard step from the local Visit after emptying the back stack; with no visit it
     * stops there. No intake id sends the user to the first wizard screen through gotoVisit.
     * Example: intake id set, status "ConsultStarted", service line set and no transaction id
     * opens CreditCardFragment.
     */
    public void gotoVisitWizard(boolean justCreatedVisit) {
        // Read before clearBackStack, so the credit card and waiting room checks compare against
        // the screen shown before the stack was emptied.
        BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
        removeNotification();
        clearBackStack();
        Visit visit = realmHelper.getVisit();
        Logger.d("ROBIN gotoVisitWizard visit=%s", visit);
        if (visit == null)
            return;
        if (!TextUtils.isEmpty(visit.getIntakeId())) {
            String status = visit.getStatus();
            Logger.d("ROBIN gotoVisitWizard status =%s", status);
            // Requested or started visits resume at the first missing piece: service line, then
            // payment transaction, then the waiting room. The first-step check uses the saved
            // fragment name rather than the current screen.
            if (status.equalsIgnoreCase("ConsultRequested") || status.equalsIgnoreCase("ConsultStarted")) {
                String transactionId = visit.getTransactionId();
                if (TextUtils.isEmpty(visit.getServiceLine())) {
                    if (!isNewVisitStage())
                        gotoVisitStep1();
                } else if (TextUtils.isEmpty(transactionId)) {
                    if (!isCreditCardStage(currentFragment))
                        gotoCreditCard();
                } else if (!isWaitingRoomStage(currentFragment))
                    gotoWaitingRoom(justCreatedVisit);
            } else if (status.equalsIgnoreCase("ConsultCompleted")) {
                if (!isCarePlanStage())
                    gotoCarePlan();
            } else if (status.equalsIgnoreCase("ConsultCancelled")) {
                Logger.d("ROBIN gotoVisitWizard status =%s", status);
                realmHelper.clearVisitAndPaymentData();
                showStartFragment();
            } else {
                // Any other status goes to the first visit screen when the visit row is selected
                // and the saved name is not a new-visit step, otherwise to the profile unless the
                // saved name already says profile.
                Logger.d("ROBIN gotoVisitWizard status11111 =%s", status);
                if (checkedId == R.id.nav_visit_btn && !isNewVisitStage()) {
                    Logger.d("ROBIN gotoVisitWizard status 22222=%s", status);
                    gotoVisit();
                } else if (!isProfileStage(null)) {
                    Logger.d("ROBIN gotoVisitWizard status 33333=%s", status);
                    gotoProfile();
                }
            }
        } else {
            Logger.d("ROBIN showStartFragment status444444");
            gotoVisit();
        }
    }

    /**
     * Returns the fragment in main_fragment_container, or null when it is empty; the cast requires
     * each fragment placed there to be a BaseFragment.
     */
    public BaseFragment getCurrentFragment() {
        BaseFragment currentFragment = null;
        if (fm != null) {
            currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
        }
        return currentFragment;
    }

    /**
     * Name-based stage checks compare with the saved fragment name, which gotoFragment and the
     * back helpers keep updated; passing null reads it from preferences. The comparison is exact
     * and case-sensitive.
     */
    public boolean isProfileStage(String fragmentName) {
        boolean isStage = false;
        if (fragmentName == null)
            fragmentName = preferences.getSavedFragment();
        if (fragmentName.equals("ProfileFragment")) {
            isStage = true;
        }
        return isStage;
    }

    /**
     * Checks for the saved name "APPOINTMENTS_FRAGMENT"; the Fragment overload below checks the
     * screen itself.
     */
    public boolean isAppointmentsStage(String fragmentName) {
        boolean isStage = false;
        if (fragmentName == null)
            fragmentName = preferences.getSavedFragment();
        if (fragmentName.equals("APPOINTMENTS_FRAGMENT")) {
            isStage = true;
        }
        return isStage;
    }

    /**
     * Checks for the saved name "VISIT_HISTORY_FRAGMENT"; the Fragment overload below uses class
     * rules instead.
     */
    public boolean isVisitHistoryStage(String fragmentName) {
        boolean isStage = false;
        if (fragmentName == null)
            fragmentName = preferences.getSavedFragment();
        if (fragmentName.equals("VISIT_HISTORY_FRAGMENT")) {
            isStage = true;
        }
        return isStage;
    }

    /**
     * Instance-based checks fall back to getCurrentFragment when given null; both the single
     * appointment and the list count here.
     */
    public boolean isAppointmentsStage(Fragment fragment) {
        boolean isStage = false;
        if (fragment == null)
            fragment = getCurrentFragment();
        if (fragment instanceof AppointmentFragment || fragment instanceof AppointmentsFragment) {
            isStage = true;
        }
        return isStage;
    }

    /**
     * True only for the single appointment screen, not the list.
     */
    public boolean isAppointmentStage(Fragment fragment) {
        boolean isStage = false;
        if (fragment == null)
            fragment = getCurrentFragment();
        if (fragment instanceof AppointmentFragment) {
            isStage = true;
        }
        return isStage;
    }

    /**
     * True for the waiting room; a null argument means the current screen.
     */
    public boolean isWaitingRoomStage(Fragment fragment) {
        boolean isStage = false;
        if (fragment == null)
            fragment = getCurrentFragment();
        if (fragment instanceof WaitingRoomFragment) {
            isStage = true;
        }
        return isStage;
    }

    /**
     * True only for the HistorySummaryFragment opened as care plan, i.e. with isFromProviderNotes
     * set.
     */
    public boolean isCarePlanStage() {
        boolean isStage = false;
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof HistorySummaryFragment && ((HistorySummaryFragment) fragment).isFromProviderNotes()) {
            isStage = true;
        }
        return isStage;
    }

    /**
     * Reads the current screen; the overload below takes a fragment.
     */
    public boolean isIncomingCallStage() {
        boolean isStage = false;
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof IncomingCallFragment) {
            isStage = true;
        }
        return isStage;
    }

    public boolean isMedicalHistoryStage(Fragment fragment) {
        boolean isStage = false;
        if (fragment == null)
            fragment = getCurrentFragment();
        if (fragment instanceof MedicalHistoryFragment) {
            isStage = true;
        }
        return isStage;
    }

    /**
     * Uses the same class and flag rules as the visit history branch of setupSideBarSelection, so
     * the care plan and the provider-notes survey are excluded.
     */
    public boolean isVisitHistoryStage(Fragment fragment) {
        boolean isStage = false;
        if (fragment == null)
            fragment = getCurrentFragment();
        if (fragment instanceof VisitHistoryFragment || fragment instanceof VisitCanceledHistoryDetailsFragment || (fragment instanceof HistorySummaryFragment && !((HistorySummaryFragment) fragment).isFromProviderNotes())
                || (fragment instanceof SurveyFragment && !((SurveyFragment) fragment).isFromProviderNotes()))
            isStage = true;
        return isStage;
    }

    public boolean isDashboardStage(Fragment fragment) {
        boolean isStage = false;
        if (fragment == null)
            fragment = getCurrentFragment();
        if (fragment instanceof DashboardFragment) {
            isStage = true;
        }
        return isStage;
    }

    public boolean isIncomingCallStage(Fragment fragment) {
        boolean isStage = false;
        if (fragment == null)
            fragment = getCurrentFragment();
        if (fragment instanceof IncomingCallFragment) {
            isStage = true;
        }
        return isStage;
    }

    /**
     * True on profile (checked by saved name), appointments, dashboard, medical history or visit
     * history screens. isVisitWizard is its negation, so every other screen, including login,
     * support or partners, counts as part of the wizard.
     */
    public boolean isNoVisitWizard() {
        Fragment fragment = getCurrentFragment();
        if (isProfileStage(null) || isAppointmentsStage(fragment) || isAppointmentStage(null) || isDashboardStage(null) || isMedicalHistoryStage(null) || isVisitHistoryStage(fragment))
            return true;
        return false;
    }

    public boolean isVisitWizard() {
        return !isNoVisitWizard();
    }

    /**
     * Check on a given fragment without a null fallback, so null yields false.
     */
    private boolean isCreditCardStage(Fragment currentFragment) {
        boolean isStage = false;
        if (currentFragment instanceof CreditCardFragment) {
            isStage = true;
        }
        return isStage;
    }

    /**
     * Same check against the current screen.
     */
    public boolean isCreditCardStage() {
        boolean isStage = false;
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof CreditCardFragment) {
            isStage = true;
        }
        return isStage;
    }

    /**
     * Checks the saved fragment name; only meaningful within the visit wizard.
     */
    private boolean isNewVisitStage() {
        boolean isStage = false;
        String fragmentName = preferences.getSavedFragment();
        // && binds tighter than ||, so this reads as (location hidden and saved
        // "NewVisitFragment") or saved "CurrentLocationFragment". With the location screen shown,
        // a saved "NewVisitFragment" gives false.
        if (!TextUtils.isEmpty(fragmentName) && (preferences.isLocationHidden() && fragmentName.equals("NewVisitFragment") ||
                fragmentName.equals("CurrentLocationFragment"))) {
            isStage = true;
        }
        return isStage;
    }

    /**
     * Details step; the public gotoDetails() pushes it on the back stack, while showSavedFragment
     * restores it without an entry.
     */
    private void gotoDetails(boolean addToBackStack) {
        gotoFragment(new DetailsFragment(), addToBackStack);
    }

    /**
     * Notice shown in the weak-connection form of the top notification.
     */
    public void showWeakConnection(String message) {
        Logger.d("showNotification=%s", message);
        showNotification(message, false, true);
    }

    public void showNotification(String message) {
        Logger.d("showNotification=%s", message);
        showNotification(message, false, false);
    }

    public void showNotification(final String message, final boolean showRetry) {
        Logger.d("showNotification=%s", message);
        showNotification(message, showRetry, false);
    }

    /**
     * Posts to a Handler on the calling thread's looper, so the notification is added after the
     * current message finishes, and it is skipped if the activity started finishing in between. A
     * positive requestCode makes it a permission notice.
     */
    public void showNotification(final String message, final int requestCode) {
        Logger.d("showNotification=%s", message);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing())
                    showNotification(message, false, false, requestCode);
            }
        });
    }

    public void showNotification(String message, boolean showRetry, boolean showWeakConnection) {
        Logger.d("showNotification=%s", message);
        showNotification(message, showRetry, showWeakConnection, 0);
    }

    public void showNotification(String message, boolean showRetry, boolean showWeakConnection, int requestCode) {
        showNotification(message, showRetry, showWeakConnection, false, requestCode);
    }

    /**
     * Full form: the notice goes into the current fragment's middle_notification slot when its
     * layout has one, otherwise into top_notif_container. Nothing is shown while the container is
     * empty or the fragment has no view.
     */
    public void showNotification(String message, boolean showRetry, boolean showWeakConnection, boolean immortal, int requestCode) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager != null) {
            BaseFragment currentFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.main_fragment_container);
            if (currentFragment != null) {
                View fragmentView = currentFragment.getView();
                if (fragmentView != null) {
                    int idNotificationPlace = R.id.middle_notification;
                    View v = ViewUtils.find(fragmentView, idNotificationPlace);
                    if (v == null)
                        idNotificationPlace = R.id.top_notif_container;
                    Fragment notifFragment;
                    // A positive request code builds a permission notice whose target is the
                    // current fragment under that code; otherwise a null or empty message produces
                    // the internet notice, and any other message a text notice with the retry,
                    // weak-connection and immortal options.
                    if (requestCode > 0) {
                        notifFragment = TopNotifFragment.createPermission(message, requestCode);
                        notifFragment.setTargetFragment(getCurrentFragment(), requestCode);
                    } else
                        notifFragment = !TextUtils.isEmpty(message) ?
                                TopNotifFragment.create(message, showRetry, showWeakConnection, immortal) : TopNotifFragment.createInet();
                    // Committed asynchronously with state loss allowed, replacing any notice
                    // already in the same slot.
                    fragmentManager
                            .beginTransaction()
                            .setCustomAnimations(R.anim.top_slide_in,
                                    R.anim.top_slide_out,
                                    R.anim.top_slide_in,
                                    R.anim.top_slide_out)
                            .replace(idNotificationPlace, notifFragment)
                            .commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Pushes the current fragment's scroller down to make room for a notice of the given height,
     * only for layouts with a middle_notification slot. The top margin grows from the fragment's
     * base margin by height times the interpolated time: with base 0 and height 120 it is 60
     * halfway and 120 at the end. The layout params are tried as RelativeLayout, then as
     * FrameLayout.
     */
    public void moveScroller(final int topNotifHeight) {
        BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
        if (currentFragment != null) {
            View fragmentView = currentFragment.getView();
            if (fragmentView != null) {
                View v = ViewUtils.find(fragmentView, R.id.middle_notification);
                if (v != null) {
                    final ViewGroup vScroller = ViewUtils.find(fragmentView, R.id.scroller);
                    if (vScroller != null) {
                        final int topMargin = currentFragment.getScrollerTopMargin(vScroller);
                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                try {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vScroller.getLayoutParams();
                                    params.topMargin = topMargin + (int) (topNotifHeight * interpolatedTime);
                                    vScroller.setLayoutParams(params);
                                } catch (ClassCastException e) {
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vScroller.getLayoutParams();
                                    params.topMargin = topMargin + (int) (topNotifHeight * interpolatedTime);
                                    vScroller.setLayoutParams(params);
                                }
                            }
                        };
                        animation.setDuration(Application.getContext().getResources().getInteger(android.R.integer.config_longAnimTime));
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Marks the notice as shown as soon as the push-down starts.
                                isNotificationShown = true;
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        vScroller.startAnimation(animation);
                    }
                }
            }
        }
    }

    /**
     * Set when moveScroller's animation starts and cleared when removeNotification's animation
     * ends, so it trails the notification fragment's own add and remove.
     */
    private boolean isNotificationShown = false;

    public boolean isNotificationShown() {
        return isNotificationShown;
    }

    public boolean isNotificationHidden() {
        return !isNotificationShown;
    }

    /**
     * A null message makes showNotification create the internet notice.
     */
    public void showInetNotification() {
        showNotification(null, false);
    }


    /**
     * Removes a TopNotifFragment from the middle_notification slot only; notices placed in
     * top_notif_container stay. The scroller's margin starts at base plus the notice height and
     * shrinks back to base, e.g. from 120 to 0 for a 120-pixel notice with base 0.
     */
    public void removeNotification() {
        BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
        if (currentFragment != null) {
            final TopNotifFragment topNotifFragment = ((TopNotifFragment) fm.findFragmentById(R.id.middle_notification));
            if (topNotifFragment != null) {
                fm.beginTransaction().setCustomAnimations(R.anim.top_slide_in,
                        R.anim.top_slide_out,
                        R.anim.top_slide_in,
                        R.anim.top_slide_out).
                        remove(topNotifFragment).commitAllowingStateLoss();
                if (currentFragment.getView() != null) {
                    final ViewGroup vScroller = ViewUtils.find(currentFragment.getView(), R.id.scroller);
                    if (vScroller != null) {
                        // Read after commitAllowingStateLoss, which only queues the removal.
                        final int topNotifHeight = topNotifFragment.getViewHeight();
                        final int topMargin = currentFragment.getScrollerTopMargin(vScroller) + topNotifHeight;
                        Animation animation = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                try {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vScroller.getLayoutParams();
                                    params.topMargin = topMargin - (int) (topNotifHeight * interpolatedTime);
                                    vScroller.setLayoutParams(params);
                                } catch (ClassCastException e) {
                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vScroller.getLayoutParams();
                                    params.topMargin = topMargin - (int) (topNotifHeight * interpolatedTime);
                                    vScroller.setLayoutParams(params);
                                }
                            }
                        };
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isNotificationShown = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        animation.setDuration(Application.getContext().getResources().getInteger(android.R.integer.config_longAnimTime));
                        vScroller.startAnimation(animation);
                    }
                }
            }
        }
    }

    /**
     * Pops one entry or, with an empty stack, shows the partner picker.
     */
    public void goBackOrToPartners() {
        goBackOrToFragment(new PartnersFragment());
    }

    /**
     * Hides any global progress first, then pops one entry or shows a new LoginFragment.
     */
    public void goBackOrToLogin() {
        showGlobalProgress(false);
        goBackOrToFragment(new LoginFragment());
    }

    /**
     * Opens the wizard's first screen with an emptied back stack and no entry of its own, unless
     * that screen is already showing. The first screen is NewVisitFragment when the location step
     * is hidden, otherwise a location screen whose class depends on WebApi.isBlackwell.
     */
    public void gotoVisit() {
        BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
        if (currentFragment == null ||
                !(!preferences.isLocationHidden() && (currentFragment instanceof CurrentLocationFragment || currentFragment instanceof LocationBlackwellFragment)) &&
                !(preferences.isLocationHidden() && currentFragment instanceof NewVisitFragment)) {
            if (preferences.isLocationHidden())
                clearBackStack().gotoFragment(new NewVisitFragment(), false);
            else
                clearBackStack().gotoFragment(Application.getWebApi().isBlackwell() ? new LocationBlackwellFragment() : new CurrentLocationFragment(), false);
        }
    }

    public void gotoVisitStep1(boolean addToBackStack) {
        gotoFragment(new NewVisitFragment(), addToBackStack);
    }

    /**
     * Step one without a back stack entry.
     */
    public void gotoVisitStep1() {
        gotoFragment(new NewVisitFragment(), false);
    }

    public void goBackOrToVisit() {
        goBackOrToFragment(new NewVisitFragment());
    }

    /**
     * Does nothing while the location step is hidden.
     */
    public void goBackOrToLocation() {
        if (!preferences.isLocationHidden())
            goBackOrToFragment(Application.getWebApi().isBlackwell() ? new LocationBlackwellFragment() : new CurrentLocationFragment());
    }

    public void gotoDetails() {
        gotoDetails(true);
    }

    public void goBackOrToDetails() {
        goBackOrToFragment(new DetailsFragment());
    }

    /**
     * Replaces everything with the profile only after terms are accepted; otherwise
     * checkIfTermsOfServiceAccepted has already opened the terms screen.
     */
    public void gotoProfile() {
        Logger.d("Navigation: gotoProfile, stack = %d", fm.getBackStackEntryCount());
        if (checkIfTermsOfServiceAccepted())
            clearBackStack().gotoFragment(new ProfileFragment(), false);
    }

    private void gotoMedicalHistory() {
        gotoMedicalHistory(null, null);
    }

    /**
     * Both bundle values may be null, as the no-argument overload passes; the screen opens with an
     * emptied back stack and no entry.
     */
    private void gotoMedicalHistory(MedicalList medicalList, MedicalHistoryData medicalHistoryData) {
        Logger.d("Navigation: MedicalHistory, stack = %d", fm.getBackStackEntryCount());
        MedicalHistoryFragment medicalHistoryFragment = new MedicalHistoryFragment();
        Bundle args = new Bundle();
        args.putParcelable("MEDICAL_LIST", medicalList);
        args.putParcelable("MEDICAL_HISTORY", medicalHistoryData);
        medicalHistoryFragment.setArguments(args);
        clearBackStack().gotoFragment(medicalHistoryFragment, false);
    }

    /**
     * Closes the realm held by realmHelper and hides progress before the stack is cleared and the
     * login screen shown.
     */
    public void gotoLogin(boolean addToBackStack) {
        realmHelper.closeRealm();
        showGlobalProgress(false);
        clearBackStack().gotoFragment(new LoginFragment(), addToBackStack);
    }

    /**
     * newUser both goes into the arguments and decides the back stack entry, so only a new user
     * can go back from the terms screen.
     */
    public void gotoTermsOfService(final boolean newUser) {
        TermOfServiceFragment termOfServiceFragment = new TermOfServiceFragment();
        Bundle args = new Bundle();
        args.putBoolean("NEW_USER_KEY", newUser);
        termOfServiceFragment.setArguments(args);
        gotoFragment(termOfServiceFragment, newUser);
    }

    public void gotoSupport() {
        clearBackStack().gotoFragment(new SupportFragment(), false);
    }

    /**
     * The no-argument form empties the back stack first; gotoPartners(String) replaces the screen
     * without clearing.
     */
    public void gotoPartners() {
        clearBackStack();
        gotoPartners(null);
    }

    public void gotoPartners(String partnerUrl) {
        gotoFragment(PartnersFragment.create(partnerUrl), false);
    }

    /**
     * Only an activation screen added to the back stack gets the HASBACKBUTTON argument, set to
     * the string "true".
     */
    public void gotoActivation(boolean addToBackStack) {
        ActivationFragment activationFragment = new ActivationFragment();
        if (addToBackStack) {
            Bundle bundle = new Bundle();
            bundle.putString("HASBACKBUTTON", "true");
            activationFragment.setArguments(bundle);
        }
        gotoFragment(activationFragment, addToBackStack);
    }

    public void gotoRestorePassword() {
        gotoFragment(new RestorePasswordFragment());
    }

    public void gotoRegister() {
        gotoFragment(new RegisterFragment());
    }

    public void gotoPlane() {
        gotoFragment(new PlaneFragment());
    }

    /**
     * Skipped when the consent screen is already current, so repeated start checks do not stack
     * copies.
     */
    public void gotoNotifRequest() {
        BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
        if (!(currentFragment instanceof NotifRequestFragment)) {
            gotoFragment(new NotifRequestFragment(), false);
        }
    }

    public void gotoDoctorList() {
        Logger.d("Navigation: gotoDoctorList, stack = %d", fm.getBackStackEntryCount());
        gotoFragment(new ServiceLinesFragment());
    }

    /**
     * Complaints travel in the arguments under COMPLAINTS_LIST_EXTRA; the screen is pushed on the
     * back stack.
     */
    public void gotoReasonsList(ArrayList<ChiefComplaintModel> complaints) {
        BaseFragment fragment = new VisitReasonsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("COMPLAINTS_LIST_EXTRA", complaints);
        fragment.setArguments(bundle);
        gotoFragment(fragment);
    }

    /**
     * Drops the top notification, then pops one entry asynchronously; on an empty stack nothing
     * else happens.
     */
    public void goBack() {
        removeNotification();
        int count = fm.getBackStackEntryCount();
        Logger.d("Navigation: goBack, stack = %d", count);
        if (count > 0) {
            fm.popBackStack();
        }
    }

    /**
     * The just-created flag reaches the waiting room as VISIT_JUST_CREATED; the screen replaces
     * the container without a back stack entry.
     */
    private void gotoWaitingRoom(boolean isJustCreated) {
        WaitingRoomFragment waitingRoomFragment = new WaitingRoomFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("VISIT_JUST_CREATED", isJustCreated);
        waitingRoomFragment.setArguments(bundle);
        gotoFragment(waitingRoomFragment, false);
    }

    private void gotoWaitingRoom() {
        gotoWaitingRoom(false);
    }

    public void gotoCreditCard() {
        gotoFragment(new CreditCardFragment(), false);
    }

    /**
     * The care plan is a HistorySummaryFragment in provider-notes mode, shown without a back stack
     * entry.
     */
    public void gotoCarePlan() {
        gotoFragment(HistorySummaryFragment.create(true), false);
    }

    /**
     * The fragment's flag is the inverse of addToBackStack: the no-argument form pushes it with
     * false, while the link path replaces the screen with true.
     */
    public void gotoVisitCanceledHistorySummary(boolean addToBackStack) {
        gotoFragment(VisitCanceledHistoryDetailsFragment.create(!addToBackStack), addToBackStack);
    }

    public void gotoVisitMedicalHistory(boolean isFromVisit, boolean addToBackStack, MedicalList medicalList) {
        gotoFragment(VisitMedicalHistoryFragment.create(isFromVisit, medicalList), addToBackStack);
    }

    public void gotoVisitCanceledHistorySummary() {
        gotoVisitCanceledHistorySummary(true);
    }

    public void gotoVisitHistorySummary(boolean isFromProviderNotes, boolean addToBackStack) {
        gotoFragment(HistorySummaryFragment.create(isFromProviderNotes), addToBackStack);
    }

    public void gotoVisitHistorySummary(boolean isFromProviderNotes) {
        gotoVisitHistorySummary(isFromProviderNotes, true);
    }

    /**
     * Pushed with the third create argument false; gotoAppointmentFromDashboard passes true and
     * replaces the screen instead.
     */
    public void gotoAppointment(ArrayList<Appointment> appointments, int position) {
        gotoFragment(AppointmentFragment.create(appointments, position, false), true);
    }

    public void gotoAppointmentFromDashboard(ArrayList<Appointment> appointments, int position) {
        gotoFragment(AppointmentFragment.create(appointments, position, true), false);
    }

    /**
     * List screens reached from the menu empty the back stack and add no entry.
     */
    public void gotoAppointmentsList(ArrayList<Appointment> appointments) {
        clearBackStack().gotoFragment(AppointmentsFragment.create(appointments), false);
    }

    public void gotoVisitSurvey(ArrayList<SurveyQuestion> surveyQuestions, boolean isFromProviderNotes) {
        SurveyFragment surveyFragment = SurveyFragment.create(surveyQuestions, isFromProviderNotes);
        gotoFragment(surveyFragment, true);
    }

    public void gotoServiceLines(ArrayList<ServiceLine> serviceLines) {
        gotoFragment(ServiceLinesFragment.create(serviceLines));
    }

    public void gotoVisitHistoryList(ArrayList<HistoryVisit> historyVisits) {
        clearBackStack().gotoFragment(VisitHistoryFragment.create(historyVisits), false);
    }

    /**
     * Same terms gate as gotoProfile.
     */
    public void gotoDashboard() {
        if (checkIfTermsOfServiceAccepted())
            clearBackStack().gotoFragment(new DashboardFragment(), false);
    }

    public void performLogout() {
        performLogout(false);
    }

    /**
     * Reads the sso token and username from the stored profile; both stay null without one.
     */
    private void performLogout(boolean fromSlt) {
        String userToken = null;
        Profile profile = realmHelper.getProfile();
        if (profile != null)
            userToken = profile.getSsoToken();
        String username = null;
        if (profile != null)
            username = profile.getUsername();
        performLogout(username, userToken, fromSlt);
    }

    /**
     * Sends the logout request under the global progress. Back on the UI handler, a 200 empties
     * the stack, hides the call banner, runs the application-level logout and shows login; a 401
     * does nothing further here; any other code shows the server error.
     */
    private void performLogout(final String userName, final String ssoToken, boolean fromSlt) {
        showGlobalProgress(true);
        removeNotification();
        WebApi webApi = Application.getWebApi();
        webApi.requestLogout(userName, ssoToken, fromSlt, new SessionResponseHandler<String>(webApi, String.class) {
            @Override
            public void onResponse(final int statusCode, final String data, final ErrorResponse errorResponse, final Throwable error) {
                super.onResponse(statusCode, data, errorResponse, error);
                Application.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        removeNotification();
                        showGlobalProgress(false);
                        switch (statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                clearBackStack();
                                showCallBanner(CallBannerEvent.CallSession.NOSESSION, false);
                                Application.getInstance().performLogout();
                                gotoLogin(false);
                                break;
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                break;
                            default:
                                showErrorNotification(errorResponse);
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * With pharmacy hidden the step is skipped and the visit summary is pushed instead; otherwise
     * the search is pushed under the tag "PharmacySearchFragment" that goBackOrToPharmacySearch
     * looks for.
     */
    public void gotoPharmacySearch() {
        if (preferences.isPharmacyHidden())
            gotoVisitSummary(true);
        else
            gotoFragment(new PharmacySearchFragment(), true, "PharmacySearchFragment");
    }

    /**
     * Same choice, with the back stack entry optional.
     */
    public void gotoPharmacySearch(boolean addToBack) {
        if (preferences.isPharmacyHidden())
            gotoVisitSummary(addToBack);
        else
            gotoFragment(new PharmacySearchFragment(), addToBack, "PharmacySearchFragment");
    }

    /**
     * Pharmacies travel under EXTRA_ARRAY; the list is pushed on the back stack.
     */
    public void gotoPharmacyList(ArrayList<PharmacyData> pharmacyList) {
        PharmacyListFragment pharmacyListFragment = new PharmacyListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("EXTRA_ARRAY", pharmacyList);
        pharmacyListFragment.setArguments(args);
        gotoFragment(pharmacyListFragment);

    }

    /**
     * Backs out of the step after the pharmacy. The stack is scanned for an entry named
     * "PharmacySearchFragment", case-insensitively. Pharmacy shown and enabled: an entry means one
     * pop, no entry means the top is swapped for a fresh search screen. Pharmacy off but an entry
     * exists: everything down to and including it is popped, with NewVisitFragment or
     * DetailsFragment supplying side bar and save name by noDocumentation. Otherwise it pops or
     * opens details.
     */
    public void goBackOrToPharmacySearch(boolean noDocumentation, boolean isPharmacyEnabled) {
        boolean isPharmacyInBackStack = false;
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if ("PharmacySearchFragment".equalsIgnoreCase(fm.getBackStackEntryAt(i).getName())) {
                isPharmacyInBackStack = true;
                break;
            }
        }
        if (!preferences.isPharmacyHidden() && isPharmacyEnabled) {
            if (isPharmacyInBackStack)
                goBackOrToFragment(new PharmacySearchFragment(), "PharmacySearchFragment");
            else
                popStackAndGoToFragment("PharmacySearchFragment", new PharmacySearchFragment());
        } else if (isPharmacyInBackStack) {
            if (noDocumentation)
                popStackToFragmentOrGoToFragment("PharmacySearchFragment", new NewVisitFragment());
            else
                popStackToFragmentOrGoToFragment("PharmacySearchFragment", new DetailsFragment());
        } else
            goBackOrToDetails();
    }

    public void goBackOrToMedicalHistory(boolean isMedicalHistoryEnabled, MedicalList medicalHistoryList) {
        boolean isMedicalHistoryInBackStack;
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            if ("MEDICAL_HISTORY_FROM_VISIT".equalsIgnoreCase(fm.getBackStackEntryAt(i).getName())) {
                isMedicalHistoryInBackStack = true;
                break;
            }
        }
        // Medical history shown and enabled pops one entry or opens the from-visit medical history
        // screen; otherwise it pops or opens the new visit screen.
        if (!preferences.isMedicalHistoryHidden() && isMedicalHistoryEnabled) {
            BaseFragment fragment = VisitMedicalHistoryFragment.create(true, medicalHistoryList);
            goBackOrToFragment(fragment);
        } else {
            goBackOrToVisit();
        }
    }

    /**
     * Pushed or placed under the tag "VisitSummaryFragment".
     */
    public void gotoVisitSummary(boolean addToBack) {
        gotoFragment(new VisitSummaryFragment(), addToBack, "VisitSummaryFragment");
    }

    public void goBackOrToVisitSummary() {
        goBackOrToFragment(new VisitSummaryFragment());
    }

    public void goBackOrToDashboard() {
        goBackOrToFragment(new DashboardFragment());
    }

    /**
     * Does not navigate: it posts a heartbeat carrying isAcceptCall, and only when the profile has
     * a username, an sso token and either a password or a stored auth token. The global progress
     * is shown for an accepted call and is not hidden here.
     */
    public void gotoCall(final boolean isAcceptCall) {
        if (isAcceptCall)
            showGlobalProgress(true);
        Application.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Profile profile = realmHelper.getProfile();
                if (profile != null) {
                    String token = profile.getSsoToken();
                    String username = profile.getUsername();
                    String password = profile.getPassword();
                    String partnerId = preferences.getPartnerId();
                    String authToken = preferences.getAuthToken();
                    if (!TextUtils.isEmpty(username) && (!TextUtils.isEmpty(password) || !TextUtils.isEmpty(authToken)) && !TextUtils.isEmpty(token)) {
                        Logger.d("sendHeartbeat3");
                        Application.getWebApi().sendHeartbeat(username, password, token, partnerId, null, isAcceptCall);
                    }
                }
            }
        });
    }

    /**
     * Skipped when the incoming call screen is already current. Any earlier "call" entry is popped
     * first, then the banner is hidden and the call screen pushed under the "call" tag.
     */
    public void gotoIncomingCall() {
        if (!isIncomingCallStage()) {
            goBackFromCall();
            callBanner.show(false, null);
            gotoFragment(new IncomingCallFragment(), true, "call");
        }
    }

    public void hideReconnectWidget() {
        callBanner.show(false, null);
    }

    /**
     * Pops back to and including the entry tagged "call" when one exists; an
     * IllegalStateException, which a pop raises once state is saved, is logged instead of thrown.
     */
    public void goBackFromCall() {
        Logger.d("goBackFromCall");
        try {
            if (isFragmentInBackStack(fm, "call"))
                fm.popBackStack("call", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            Logger.e(e);
        }
    }

    /**
     * Exact, case-sensitive search of back stack entry names from the bottom.
     */
    private boolean isFragmentInBackStack(final FragmentManager fragmentManager, final String fragmentTagName) {
        for (int entry = 0; entry < fragmentManager.getBackStackEntryCount(); entry++) {
            if (fragmentTagName.equals(fragmentManager.getBackStackEntryAt(entry).getName())) {
                return true;
            }
        }
        return false;
    }

    public void showErrorNotification(final ErrorResponse errorResponse) {
        showErrorNotification(errorResponse, false);
    }

    public void showErrorNotification(final ErrorResponse errorResponse, final boolean retry) {
        showErrorNotification(errorResponse, retry, false);
    }

    /**
     * Shows the server's error message when the response carries one, otherwise the generic
     * invalid-response string; retry and immortal pass through to the notice.
     */
    public void showErrorNotification(final ErrorResponse errorResponse, final boolean retry, final boolean immortal) {
        if (errorResponse != null && errorResponse.error != null && !TextUtils.isEmpty(errorResponse.error.message)) {
            showNotification(errorResponse.error.message, retry, false, immortal, 0);
        } else {
            showNotification(activity.getString(R.string.invalid_response_from_server), retry, false, immortal, 0);
        }
    }

    /**
     * Same message choice, written into the given TextView instead of a notice.
     */
    public void showErrorNotification(final ErrorResponse errorResponse, TextView textView) {
        String errorText;
        if (errorResponse != null && errorResponse.error != null && !TextUtils.isEmpty(errorResponse.error.message)) {
            errorText = errorResponse.error.message;
        } else {
            errorText = activity.getString(R.string.invalid_response_from_server);
        }
        textView.setText(errorText);
    }

    /**
     * Reapplies the partner config to the appointments and medical history rows before sliding the
     * side bar open.
     */
    public void openSideBar() {
        if (preferences.isAppointmentsHidden())
            appointmentsMenuButton.setVisibility(View.GONE);
        else
            appointmentsMenuButton.setVisibility(View.VISIBLE);
        if (preferences.isMedicalHistoryHidden())
            medicalHistoryMenuButton.setVisibility(View.GONE);
        else
            medicalHistoryMenuButton.setVisibility(View.VISIBLE);
        actionsContentView.showActions();
    }

    /**
     * Closing means showing the content panel.
     */
    private void closeSideBar() {
        actionsContentView.showContent();
    }

    /**
     * Clears the check on the first child of each side bar row, plus the support button found by
     * id, then checks the one radio button for checkedId. Row container ids map to radio ids, e.g.
     * nav_home_btn to nav_home; a checkedId of 0 or -1 leaves all unchecked.
     */
    private void checkPreviousNavItem() {
        for (int i = 0; i < sideBar.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) sideBar.getChildAt(i);
            if (linearLayout != null) {
                View radioButton = linearLayout.getChildAt(0);
                if (radioButton != null && radioButton instanceof RadioButton) {
                    ((RadioButton) radioButton).setChecked(false);
                }
            }
        }

        RadioButton btnNavSupport = ViewUtils.find(activity, R.id.nav_support);
        if (btnNavSupport != null) {
            btnNavSupport.setChecked(false);
        }
        if (checkedId > 0) {
            switch (checkedId) {
                case R.id.nav_profile_btn:
                    RadioButton btnNavProfile = ViewUtils.find(activity, R.id.nav_profile);
                    if (btnNavProfile != null) {
                        btnNavProfile.setChecked(true);
                    }
                    break;
                case R.id.nav_appointments_btn:
                    RadioButton btnNavAppointments = ViewUtils.find(activity, R.id.nav_appointments);
                    if (btnNavAppointments != null) {
                        btnNavAppointments.setChecked(true);
                    }
                    break;
                case R.id.nav_visit_btn:
                    RadioButton btnNavNewVisit = ViewUtils.find(activity, R.id.nav_visit);
                    if (btnNavNewVisit != null) {
                        btnNavNewVisit.setChecked(true);
                    }
                    break;
                case R.id.nav_home_btn:
                    RadioButton btnNavHome = ViewUtils.find(activity, R.id.nav_home);
                    if (btnNavHome != null) {
                        btnNavHome.setChecked(true);
                    }
                    break;
                case R.id.nav_visits_btn:
                    RadioButton btnNavVisits = ViewUtils.find(activity, R.id.nav_visits);
                    if (btnNavVisits != null) {
                        btnNavVisits.setChecked(true);
                    }
                    break;
                case R.id.nav_medical_history_btn:
                    RadioButton btnNavMedicalHistory = ViewUtils.find(activity, R.id.nav_medical_history);
                    if (btnNavMedicalHistory != null) {
                        btnNavMedicalHistory.setChecked(true);
                    }
                    break;
                case R.id.nav_support_btn:
                    RadioButton btnNavSupport1 = ViewUtils.find(activity, R.id.nav_support);
                    if (btnNavSupport1 != null) {
                        btnNavSupport1.setChecked(true);
                    }
                    break;
            }
        }
    }

    /**
     * Unlike the header toggle, this does nothing while swiping is disabled.
     */
    public void toggleActions() {
        if (actionsContentView != null && actionsContentView.isSwipingEnabled()) {
            actionsContentView.toggleActions();
        }
    }

    /**
     * Re-enables swiping and calls reShowActions to bring the side bar back after lockSidebar.
     */
    public void unlockSidebar() {
        actionsContentView.setSwipingEnabled(true);
        actionsContentView.reShowActions();
    }

    /**
     * Disables swiping and shows the content; needHidde also removes the side bar, which
     * unlockSidebar reverses.
     */
    public void lockSidebar(boolean needHidde) {
        actionsContentView.setSwipingEnabled(false);
        actionsContentView.showContent();
        if (needHidde)
            actionsContentView.removeActions();
    }

    public void requestGetVisitAndGo() {
        requestGetVisitAndGo(null, false);
    }

    /**
     * Refreshes the local visit from the server using the stored intake id, then routes through
     * gotoVisitWizard. If no request went out the progress is hidden and nothing else happens.
     */
    public void requestGetVisitAndGo(final String message, final boolean showHomeOnError) {
        Logger.d("requestGetVisitAndGo");
        showGlobalProgress(true);
        if (!getVisit(true, null,
                new SessionResponseHandler<VisitData>(Application.getWebApi(), VisitData.class) {
                    @Override
                    public void onResponse(final int statusCode, final VisitData data, final ErrorResponse errorResponseOriginal, final Throwable error) {
                        super.onResponse(statusCode, data, errorResponseOriginal, error);
                        Application.getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // A 200 with data replaces the local visit; a 200 without data
                                // clears it only when the local visit already had an intake id,
                                // keeping a draft without one; a 404 clears it. Other codes leave
                                // the local visit, and the wizard then routes from that copy.
                                if (statusCode == HttpURLConnection.HTTP_OK) {
                                    if (data != null) {
                                        realmHelper.saveVisit(data);
                                    } else {
                                        Visit visit = realmHelper.getVisit();
                                        if (visit != null && visit.isValid() && !TextUtils.isEmpty(visit.getIntakeId())) {
                                            realmHelper.clearVisitAndPaymentData();
                                        }
                                    }
                                } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                    realmHelper.clearVisitAndPaymentData();
                                }
                                showGlobalProgress(false);
                                // showHomeOnError turns a 404 into the start screen; every other
                                // outcome goes to the wizard. A 404 also shows the server error,
                                // otherwise the optional message is shown.
                                if (showHomeOnError && statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                    showStartFragment();
                                } else {
                                    gotoVisitWizard();
                                }
                                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                    showErrorNotification(errorResponseOriginal);
                                } else if (!TextUtils.isEmpty(message)) {
                                    showNotification(message);
                                }
                            }
                        });
                    }
                })) {
            showGlobalProgress(false);
        }
    }

    /**
     * Fetches the profile, stores it, unpacks the photo on the AsyncTask thread pool, saves its
     * path and then opens the profile. On failure, showStartOnError sends the user to the start
     * screen; otherwise progress is hidden and the error shown, with retry offered for 503 or
     * status 0.
     */
    private void requestGetUserDataAndGo(final boolean showStartOnError) {
        Logger.d("requestGetUserDataAndGo");
        showGlobalProgress(true);
        if (!getProfile(new SessionResponseHandler<UserData>(Application.getWebApi(), UserData.class) {
            @Override
            public void onResponse(final int statusCode, final UserData data, final ErrorResponse errorResponse, final Throwable error) {
                super.onResponse(statusCode, data, errorResponse, error);
                Logger.w("requestGetUserDataAndGo:%s/%s/%s", statusCode, errorResponse, error);
                // The profile object is read once here and used both for the data update and,
                // after the photo task, for the photo path.
                if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                    final Profile profile = realmHelper.getProfile();
                    realmHelper.updateProfile(profile, data);
                    new UnpackPhotoTask(data) {
                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected void onPostExecute(String path) {
                            realmHelper.updateProfilePhotoUrl(profile, path);
                            Application.getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    showGlobalProgress(false);
                                    gotoProfile();
                                }
                            });
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Application.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (showStartOnError)
                                showStartFragment();
                            else {
                                showGlobalProgress(false);
                                showErrorNotification(errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                            }
                        }
                    });
                }
            }
        })) {
            showGlobalProgress(false);
            // No request went out: offline, or a missing profile, partner id, username or sso
            // token.
            if (showStartOnError)
                showStartFragment();
        }
    }

    /**
     * A local visit not marked as non-emergency and without an intake id first gets the emergency
     * question, answered through onEmergencyQuestion; otherwise the partner config and visit are
     * refreshed before routing.
     */
    public void showEmergencyOrGetVisit() {
        Visit visit = realmHelper.getVisit();
        if (visit != null && !visit.isNotEmergencyVisit() && TextUtils.isEmpty(visit.getIntakeId()))
            showEmergencyQuestionDialog(this);
        else {
            requestGetVisitWithPartnerConfigAndGo();
        }
    }

    /**
     * Refreshes the stored partner's fields from the server list, matching the stored id
     * case-insensitively, then calls requestGetVisitAndGo whatever the outcome, so a failed
     * partner request does not block the visit step. Offline, only the internet notice is shown.
     */
    private void requestGetVisitWithPartnerConfigAndGo() {
        Logger.d("requestGetVisitWithPartnerConfigAndGo");
        if (Application.hasInetConnection()) {
            showGlobalProgress(true);
            final WebApi webApi = Application.getWebApi();
            String userName = null;
            String password = null;
            final String partnerId = preferences.getPartnerId();

            Profile profile = realmHelper.getProfile();
            if (profile != null) {
                userName = profile.getUsername();
                password = profile.getPassword();
            }
            webApi.requestPartnersList(userName, password, partnerId, new BaseResponseHandler<Partner[]>(webApi.gson, Partner[].class) {
                @Override
                public void onResponse(final int statusCode, final Partner[] data, final ErrorResponse errorResponse, final Throwable error) {
                    Partner searchedPartner = null;
                    if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                        for (Partner partner : data) {
                            if (StringUtils.nullSafe(partnerId).equalsIgnoreCase(partner.getId())) {
                                searchedPartner = partner;
                                break;
                            }
                        }
                        if (searchedPartner != null) {
                            preferences.setPartnerId(searchedPartner.getId());
                            preferences.setPartnerName(searchedPartner.getName());
                            preferences.setPartnerUrl(searchedPartner.getAppUrl());
                            preferences.setPartnerLogoUrl(searchedPartner.getIconUrl());
                            preferences.setPartnerBannerUrl(searchedPartner.getImageBannerUrl());
                            preferences.savePartnerConfig(searchedPartner.getPartnerConfig());
                            preferences.setPartnerConfigHash(searchedPartner.getConfigHash());
                        }
                    }
                    requestGetVisitAndGo();
                }
            });
        } else {
            showInetNotification();
        }
    }

    public void requestMedicalHistoryListAndGo() {
        requestMedicalHistoryListAndGo(false);
    }

    /**
     * Two chained requests: the medical list first, then the user's medical history. From the
     * visit wizard the second result is posted on the event bus as GetMedicalHistoryResponse with
     * the list, and this class neither navigates nor hides progress for it. From the menu a 200
     * stores the history and opens MedicalHistoryFragment for an empty result or the visit-style
     * screen otherwise, unless the section is hidden; failures fall back to the start screen with
     * the error.
     */
    public void requestMedicalHistoryListAndGo(final boolean fromVisitWizard) {
        Logger.d("requestMedicalHistoryListAndGo");
        if (Application.hasInetConnection()) {
            showGlobalProgress(true);
            if (!getMedicalHistoryList(new SessionResponseHandler<MedicalListResult>(Application.getWebApi(), MedicalListResult.class) {
                @Override
                public void onResponse(final int statusCode, final MedicalListResult medicalListResult, final ErrorResponse errorResponseOriginal, final Throwable error) {
                    super.onResponse(statusCode, medicalListResult, errorResponseOriginal, error);
                    Application.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (statusCode == HttpURLConnection.HTTP_OK && medicalListResult != null && medicalListResult.getMedicalList() != null) {
                                if (!getMedicalHistory(fromVisitWizard ? new SessionResponseHandler<MedicalHistoryResult>(Application.getWebApi(), MedicalHistoryResult.class) {
                                    @Override
                                    public void onResponse(final int statusCode, final MedicalHistoryResult data, final ErrorResponse errorResponseOriginal, final Throwable error) {
                                        super.onResponse(statusCode, data, errorResponseOriginal, error);
                                        Application.getEventBus().post(new GetMedicalHistoryResponse(statusCode, data, medicalListResult.getMedicalList(), errorResponseOriginal, error));
                                    }
                                } : new SessionResponseHandler<MedicalHistoryResult>(Application.getWebApi(), MedicalHistoryResult.class) {
                                    @Override
                                    public void onResponse(final int statusCode, final MedicalHistoryResult medicalHistoryResult, final ErrorResponse errorResponseOriginal, final Throwable error) {
                                        super.onResponse(statusCode, medicalHistoryResult, errorResponseOriginal, error);
                                        showGlobalProgress(false);
                                        if (statusCode == HttpURLConnection.HTTP_OK && medicalHistoryResult != null) {
                                            if (preferences.isMedicalHistoryHidden())
                                                showStartFragment();
                                            else {
                                                MedicalHistoryData medicalHistoryData = medicalHistoryResult.getMedicalHistoryData();
                                                realmHelper.saveMedicalHistory(medicalHistoryData);
                                                if (medicalHistoryResult.isEmpty())
                                                    gotoMedicalHistory(medicalListResult.getMedicalList(), medicalHistoryData);
                                                else
                                                    gotoVisitMedicalHistory(false, false, medicalListResult.getMedicalList());
                                            }
                                        } else {
                                            showStartFragment();
                                            showErrorNotification(errorResponseOriginal);
                                        }
                                    }
                                })) {
                                    // The history request could not be sent, so the progress from
                                    // the list request is cleared here.
                                    showGlobalProgress(false);
                                }
                            } else {
                                showGlobalProgress(false);
                                showErrorNotification(errorResponseOriginal);
                            }
                        }
                    });
                }
            })) {
                showGlobalProgress(false);
            }
        } else {
            showInetNotification();
        }
    }

    /**
     * Lets a partner picker already on screen try the URL itself instead of opening a new picker.
     */
    public void showPartnersChoose(@NotNull String partnerUrl) {
        BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
        if (currentFragment instanceof PartnersFragment) {
            ((PartnersFragment) currentFragment).trySelectPartner(partnerUrl);
        } else {
            gotoPartners(partnerUrl);
        }
    }

    /**
     * endAction runs in both branches; the start screen is only skipped while the profile screen
     * is current.
     */
    public void showStartFragment(Runnable endAction) {
        BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
        if (currentFragment instanceof ProfileFragment) {
            endAction.run();
        } else {
            showStartFragment();
            endAction.run();
        }
    }

    /**
     * Guarded by the "NEW VERSION" tag so one copy is shown; show throws IllegalStateException
     * after the state is saved, and that is only logged.
     */
    public void showNewVersionDialog(String version, String appUrl) {
        Fragment fragment = fm.findFragmentByTag("NEW VERSION");
        if (fragment == null) {
            try {
                NewVersionDialogFragment.create(version, appUrl).show(fm, "NEW VERSION");
            } catch (IllegalStateException e) {
                Logger.e(e);
            }
        }
    }

    /**
     * Added through a transaction that allows state loss, under "NEED UPDATE", with the same
     * one-copy guard.
     */
    public void showNeedUpdateDialog(String message, boolean isRequired) {
        Fragment fragment = fm.findFragmentByTag("NEED UPDATE");
        if (fragment == null) {
            try {
                NeedUpdateDialogFragment dialog = NeedUpdateDialogFragment.create(message, isRequired);
                fm.beginTransaction()
                        .add(dialog, "NEED UPDATE")
                        .commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                Logger.e(e);
            }
        }
    }

    /**
     * Yes posts a CancelEvent on the event bus for whatever subscribes to it; either button
     * dismisses with state loss allowed.
     */
    public void showCancelVisitDialog() {
        Fragment fragment = fm.findFragmentByTag("CANCEL VISIT");
        if (fragment == null) {
            final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
            builder
                    .setTitle(R.string.cancel_visit)
                    .setMessage(R.string.alert_cancel_visit_message)
                    .setPositiveButton(R.string.yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Application.getEventBus().post(new CancelEvent());
                            builder.getCustomDialog().dismissAllowingStateLoss();
                        }
                    })
                    .setNegativeButton(R.string.no, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.getCustomDialog().dismissAllowingStateLoss();
                        }
                    })
                    .create(fm);
        }
    }

    public void showSavedFragment() {
        showSavedFragment(false);
    }

    /**
     * Restores the screen named by the saved fragment name. Crash reports get the partner id as
     * user id and the StringUtils.toSha256Str value of the username. Terms come first, and each
     * case skips navigation when its screen is already current. Wizard steps need a local visit
     * with a service line, otherwise gotoVisitWizard picks the step. Unknown or empty names show
     * the start screen; ignoreAppointment lets a single appointment screen be replaced by a fresh
     * list.
     */
    public void showSavedFragment(boolean ignoreAppointment) {
        String savedFragment = preferences.getSavedFragment();
        BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
        Crashlytics.setUserIdentifier(preferences.getPartnerId());
        Crashlytics.setString(activity.getString(R.string.support_tag_user_hash), StringUtils.toSha256Str(preferences.getUsername()));
        Logger.d("showSavedFragment currentFragment " + currentFragment + ", savedFragment = " + savedFragment);
        Profile profile = Application.getRealmHelper().getProfile();
        if (profile != null && !profile.isTermsOfUseAgreed()) {
            if (!(currentFragment instanceof TermOfServiceFragment))
                gotoTermsOfService(false);
        } else {
            // Read once for all cases; the details, pharmacy, summary and credit card cases do
            // nothing when it is null.
            Visit visit = realmHelper.getVisit();
            switch (savedFragment) {
                case "ProfileFragment":
                    if (!(currentFragment instanceof ProfileFragment)) {
                        clearBackStack();
                        requestGetUserDataAndGo(true);
                    }
                    break;
                case "CurrentLocationFragment":
                    gotoVisit();
                    break;
                case "NewVisitFragment":
                    if (!(currentFragment instanceof NewVisitFragment)) {
                        clearBackStack();
                        gotoVisitStep1();
                    }
                    break;
                case "DetailsFragment":
                    if (visit != null) {
                        if (TextUtils.isEmpty(visit.getServiceLine())) {
                            clearBackStack();
                            gotoVisitWizard();
                        } else if (!(currentFragment instanceof DetailsFragment)) {
                            clearBackStack();
                            gotoDetails(false);
                        }
                    }
                    break;
                case "PharmacySearchFragment":
                    if (visit != null) {
                        if (TextUtils.isEmpty(visit.getServiceLine())) {
                            clearBackStack();
                            gotoVisitWizard();
                        } else if (preferences.isPharmacyHidden()) {
                            gotoVisitSummary(false);
                        } else if (!(currentFragment instanceof PharmacySearchFragment)) {
                            clearBackStack();
                            gotoPharmacySearch(false);
                        }
                    }
                    break;
                case "VisitSummaryFragment":
                    if (visit != null) {
                        if (TextUtils.isEmpty(visit.getServiceLine())) {
                            clearBackStack();
                            gotoVisitWizard();
                        } else if (!(currentFragment instanceof VisitSummaryFragment)) {
                            clearBackStack();
                            gotoVisitSummary(false);
                        }
                    }
                    break;
                case "CreditCardFragment":
                    if (visit != null) {
                        if (TextUtils.isEmpty(visit.getServiceLine())) {
                            clearBackStack();
                            gotoVisitWizard();
                        } else if (!isCreditCardStage()) {
                            clearBackStack();
                            gotoCreditCard();
                        }
                    }
                    break;
                // Care plan and provider-notes survey screens count as already past the waiting
                // room and are left in place.
                case "WaitingRoomFragment":
                    if (!isWaitingRoomStage(currentFragment) && !(currentFragment instanceof HistorySummaryFragment && ((HistorySummaryFragment) currentFragment).isFromProviderNotes())
                            && !(currentFragment instanceof SurveyFragment && ((SurveyFragment) currentFragment).isFromProviderNotes())) {
                        clearBackStack();
                        gotoVisitWizard();
                    }
                    break;
                case "APPOINTMENTS_FRAGMENT":
                    // A hidden appointments section falls back to the start screen; otherwise the
                    // list is reloaded unless it is already shown, or a single appointment is
                    // shown and ignoreAppointment is false.
                    if (preferences.isAppointmentsHidden())
                        showStartFragment();
                    else if (!(currentFragment instanceof AppointmentsFragment) && (!(currentFragment instanceof AppointmentFragment) || ignoreAppointment))
                        getAppointmentsAndGoToList();
                    break;
                // A saved medical history name restores the dashboard rather than the medical
                // history screen.
                case "DashboardFragment":
                case "MedicalHistoryFragment":
                    if (!(currentFragment instanceof DashboardFragment))
                        gotoDashboard();
                    break;
                case "VISIT_HISTORY_FRAGMENT":
                    if (!isVisitHistoryStage(currentFragment))
                        getVisitHistoryAndGoToList();
                    break;
                case "VISIT_MEDICAL_HISTORY_FRAGMENT":
                    // The from-visit medical history needs a visit with a service line, the
                    // section shown and the form enabled for that visit; otherwise the wizard
                    // picks the step.
                    if (visit == null || TextUtils.isEmpty(visit.getServiceLine()) || preferences.isMedicalHistoryHidden() || !visit.isMedicalHistoryFormEnabled()) {
                        clearBackStack();
                        gotoVisitWizard();
                    } else {
                        gotoVisitMedicalHistory(true, false, null);
                    }
                    break;
                default:
                    showStartFragment();
                    break;
            }
            // A pending password reset pushes the reset screen on top of whatever was restored.
            if(preferences.getResetPassword()) {
                gotoResetPassword();
            }
        }
    }

    /**
     * Keeps one dialog under DIALOG_TAG. If the given instance is already attached nothing
     * happens, which lets the reused editDialog and appointmentDialog refresh their content in
     * place; otherwise the old dialog is dismissed and the new one added with state loss allowed.
     * Passing null only dismisses the old one.
     */
    private void showDialog(final DialogFragment dialog) {
        currentDialog = dialog;
        DialogFragment oldFragment = (DialogFragment) fm.findFragmentByTag(DIALOG_TAG);
        if (currentDialog != oldFragment) {
            if (oldFragment != null) {
                oldFragment.dismiss();
            }
            if (currentDialog != null)
                fm.beginTransaction()
                        .add(currentDialog, DIALOG_TAG)
                        .commitAllowingStateLoss();
        }
    }

    /**
     * Forgets the current dialog without dismissing it.
     */
    public void clearDialog() {
        currentDialog = null;
    }

    /**
     * Each vsEdit* method fills the shared EditDialog with a page id, a title and a back label,
     * then shows it; the page id is the one vsBackTo maps to a step.
     */
    public void vsEditPharmacy() {
        editDialog.display(BACK_TO_PHARMACY, activity.getString(R.string.pharmacy_selected),
                activity.getString(R.string.back_to_pharmacy));
        showDialog(editDialog);
    }

    public void vsEditReason() {
        editDialog.display(BACK_TO_REASON, activity.getString(R.string.reason_visit),
                activity.getString(R.string.back_to_what_brings));
        showDialog(editDialog);
    }

    public void vsEditLocation() {
        editDialog.display(BACK_TO_LOCATION, activity.getString(R.string.wr_current_location),
                activity.getString(R.string.back_to_location));
        showDialog(editDialog);
    }

    /**
     * The title is the partner's welcome string, with the what-doctor string as its default.
     */
    public void vsEditDoctors() {
        String partnerWelcomeString = preferences.getVisitWelcomeString(activity.getString(R.string.what_doctor));
        editDialog.display(BACK_TO_DOCTOR, partnerWelcomeString,
                activity.getString(R.string.back_to_doctors_specialization));
        showDialog(editDialog);
    }

    /**
     * A new survey dialog replaces whatever dialog is under DIALOG_TAG.
     */
    public void showSurveyDialog() {
        SurveyDialog surveyDialog = new SurveyDialog();
        showDialog(surveyDialog);
    }

    /**
     * The listener, this navigator when called from showEmergencyOrGetVisit, receives the yes or
     * no answer.
     */
    public void showEmergencyQuestionDialog(EmergencyQuestionDialog.OnEmergencyQuestionListener listener) {
        EmergencyQuestionDialog emergencyQuestionDialog = new EmergencyQuestionDialog();
        emergencyQuestionDialog.setOnEmergencyQuestionListener(listener);
        showDialog(emergencyQuestionDialog);
    }

    /**
     * A new dial-emergency dialog replaces whatever dialog is under DIALOG_TAG.
     */
    public void showDialEmergencyDialog() {
        DialEmergencyDialog dialEmergencyDialog = new DialEmergencyDialog();
        showDialog(dialEmergencyDialog);
    }

    /**
     * Refills the shared appointment dialog with the service line, date, duration and id, then
     * shows it.
     */
    public void appointmentDialog(String serviceLine, String date, int duration, String appointmentId) {
        appointmentDialog.display(serviceLine, date, duration, appointmentId);
        showDialog(appointmentDialog);
    }

    /**
     * Seeds a new local visit from the appointment when there is no visit, it has no intake id, or
     * it is completed: visit and payment data are cleared, then service line, form type, link id,
     * custom URL and content, and the insurance, pharmacy and medical history flags are copied,
     * and the chief complaint code is set to empty. An active visit is kept. The wizard then picks
     * the step either way.
     */
    public void gotoVisitFromAppointment(Appointment appointment) {
        Visit visit = realmHelper.getVisit();
        if (visit == null || TextUtils.isEmpty(visit.getIntakeId()) || "ConsultCompleted".equalsIgnoreCase(visit.getStatus())) {
            realmHelper.clearVisitAndPaymentData();
            realmHelper.updateVisitServiceLine(visit, appointment.getServiceLine());
            realmHelper.updateVisitFormType(visit, appointment.getFormType());
            realmHelper.updateVisitFromAppointmentId(visit, appointment.getAppointmentLinkID());
            realmHelper.updateVisitCustomUrl(visit, appointment.getCustomUrl());
            realmHelper.updateVisitCustomContent(visit, appointment.getCustomContent());
            realmHelper.updateVisitInsuranceEnabled(visit, appointment.isInsuranceEnabled());
            realmHelper.updateVisitPharmacyEnabled(visit, appointment.isPharmacyEnabled());
            realmHelper.updateVisitMedicalHistoryEnabled(visit, appointment.isMedicalHistoryFormEnabled());
            realmHelper.updateVisitChiefComplaintCode(visit, "");
        }
        gotoVisitWizard();
    }

    public void disableCallBanner(boolean needDisable) {
        if (callBanner != null)
            callBanner.setDisabled(needDisable);
    }

    public void showCallBanner(CallBannerEvent.CallSession callSession, boolean isCheckSession) {
        showCallBanner(callSession, isCheckSession, false);
    }

    /**
     * Reacts to heartbeat session state. CONNECTTOSESSION starts CallService with action "answer"
     * and the approved answer type. HASSESSION shows the reconnect banner with the host name from
     * the stored call session record, skipped while the activity is hidden or a call screen is
     * current unless this is the first heartbeat. NOSESSION hides the banner; during an explicit
     * session check it also hides progress, pops the call screens and shows a no-active-session
     * notice.
     */
    public void showCallBanner(CallBannerEvent.CallSession callSession, boolean isCheckSession, boolean isFirstHeartBeat) {
        switch (callSession) {
            case CONNECTTOSESSION:
                Intent intent = new Intent(activity, CallService.class).setAction("answer")
                        .putExtra("com.torsalia.urbani.answer_type", CallService.ANSWER_TYPE_APPROVED);
                activity.startService(intent);
                break;
            case HASSESSION:
                if (isCheckSession)
                    showGlobalProgress(false);
                BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
                if (currentFragment != null) {
                    boolean isCallFragment = !BaseActivity.isActivityVisible() || currentFragment instanceof IncomingCallFragment || currentFragment instanceof TokboxFragment
                            || currentFragment instanceof VidyoFragment;
                    Logger.d("showCallBanner currentFragment=%s/%s", currentFragment, isCallFragment);
                    if (!isCallFragment || isFirstHeartBeat) {
                        Tokbox tokbox = realmHelper.getTokbox();
                        if (tokbox != null) {
                            callBanner.show(true, activity.getString(R.string.banner_reconnect_text, tokbox.getHostName()));
                        }
                    }
                }
                break;
            case NOSESSION:
                callBanner.show(false, null);
                if (isCheckSession) {
                    showGlobalProgress(false);
                    goBackFromCall();
                    showNotification(activity.getString(R.string.no_active_session));
                }
                break;
        }
    }

    /**
     * Passes the measured connection quality on to the banner.
     */
    public void setCallBannerConnection(ConnectionQuality state) {
        callBanner.setConnectionQuality(state);
    }

    /**
     * True only when a banner exists and is visible.
     */
    public boolean isCallBannerShown() {
        return callBanner != null && callBanner.getVisibility() == View.VISIBLE;
    }

    /**
     * Maps the EditDialog page ids to wizard steps; unknown ids do nothing, and the location id is
     * ignored while that step is hidden.
     */
    public void vsBackTo(int pageId) {
        switch (pageId) {
            case BACK_TO_DOCTOR:
                gotoVisitStep1();
                break;
            case BACK_TO_REASON:
                gotoDetails();
                break;
            case BACK_TO_PHARMACY:
                gotoPharmacySearch();
                break;
            case BACK_TO_LOCATION:
                if (!preferences.isLocationHidden()) {
                    gotoVisit();
                }
                break;
        }
    }

    /**
     * Fetches a specific visit; with detectInatakeId false no coupon code is looked up and an
     * empty one is sent.
     */
    public boolean getVisit(String intakeId, SessionResponseHandler<VisitData> visitResponseHandler) {
        return getVisit(false, intakeId, visitResponseHandler);
    }

    /**
     * Opens an appointment from a link. A 200 with appointments updates an open
     * AppointmentFragment in place or opens the first one as from the dashboard; an empty result
     * or any error falls back to the start screen only when isFromCreate is set, and errors show a
     * notice. Progress uses the current fragment's spinner, or the global one when the container
     * is empty, and is shown only after the request went out.
     */
    public void getAppointmentFromUrlSchemeAndGo(String appointmentLinkId, final boolean isFromCreate) {
        if (Application.hasInetConnection()) {
            RequestHandle handle = getAppointmentDetails(appointmentLinkId, new SessionResponseHandler<AppointmentsResult>(Application.getWebApi(), AppointmentsResult.class) {
                @Override
                public void onResponse(final int statusCode, AppointmentsResult data, final ErrorResponse errorResponseOriginal, final Throwable error) {
                    super.onResponse(statusCode, data, errorResponseOriginal, error);
                    BaseFragment baseFragment = getCurrentFragment();
                    if (baseFragment != null)
                        baseFragment.showProgress(false);
                    else
                        showGlobalProgress(false);
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                            if (data == null || data.getAppointments() == null || data.getAppointments().isEmpty()) {
                                if (isFromCreate)
                                    showStartFragment();
                            } else {
                                if (baseFragment != null && isAppointmentStage(baseFragment))
                                    ((AppointmentFragment) baseFragment).setAppointments(data.getAppointments());
                                else
                                    gotoAppointmentFromDashboard(data.getAppointments(), 0);
                            }
                            break;
                        default:
                            Logger.w("getAppointmentAndCheckIn:%s/%s/%s", statusCode, errorResponseOriginal, error);
                            if (isFromCreate)
                                showStartFragment();
                            showErrorNotification(errorResponseOriginal);
                    }
                }
            });
            if (handle != null) {
                BaseFragment baseFragment = getCurrentFragment();
                if (baseFragment != null)
                    baseFragment.showProgress(true);
                else
                    showGlobalProgress(true);
            } else {
                if (isFromCreate)
                    showStartFragment();
            }
        } else {
            if (isFromCreate)
                showStartFragment();
            showInetNotification();
        }
    }

    /**
     * Opens a visit from a link by status. Requested or started replaces the local visit and
     * resumes the wizard; completed or cancelled stores it in the history-summary slot and opens
     * the matching summary, unless that summary already shows the same intake id. Other statuses
     * change nothing but the progress. Errors and an empty status fall back to the start screen
     * when isFromCreate is set.
     */
    public void getVisitFromUrlSchemeAndGo(final String caseId, final boolean isFromCreate) {
        if (Application.hasInetConnection()) {
            boolean requestSent = getVisit(caseId,
                    new SessionResponseHandler<VisitData>(Application.getWebApi(), VisitData.class) {
                        @Override
                        public void onResponse(final int statusCode, final VisitData data, final ErrorResponse errorResponseOriginal, final Throwable error) {
                            super.onResponse(statusCode, data, errorResponseOriginal, error);
                            Application.getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusCode == HttpURLConnection.HTTP_OK && data != null && !TextUtils.isEmpty(data.getStatus())) {
                                        Fragment fragment = getCurrentFragment();
                                        switch (data.getStatus()) {
                                            case "ConsultRequested":
                                            case "ConsultStarted":
                                                realmHelper.clearVisitAndPaymentData();
                                                realmHelper.saveVisit(data);
                                                gotoVisitWizard();
                                                break;
                                            case "ConsultCompleted":
                                                if (!(fragment instanceof HistorySummaryFragment && TextUtils.equals(((HistorySummaryFragment) fragment).getVisitId(), data.getIntakeId()))) {
                                                    realmHelper.saveVisit(data, RealmHelper.VISIT_FOR_HISTORY_SUMMARY_ID);
                                                    gotoVisitHistorySummary(false, false);
                                                }
                                                break;
                                            case "ConsultCancelled":
                                                if (!(fragment instanceof VisitCanceledHistoryDetailsFragment && TextUtils.equals(((VisitCanceledHistoryDetailsFragment) fragment).getVisitId(), data.getIntakeId()))) {
                                                    realmHelper.saveVisit(data, RealmHelper.VISIT_FOR_HISTORY_SUMMARY_ID);
                                                    gotoVisitCanceledHistorySummary(false);
                                                }
                                                break;
                                        }
                                    } else {
                                        Logger.w("getVisitFromUrlSchemeAndGo:%s/%s/%s", statusCode, errorResponseOriginal, error);
                                        if (isFromCreate)
                                            showStartFragment();
                                        showErrorNotification(errorResponseOriginal);
                                        Logger.w("getVisitFromUrlSchemeAndGo:%s/%s/%s", statusCode, errorResponseOriginal, error);
                                    }
                                    BaseFragment baseFragment = getCurrentFragment();
                                    if (baseFragment != null)
                                        baseFragment.showProgress(false);
                                    else
                                        showGlobalProgress(false);
                                    Logger.d("checkIntentForIntake onResponse statusCode = %s, visitData = %s", statusCode, Application.getWebApi().gson.toJson(data));
                                }
                            });
                        }
                    });
            if (requestSent) {
                BaseFragment baseFragment = getCurrentFragment();
                if (baseFragment != null)
                    baseFragment.showProgress(true);
                else
                    showGlobalProgress(true);
            } else {
                if (isFromCreate)
                    showStartFragment();
            }
        } else {
            if (isFromCreate)
                showStartFragment();
            showInetNotification();
        }
    }

    /**
     * Sends a visit request and returns true only if it went out: it needs a connection, a stored
     * profile and partner id, a username, an sso token and a WebApi. With detectInatakeId the
     * intake id comes from preferences and the coupon from the local visit, null without one;
     * otherwise the given intake id is sent with an empty coupon. Offline it shows nothing, unlike
     * getProfile.
     */
    public boolean getVisit(boolean detectInatakeId, String intakeId, SessionResponseHandler<VisitData> visitResponseHandler) {
        boolean requestSend = false;
        if (Application.hasInetConnection()) {
            Profile profile = realmHelper.getProfile();
            String partnerId = preferences.getPartnerId();
            Logger.d("profile=%s,partnerId=%s", profile, partnerId);
            if (profile != null && !TextUtils.isEmpty(partnerId)) {
                String username = profile.getUsername();
                String password = profile.getPassword();
                String ssoToken = profile.getSsoToken();
                Logger.d("u=%s", username);
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(ssoToken)) {
                    WebApi webApi = Application.getWebApi();
                    if (webApi != null) {
                        requestSend = true;
                        String couponCode = "";
                        if (detectInatakeId) {
                            Visit visit = realmHelper.getVisit();
                            couponCode = visit != null ? visit.getCouponCode() : null;
                            intakeId = preferences.getIntakeId();
                        }
                        Logger.d("intakeId=%s", intakeId);
                        webApi.requestGetVisit(username, password, partnerId, ssoToken, intakeId, couponCode, visitResponseHandler);
                    }
                }
            }
        }
        return requestSend;
    }

    /**
     * Same preconditions as getVisit; offline it also shows the internet notice.
     */
    public boolean getProfile(SessionResponseHandler<UserData> profileResponseHandler) {
        boolean requestSend = false;
        if (Application.hasInetConnection()) {
            Profile profile = realmHelper.getProfile();
            String partnerId = preferences.getPartnerId();
            Logger.d("profile=%s,partnerId=%s", profile, partnerId);
            if (profile != null && !TextUtils.isEmpty(partnerId)) {
                String username = profile.getUsername();
                String password = profile.getPassword();
                String ssoToken = profile.getSsoToken();
                Logger.d("u = %s", username);
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(ssoToken)) {
                    WebApi webApi = Application.getWebApi();
                    if (webApi != null) {
                        requestSend = true;
                        webApi.requestProfile(username, password, partnerId, ssoToken, profileResponseHandler);
                    }
                }
            }
        } else {
            showInetNotification();
        }
        return requestSend;
    }

    /**
     * Sends the list request with a null handler.
     */
    public boolean getMedicalHistoryList() {
        return getMedicalHistoryList(null);
    }

    /**
     * Same preconditions as getVisit, without any notice when offline.
     */
    private boolean getMedicalHistoryList(SessionResponseHandler<MedicalListResult> medicalHistoryListResponseHandler) {
        boolean requestSend = false;
        if (Application.hasInetConnection()) {
            Profile profile = realmHelper.getProfile();
            String partnerId = preferences.getPartnerId();
            Logger.d("profile=%s,partnerId=%s", profile, partnerId);
            if (profile != null && !TextUtils.isEmpty(partnerId)) {
                String username = profile.getUsername();
                String password = profile.getPassword();
                String ssoToken = profile.getSsoToken();
                Logger.d("u=%s", username);
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(ssoToken)) {
                    WebApi webApi = Application.getWebApi();
                    if (webApi != null) {
                        requestSend = true;
                        webApi.requestMedicalList(username, password, ssoToken, partnerId, medicalHistoryListResponseHandler);
                    }
                }
            }
        }
        return requestSend;
    }

    /**
     * Sends the history request with a null handler.
     */
    public boolean getMedicalHistory() {
        return getMedicalHistory(null);
    }

    /**
     * Same preconditions as getVisit, without any notice when offline.
     */
    private boolean getMedicalHistory(SessionResponseHandler<MedicalHistoryResult> medicalHistoryResultSessionResponseHandler) {
        boolean requestSend = false;
        if (Application.hasInetConnection()) {
            Profile profile = realmHelper.getProfile();
            String partnerId = preferences.getPartnerId();
            Logger.d("profile=%s,partnerId=%s", profile, partnerId);
            if (profile != null && !TextUtils.isEmpty(partnerId)) {
                String username = profile.getUsername();
                String password = profile.getPassword();
                String ssoToken = profile.getSsoToken();
                Logger.d("u=%s", username);
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(ssoToken)) {
                    WebApi webApi = Application.getWebApi();
                    if (webApi != null) {
                        requestSend = true;
                        webApi.requestGetMedicalHistory(username, password, ssoToken, partnerId, medicalHistoryResultSessionResponseHandler);
                    }
                }
            }
        }
        return requestSend;
    }

    /**
     * No connection check here; besides the profile and partner id it needs a username, an sso
     * token and either a password or a stored auth token.
     */
    public boolean getAppointmentsList(SessionResponseHandler<AppointmentsResult> appointmentsResponseHandler) {
        boolean requestSend = false;
        Profile profile = realmHelper.getProfile();
        String partnerId = preferences.getPartnerId();
        Logger.d("profile=%s, partnerId=%s", profile, partnerId);
        if (profile != null && !TextUtils.isEmpty(partnerId)) {
            String username = profile.getUsername();
            String password = profile.getPassword();
            String ssoToken = profile.getSsoToken();
            String authToken = preferences.getAuthToken();
            Logger.d("u=%s", username);
            if (!TextUtils.isEmpty(username) && (!TextUtils.isEmpty(password) || !TextUtils.isEmpty(authToken)) && !TextUtils.isEmpty(ssoToken)) {
                WebApi webApi = Application.getWebApi();
                if (webApi != null) {
                    requestSend = true;
                    webApi.requestGetAppointments(username, password, partnerId, ssoToken, appointmentsResponseHandler);
                }
            }
        }
        return requestSend;
    }

    /**
     * Needs a username and a password or auth token; unlike the appointments request, the sso
     * token is not required.
     */
    public boolean getSurveyQuestionsList(SessionResponseHandler<SurveyQuestionsResult> surveyQuestionsResultSessionResponseHandler) {
        boolean requestSend = false;
        Profile profile = realmHelper.getProfile();
        String partnerId = preferences.getPartnerId();
        Logger.d("profile=%s, partnerId=%s", profile, partnerId);
        if (profile != null && !TextUtils.isEmpty(partnerId)) {
            String username = profile.getUsername();
            String password = profile.getPassword();
            String token = profile.getSsoToken();
            String authToken = preferences.getAuthToken();
            Logger.d("u=%s", username);
            if (!TextUtils.isEmpty(username) && (!TextUtils.isEmpty(password) || !TextUtils.isEmpty(authToken))) {
                WebApi webApi = Application.getWebApi();
                if (webApi != null) {
                    requestSend = true;
                    webApi.requestGetSurvey(username, password, partnerId, token, surveyQuestionsResultSessionResponseHandler);
                }
            }
        }
        return requestSend;
    }

    /**
     * Needs a username and sso token; WebApi takes the sso token first in this call.
     */
    public boolean getServiceLincesList(SessionResponseHandler<ServiceLines> serviceListsResponseHandler) {
        boolean requestSend = false;
        Profile profile = realmHelper.getProfile();
        String partnerId = preferences.getPartnerId();
        Logger.d("profile=%s, partnerId=%s", profile, partnerId);
        if (profile != null && !TextUtils.isEmpty(partnerId)) {
            String username = profile.getUsername();
            String password = profile.getPassword();
            String ssoToken = profile.getSsoToken();
            Logger.d("u=%s", username);
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(ssoToken)) {
                WebApi webApi = Application.getWebApi();
                if (webApi != null) {
                    requestSend = true;
                    webApi.requestServiceLines(ssoToken, partnerId, username, password, serviceListsResponseHandler);
                }
            }
        }
        return requestSend;
    }

    /**
     * Same credential rule as the survey request: the sso token is sent but not required.
     */
    public boolean getVisitsHistoryList(SessionResponseHandler<VisitsHistoryResult> visitsHistoryResponseHandler) {
        boolean requestSend = false;
        Profile profile = realmHelper.getProfile();
        String partnerId = preferences.getPartnerId();
        Logger.d("profile=%s, partnerId=%s", profile, partnerId);
        if (profile != null && !TextUtils.isEmpty(partnerId)) {
            String username = profile.getUsername();
            String password = profile.getPassword();
            String authToken = preferences.getAuthToken();
            String token = profile.getSsoToken();
            Logger.d("u=%s", username);
            if (!TextUtils.isEmpty(username) && (!TextUtils.isEmpty(password) || !TextUtils.isEmpty(authToken))) {
                WebApi webApi = Application.getWebApi();
                if (webApi != null) {
                    requestSend = true;
                    webApi.requestGetVisitsHistory(username, password, partnerId, token, visitsHistoryResponseHandler);
                }
            }
        }
        return requestSend;
    }

    /**
     * Sends the appointments request with a null handler.
     */
    public boolean getAppointmentsList() {
        return getAppointmentsList(null);
    }

    /**
     * Returns the request handle, or null when no request went out, which callers use to undo
     * their progress.
     */
    public RequestHandle getAppointmentDetails(String appointmentLinkID, SessionResponseHandler<AppointmentsResult> appointmentsResponseHandler) {
        Profile profile = realmHelper.getProfile();
        String partnerId = preferences.getPartnerId();
        if (profile != null && !TextUtils.isEmpty(partnerId)) {
            String username = profile.getUsername();
            String password = profile.getPassword();
            String ssoToken = profile.getSsoToken();
            String authToken = preferences.getAuthToken();
            if (!TextUtils.isEmpty(username) && (!TextUtils.isEmpty(password) || !TextUtils.isEmpty(authToken)) && !TextUtils.isEmpty(ssoToken)) {
                WebApi webApi = Application.getWebApi();
                if (webApi != null) {
                    return webApi.requestGetAppointmentDetails(appointmentLinkID, username, password, partnerId, ssoToken, appointmentsResponseHandler);
                }
            }
        }
        return null;
    }

    /**
     * Checks in from an appointment link: the first returned appointment starts or resumes a visit
     * through gotoVisitFromAppointment. Progress is hidden on any response, but navigation and
     * notices happen only while an activity is visible.
     */
    public void getAppointmentAndCheckIn(String appointmentLinkID) {
        if (Application.hasInetConnection()) {
            showGlobalProgress(true);
            RequestHandle handle = getAppointmentDetails(appointmentLinkID, new SessionResponseHandler<AppointmentsResult>(Application.getWebApi(), AppointmentsResult.class) {
                @Override
                public void onResponse(final int statusCode, AppointmentsResult data, final ErrorResponse errorResponseOriginal, final Throwable error) {
                    super.onResponse(statusCode, data, errorResponseOriginal, error);
                    showGlobalProgress(false);
                    if (BaseActivity.isActivityVisible())
                        switch (statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                if (data != null && data.getAppointments() != null && !data.getAppointments().isEmpty()) {
                                    Appointment appointment = data.getAppointments().get(0);
                                    gotoVisitFromAppointment(appointment);
                                } else {
                                    showErrorNotification(errorResponseOriginal);
                                    Logger.w("getAppointmentAndCheckIn:%s/%s/%s", statusCode, errorResponseOriginal, error);
                                }
                                break;
                            default:
                                showErrorNotification(errorResponseOriginal);
                                Logger.w("getAppointmentAndCheckIn:%s/%s/%s", statusCode, errorResponseOriginal, error);
                                break;
                        }
                }
            });
            if (handle == null)
                showGlobalProgress(false);
        } else {
            showInetNotification();
        }
    }

    /**
     * The see-notes button refreshes the current visit and routes it when intakeId is null,
     * otherwise loads that visit's care plan.
     */
    public void showAlertVisitStatusChanged(final String intakeId, final String title, final String text) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.see_provider_notes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                        if (intakeId == null)
                            getVisitAndGoToPage(true);
                        else
                            getVisitAndGoToCarePlan(intakeId);
                    }
                })
                .setNegativeButton(R.string.profile_alert_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                })
                .create(fm);
    }

    /**
     * Kept across calls so the shortcut question is built once; a dialog is only created when the
     * builder has none and the activity is not finishing.
     */
    private CustomDialog.Builder customAlertShortcut;

    public void showAlertShortcut() {
        if (customAlertShortcut == null) {
            customAlertShortcut = new CustomDialog.Builder(activity);
            customAlertShortcut
                    .setTitle(R.string.shortcut)
                    .setMessage(R.string.ask_shortcut_msg)
                    .setNegativeButton(R.string.no, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            preferences.setShortcutAsked(true);
                            customAlertShortcut.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            createShortcutIcon();
                            preferences.setShortcutAsked(true);
                            customAlertShortcut.dismiss();

                        }
                    });
        }
        if (customAlertShortcut.getCustomDialog() == null && !activity.isFinishing()) {
            customAlertShortcut.create(fm);

        }
    }

    /**
     * Creates a launcher shortcut to MainActivity with single-top launch. From API 25 the
     * ShortcutManager is used with the package name as shortcut id: API 26 and later ask the
     * launcher to pin it, API 25 only sets it as the dynamic shortcut list. Older systems use the
     * legacy launcher broadcasts, sending an uninstall before the install, with duplicate set to
     * false.
     */
    private void createShortcutIcon() {
        Intent shortcutIntent = new Intent(Application.getContext(), MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = activity.getApplicationContext().getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, activity.getPackageName())
                        .setShortLabel(activity.getString(R.string.app_name))
                        .setLongLabel(activity.getString(R.string.app_name))
                        .setIcon(Icon.createWithResource(activity, R.mipmap.ic_launcher))
                        .setIntent(shortcutIntent)
                        .build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    shortcutManager.requestPinShortcut(shortcut, null);
                } else {
                    shortcutManager.setDynamicShortcuts(Collections.singletonList(shortcut));
                }
            }
        } else {
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(Application.getContext(), R.mipmap.ic_launcher));
            addIntent.putExtra("duplicate", false);
            addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            Application.getContext().sendBroadcast(addIntent);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            Application.getContext().sendBroadcast(addIntent);

        }
    }

    /**
     * Refreshes the local visit by stored intake id and routes through the wizard on 200, clearing
     * it when the server returns none or a cancelled one; other codes are only logged. showWaiting
     * controls the global progress.
     */
    public void getVisitAndGoToPage(final boolean showWaiting) {
        if (showWaiting)
            showGlobalProgress(true);
        if (!getVisit(true, null, new SessionResponseHandler<VisitData>(Application.getWebApi(), VisitData.class) {
            @Override
            public void onResponse(final int statusCode, final VisitData data, final ErrorResponse errorResponse, final Throwable error) {
                super.onResponse(statusCode, data, errorResponse, error);
                Application.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (showWaiting)
                            showGlobalProgress(false);
                        switch (statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                if (data == null)
                                    realmHelper.clearVisitAndPaymentData();
                                else {
                                    final String status = data.getStatus();
                                    if (status != null && status.equalsIgnoreCase("ConsultCancelled")) {
                                        realmHelper.clearVisitAndPaymentData();
                                    } else {
                                        realmHelper.saveVisit(data);
                                    }
                                }
                                gotoVisitWizard();
                                break;
                            default:
                                Logger.w("getVisitAndGoToPage:%s/%s/%s", statusCode, errorResponse, error);
                                break;
                        }
                    }
                });
            }
        })) {
            if (showWaiting)
                showGlobalProgress(false);
        }
    }

    /**
     * Progress is shown before the connection check, so the offline path hides it again. A 200
     * opens the list unless the section is hidden, which leads to the start screen; failures show
     * the error, offering retry for 503 or status 0.
     */
    public void getAppointmentsAndGoToList() {
        Logger.d("getAppointmentsAndGoToList");
        showGlobalProgress(true);
        if (Application.hasInetConnection()) {
            if (!getAppointmentsList(new SessionResponseHandler<AppointmentsResult>(Application.getWebApi(), AppointmentsResult.class) {
                @Override
                public void onResponse(final int statusCode, final AppointmentsResult data, final ErrorResponse errorResponse, final Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);
                    Logger.d("getAppointmentsAndGoToList data=%s/%s/%s/%s", statusCode, errorResponse, error, data);
                    Application.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showGlobalProgress(false);
                            if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                                if (preferences.isAppointmentsHidden()) {
                                    showStartFragment();
                                } else {
                                    gotoAppointmentsList(data.getAppointments());
                                }
                            } else {
                                showErrorNotification(errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                                Logger.w("getAppointmentsAndGoToList:%s/%s/%s", statusCode, errorResponse, error);
                            }
                        }
                    });
                }
            })) {
                showGlobalProgress(false);
            }
        } else {
            showGlobalProgress(false);
            showInetNotification();
        }
    }

    /**
     * Same shape as getAppointmentsAndGoToList, for the survey; the flag is passed on to the
     * survey screen.
     */
    public void getVisitSurveyAndGo(final boolean isFromProviderNotes) {
        Logger.d("getVisitSurveyAndGo");
        showGlobalProgress(true);
        if (Application.hasInetConnection()) {
            if (!getSurveyQuestionsList(new SessionResponseHandler<SurveyQuestionsResult>(Application.getWebApi(), SurveyQuestionsResult.class) {
                @Override
                public void onResponse(final int statusCode, final SurveyQuestionsResult data, final ErrorResponse errorResponse, final Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);
                    Logger.d("getSurveyQuestionsList data=%s/%s/%s/%s", statusCode, errorResponse, error, data);
                    Application.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showGlobalProgress(false);
                            if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                                if (preferences.isSurveyHidden()) {
                                    showStartFragment();
                                } else {
                                    gotoVisitSurvey(data.getSurveyQuestions(), isFromProviderNotes);
                                }
                            } else {
                                showErrorNotification(errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                                Logger.w("getSurveyQuestionsList:%s/%s/%s", statusCode, errorResponse, error);
                            }
                        }
                    });
                }
            })) {
                showGlobalProgress(false);
            }
        } else {
            showGlobalProgress(false);
            showInetNotification();
        }
    }

    /**
     * Progress is shown only after the connection check; a 200 pushes the service line list.
     */
    public void getServiceLinesAndGoToList() {
        Logger.d("getServiceLinesAndGoToList");
        if (Application.hasInetConnection()) {
            showGlobalProgress(true);
            if (!getServiceLincesList(new SessionResponseHandler<ServiceLines>(Application.getWebApi(), ServiceLines.class) {
                @Override
                public void onResponse(final int statusCode, final ServiceLines data, final ErrorResponse errorResponse, final Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);
                    Logger.d("getServiceLinesAndGoToList data=%s/%s/%s/%s", statusCode, errorResponse, error, data);
                    Application.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showGlobalProgress(false);
                            if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                                gotoServiceLines(data.getServiceLineLines());
                            } else {
                                showErrorNotification(errorResponse, statusCode == HttpURLConnection.HTTP_UNAVAILABLE || statusCode == 0);
                                Logger.w("getServiceLinesAndGoToList:%s/%s/%s", statusCode, errorResponse, error);
                            }
                        }
                    });
                }
            })) {
                showGlobalProgress(false);
            }
        } else {
            showInetNotification();
        }
    }

    /**
     * A 200 replaces everything with the history list; failures show the error without retry.
     */
    public void getVisitHistoryAndGoToList() {
        Logger.d("getVisitHistoryAndGoToList");
        showGlobalProgress(true);
        if (Application.hasInetConnection()) {
            if (!getVisitsHistoryList(new SessionResponseHandler<VisitsHistoryResult>(Application.getWebApi(), VisitsHistoryResult.class) {
                @Override
                public void onResponse(final int statusCode, final VisitsHistoryResult data, final ErrorResponse errorResponse, final Throwable error) {
                    super.onResponse(statusCode, data, errorResponse, error);
                    Logger.d("getVisitHistoryAndGoToList data=%s/%s/%s/%s", statusCode, errorResponse, error, data);
                    Application.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showGlobalProgress(false);
                            if (statusCode == HttpURLConnection.HTTP_OK && data != null) {
                                gotoVisitHistoryList(data.getVisitHistory());
                            } else {
                                showErrorNotification(errorResponse);
                                Logger.w("getVisitHistoryAndGoToList:%s/%s/%s", statusCode, errorResponse, error);
                            }
                        }
                    });
                }
            })) {
                showGlobalProgress(false);
            }
        } else {
            showGlobalProgress(false);
            showInetNotification();
        }
    }

    /**
     * A 200 with data is stored under VISIT_FOR_CARE_PLAN_ID rather than the default slot and the
     * care plan opens; a 200 without data clears provider notes and shows the start screen; other
     * codes are only logged.
     */
    public void getVisitAndGoToCarePlan(String intakeId) {
        Logger.d("getVisitAndGoToCarePlan intakeId=%s", intakeId);
        showGlobalProgress(true);
        if (!getVisit(false, intakeId, new SessionResponseHandler<VisitData>(Application.getWebApi(), VisitData.class) {
            @Override
            public void onResponse(final int statusCode, final VisitData data, final ErrorResponse errorResponse, final Throwable error) {
                super.onResponse(statusCode, data, errorResponse, error);
                Logger.d("getVisitAndGoToCarePlan data=%s/%s/%s/%s", statusCode, errorResponse, error, data);
                Application.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showGlobalProgress(false);
                        switch (statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                if (data == null) {
                                    realmHelper.clearVisitProviderNotes();
                                    showStartFragment();
                                } else {
                                    realmHelper.saveVisit(data, RealmHelper.VISIT_FOR_CARE_PLAN_ID);
                                    gotoCarePlan();
                                }
                                break;
                            default:
                                Logger.w("getVisitAndGoToCarePlan:%s/%s/%s", statusCode, errorResponse, error);
                                break;
                        }
                    }
                });
            }
        })) {
            showGlobalProgress(false);
        }
    }

    /**
     * Stores the visit under VISIT_FOR_HISTORY_SUMMARY_ID and opens the cancelled or regular
     * summary by status; a 200 without data clears the stored history visit, and other codes show
     * the error.
     */
    public void getVisitAndGoToVisitSummary(String intakeId) {
        Logger.d("getVisitAndGoToVisitSummary intakeId=%s", intakeId);
        showGlobalProgress(true);
        if (!getVisit(false, intakeId, new SessionResponseHandler<VisitData>(Application.getWebApi(), VisitData.class) {
            @Override
            public void onResponse(final int statusCode, final VisitData data, final ErrorResponse errorResponse, final Throwable error) {
                super.onResponse(statusCode, data, errorResponse, error);
                Logger.d("getVisitAndGoToVisitSummary data=%s/%s/%s/%s", statusCode, errorResponse, error, data);
                Application.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showGlobalProgress(false);
                        switch (statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                if (data == null) {
                                    realmHelper.clearVisitHistory();
                                } else {
                                    realmHelper.saveVisit(data, RealmHelper.VISIT_FOR_HISTORY_SUMMARY_ID);
                                    if ("ConsultCancelled".equalsIgnoreCase(data.getStatus()))
                                        gotoVisitCanceledHistorySummary();
                                    else
                                        gotoVisitHistorySummary(false);
                                }
                                break;
                            default:
                                showErrorNotification(errorResponse);
                                Logger.w("getVisitAndGoToVisitSummary:%s/%s/%s", statusCode, errorResponse, error);
                                break;
                        }
                    }
                });
            }
        })) {
            showGlobalProgress(false);
        }
    }

    /**
     * Handles a visit status update delivered as a Bundle with IntakeID, new_status, message,
     * message_body and suppress_message; nothing happens without an intake id and a status. A
     * suppress_message that parses to 1 drops message_body, e.g. "1" gives a null message.
     */
    public void updateVisit(Bundle data) {
        Logger.d("updateVisit %s", data, activity);
        int suppressMessage = StringUtils.stringToInt(data.getString("suppress_message"));
        String status = data.getString("new_status");
        String intakeId = data.getString("IntakeID");
        if (!TextUtils.isEmpty(intakeId) && !TextUtils.isEmpty(status)) {
            Visit visit = realmHelper.getVisit();
            String intakeIdCurrent = visit == null ? null : visit.getIntakeId();
            Logger.d("updateVisit intakeIdCurrent=%s/%s", intakeIdCurrent, preferences.getIntakeId());
            // Completed: outside the wizard an alert offers the provider notes unless
            // TooltipActivity was created; inside the wizard the care plan opens directly.
            if (status.equalsIgnoreCase("ConsultCompleted")) {
                if (isNoVisitWizard()) {
                    if (!TooltipActivity.isCreated())
                        showAlertVisitStatusChanged(intakeId, data.getString("message"), data.getString("message_body"));
                } else
                    getVisitAndGoToCarePlan(intakeId);
            } else if (status.equalsIgnoreCase("ConsultCancelled")) {
                final String message = suppressMessage != 1 ? data.getString("message_body") : null;
                // Cancelled and it is the local visit: the local visit is refreshed, and if the
                // main or a call activity is in front while a wizard screen shows, the start
                // screen replaces it. A cancellation for another visit only shows the message.
                if (intakeId.equalsIgnoreCase(intakeIdCurrent)) {
                    getVisit(false, null, new SessionResponseHandler<VisitData>(Application.getWebApi(), VisitData.class) {
                        @Override
                        public void onResponse(final int statusCode, final VisitData data, final ErrorResponse errorResponse, final Throwable error) {
                            super.onResponse(statusCode, data, errorResponse, error);
                            Application.getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusCode == HttpURLConnection.HTTP_OK) {
                                        if (data == null)
                                            realmHelper.clearVisitAndPaymentData();
                                        else {
                                            final String status = data.getStatus();
                                            if (status != null && status.equalsIgnoreCase("ConsultCancelled")) {
                                                realmHelper.clearVisitAndPaymentData();
                                            } else {
                                                realmHelper.saveVisit(data);
                                            }
                                        }
                                        BaseActivity baseActivity = Application.getActivity();
                                        if ((baseActivity instanceof MainActivity || baseActivity instanceof TokboxActivity || baseActivity instanceof VidyoActivity) && isVisitWizard())
                                            showStartFragment();
                                    }
                                    if (!TextUtils.isEmpty(message))
                                        showNotification(message);
                                }
                            });
                        }
                    });
                } else if (!TextUtils.isEmpty(message))
                    showNotification(message);
            } else {
                // Other statuses reload and route the wizard only on a step before the waiting
                // room and care plan, where a 404 returns home; elsewhere the visit is fetched
                // with no handler and only the message is shown.
                final String message = suppressMessage != 1 ? data.getString("message_body") : null;
                if (isVisitWizard() && !isWaitingRoomStage(null) && !isCarePlanStage()) {
                    requestGetVisitAndGo(message, true);
                } else {
                    getVisit(false, intakeId, null);
                    if (!TextUtils.isEmpty(message))
                        showNotification(message);
                }
            }
        }
    }

    /**
     * Progress belongs to the current fragment when there is one, otherwise to the activity.
     */
    public final void showGlobalProgress(boolean isShown) {
        BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
        if (currentFragment != null) {
            currentFragment.showGlobalProgress(isShown);
        } else if (activity != null) {
            activity.showGlobalProgress(isShown);
        }
    }

    /**
     * Read by code that must keep the global progress up after this navigator's own steps.
     */
    public boolean isStillNeedProgress() {
        return stillNeedProgress;
    }

    public void setStillNeedProgress(boolean isNeeded) {
        stillNeedProgress = isNeeded;
    }

    /**
     * Logs an analytics event with the current screen's path when the side bar has opened, i.e.
     * the content is no longer shown.
     */
    @Override
    public void onContentStateChanged(ActionsContentView v, boolean isContentShown) {
        if (!isContentShown) {
            BaseFragment currentFragment = getCurrentFragment();
            if (currentFragment != null) {
                PiwikAnalytic.newEventBuilder()
                        .infoCategory()
                        .setPath(currentFragment)
                        .setAction(activity.getString(R.string.mp_event_request_left_navigation_open))
                        .trackEvent();
            }
        }
    }

    /**
     * The keyboard is hidden as soon as the side bar starts to open.
     */
    @Override
    public void onContentStateInAction(ActionsContentView v, boolean isContentShowing) {
        if (!isContentShowing) {
            ViewUtils.hideKeyboard(activity);
        }
    }

    /**
     * Returning false declines the drag, so no further drag events arrive for this view.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        return false;
    }

    /**
     * Side bar tap handler; a tap on the already selected row is ignored. Most rows close the side
     * bar and let the current fragment confirm the move through onNavigationChange(proceed,
     * cancel), where cancel re-checks the previous row. Without a current fragment the action runs
     * at once.
     */
    @Override
    public void onClick(final View v) {
        final BaseFragment currentFragment = (BaseFragment) fm.findFragmentById(R.id.main_fragment_container);
        ViewUtils.hideKeyboard(activity);
        final int userCheckedId = v.getId();
        if (userCheckedId != checkedId) {
            switch (userCheckedId) {
                // Home waits until the side bar has fully closed: a one-shot listener replaces
                // this one, runs the move once content is shown, and then restores this navigator
                // as the listener.
                case R.id.nav_home_btn:
                    actionsContentView.setOnActionsContentListener(new ActionsContentView.OnActionsContentListener() {
                        @Override
                        public void onContentStateChanged(ActionsContentView v, boolean isContentShown) {
                            Logger.d(String.format("KAI onContentStateChanged gotoDashboard isContentShown = %s", isContentShown));
                            if (isContentShown) {
                                actionsContentView.setOnActionsContentListener(null);
                                if (currentFragment != null) {
                                    currentFragment.onNavigationChange(new Runnable() {
                                        @Override
                                        public void run() {
                                            showStartFragment();
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            checkPreviousNavItem();
                                        }
                                    });
                                } else {
                                    showStartFragment();
                                }
                                actionsContentView.setOnActionsContentListener(Navigator.this);
                            }
                        }

                        @Override
                        public void onContentStateInAction(ActionsContentView v, boolean isContentShowing) {

                        }
                    });
                    closeSideBar();
                    break;
                case R.id.nav_profile_btn:
                    closeSideBar();
                    if (currentFragment != null) {
                        currentFragment.onNavigationChange(new Runnable() {
                            @Override
                            public void run() {
                                requestGetUserDataAndGo(false);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                checkPreviousNavItem();
                            }
                        });
                    } else {
                        requestGetUserDataAndGo(false);
                    }
                    break;
                case R.id.nav_support_btn:
                    closeSideBar();
                    if (currentFragment != null) {
                        currentFragment.onNavigationChange(new Runnable() {
                            @Override
                            public void run() {
                                gotoSupport();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                checkPreviousNavItem();
                            }
                        });
                    } else {
                        gotoSupport();
                    }
                    break;
                case R.id.nav_visit_btn:
                    closeSideBar();
                    realmHelper.getVisit();
                    if (currentFragment != null) {
                        currentFragment.onNavigationChange(new Runnable() {
                            @Override
                            public void run() {
                                showEmergencyOrGetVisit();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                checkPreviousNavItem();
                            }
                        });
                    } else {
                        showEmergencyOrGetVisit();
                    }
                    break;
                // Tapping visits on a visit details screen, appointments on a single appointment,
                // or medical history on its own screen just pops back one entry.
                case R.id.nav_visits_btn:
                    closeSideBar();
                    if (currentFragment != null) {
                        if (currentFragment instanceof VisitHistoryDetailsFragment) {
                            goBack();
                        } else {
                            currentFragment.onNavigationChange(new Runnable() {
                                @Override
                                public void run() {
                                    getVisitHistoryAndGoToList();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    checkPreviousNavItem();
                                }
                            });
                        }
                    } else {
                        getVisitHistoryAndGoToList();
                    }
                    break;
                case R.id.nav_appointments_btn:
                    closeSideBar();
                    if (currentFragment != null) {
                        if (currentFragment instanceof AppointmentFragment) {
                            goBack();
                        } else {
                            currentFragment.onNavigationChange(new Runnable() {
                                @Override
                                public void run() {
                                    getAppointmentsAndGoToList();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    checkPreviousNavItem();
                                }
                            });
                        }
                    } else {
                        getAppointmentsAndGoToList();
                    }
                    break;
                case R.id.nav_medical_history_btn:
                    closeSideBar();
                    if (currentFragment != null) {
                        if (currentFragment instanceof MedicalHistoryFragment) {
                            goBack();
                        } else {
                            currentFragment.onNavigationChange(new Runnable() {
                                @Override
                                public void run() {
                                    requestMedicalHistoryListAndGo();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    checkPreviousNavItem();
                                }
                            });
                        }
                    } else {
                        requestMedicalHistoryListAndGo();
                    }
                    break;
                // Logout never becomes checkedId, so the radio buttons are reset first; it needs a
                // connection and asks for confirmation, and declining through onNavigationChange
                // does nothing.
                case R.id.nav_logout_btn:
                    checkPreviousNavItem();
                    closeSideBar();
                    if (Application.hasInetConnection()) {
                        if (currentFragment != null) {
                            currentFragment.onNavigationChange(new Runnable() {
                                @Override
                                public void run() {
                                    showLogoutDialog();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        } else {
                            showLogoutDialog();
                        }
                    } else {
                        showInetNotification();
                    }
                    break;
            }
        }
    }

    /**
     * Yes starts the logout request; No just closes the dialog.
     */
    private void showLogoutDialog() {
        final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder
                .setMessage(R.string.are_you_sure)
                .setTitle(R.string.log_out_title)
                .setNegativeButton(R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performLogout();
                        builder.dismiss();
                    }
                })
                .create(fm);
    }

    /**
     * Decides what to do with a silent-login token. changeLogin takes the token and partner from
     * Application and always asks. Otherwise the partner is used only when it is all digits: a
     * different id asks when a user is signed in, the same id logs in silently under the global
     * progress. Example: "123" against stored "456" asks; a URL gives no id and nothing happens.
     * Returns whether the dialog was shown.
     */
    public boolean checkUserAndShowDialog(String slt, String partnerUrlOrId, boolean changeLogin, final SltLoginResponse sltLoginResponse) {
        boolean showDialog = false;
        Logger.d("checkUserAndShowDialog");
        if (changeLogin) {
            partnerUrlOrId = Application.getPartnerUrlForSlt();
            slt = Application.getSlt();
        }
        final WebApi webApi = Application.getWebApi();
        if (Application.hasInetConnection()) {
            String partnerId = partnerUrlOrId != null && TextUtils.isDigitsOnly(partnerUrlOrId) ? partnerUrlOrId : null;
            if (changeLogin) {
                showDialog = true;
            } else if (!TextUtils.isEmpty(partnerId)) {
                if (!partnerId.equalsIgnoreCase(preferences.getPartnerId())) {
                    Profile profile = realmHelper.getProfile();
                    if (preferences.getRealmId().length != 0 && profile != null)
                        showDialog = true;
                } else {
                    Application.setSlt(slt);
                    Application.setPartnerUrlForSlt(partnerUrlOrId);
                    stillNeedProgress = true;
                    showGlobalProgress(true);
                    webApi.requestSilentLogin(slt, partnerUrlOrId, true);
                }
            }
            if (showDialog) {
                final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
                builder
                        .setTitle(R.string.login)
                        .setMessage(R.string.change_user_from_slt_message)
                        .setPositiveButton(R.string.profile_alert_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The login response is posted as a sticky event, so a subscriber
                                // that registers after the logout still receives it; the logout is
                                // flagged as coming from a silent login.
                                if (sltLoginResponse != null)
                                    Application.getEventBus().postSticky(new LoginSltResponseEvent(sltLoginResponse));
                                performLogout(true);

                                builder.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.profile_alert_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling drops the pending token and partner, and starts the
                                // default app flow when nothing is on screen yet.
                                Application.setSlt(null);
                                Application.setPartnerUrlForSlt(null);
                                if (getCurrentFragment() == null && activity instanceof MainActivity)
                                    ((MainActivity) activity).startDefaultApp();
                                builder.dismiss();
                            }
                        })
                        .create(fm);
            }
        } else {
            showInetNotification();
        }
        return showDialog;
    }

    /**
     * A missing profile counts as accepted; a profile without agreement opens the terms screen and
     * returns false.
     */
    public boolean checkIfTermsOfServiceAccepted() {
        Profile profile = Application.getRealmHelper().getProfile();
        if (profile != null && !profile.isTermsOfUseAgreed()) {
            gotoTermsOfService(false);
            return false;
        }
        return true;
    }

    public void gotoResetPassword() {
        gotoResetPassword(false, null, null, null, null);
    }

    /**
     * Skipped when the reset screen is already current. From login the credentials and user data
     * travel in the arguments and the screen replaces the container; otherwise it is pushed on the
     * back stack.
     */
    public void gotoResetPassword(boolean fromLogin, String username, String password, String token, UserData userData) {

        BaseFragment fragment = getCurrentFragment();
        Logger.d("gotoResetPassword fromLogin = %s, username= %s", fromLogin, username);

        if(fragment == null || !(fragment instanceof ResetPasswordFragment)) {
            Bundle args = new Bundle();
            args.putBoolean("FROM_LOGIN", fromLogin);
            if(fromLogin) {
                args.putString("USERNAME_PARAM", username);
                args.putString("PASSWORD_PARAM", password);
                args.putString("TOKEN_PARAM", token);
                args.putSerializable("USER_DATA_PARAM", userData);
            }

            ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
            resetPasswordFragment.setArguments(args);
            gotoFragment(resetPasswordFragment, !fromLogin);
        }
    }

    /**
     * Each medical history step is created for the visit or menu context and pushed on the back
     * stack, so Back returns to the previous step.
     */
    public void gotoMedicalHistoryMedications(boolean isFromVisit, MedicalList medicalList) {
        gotoFragment(MedicalHistoryMedicationsFragment.create(isFromVisit, medicalList));
    }

    public void gotoMedicalHistorySmokers(boolean isFromVisit, MedicalList medicalList) {
        gotoFragment(MedicalHistorySmokerFragment.create(isFromVisit, medicalList));
    }

    public void gotoMedicalHistoryAlcohol(boolean isFromVisit, MedicalList medicalList) {
        gotoFragment(MedicalHistoryAlcoholFragment.create(isFromVisit, medicalList));
    }

    public void gotoMedicalHistoryAllergies(boolean isFromVisit, MedicalList medicalList) {
        gotoFragment(MedicalHistoryAllergiesFragment.create(isFromVisit, medicalList));
    }

    public void gotoMedicalHistoryConditions(boolean isFromVisit, MedicalList medicalList) {
        gotoFragment(MedicalHistoryConditionsFragment.create(isFromVisit, medicalList));
    }

    public void gotoMedicalHistoryFamilyConditions(boolean isFromVisit, MedicalList medicalList) {
        gotoFragment(MedicalHistoryFamilyConditionsFragment.create(isFromVisit, medicalList));
    }

    public void gotoMedicalHistorySurgies(boolean isFromVisit, MedicalList medicalList) {
        gotoFragment(MedicalHistorySurgeriesFragment.create(isFromVisit, medicalList));
    }

    public void gotoMedicalHistoryWeight(boolean isFromVisit, MedicalList medicalList) {
        gotoFragment(MedicalHistoryWeightFragment.create(isFromVisit, medicalList));
    }

    public void gotoMedicalHistoryHeight(boolean isFromVisit, MedicalList medicalList) {
        gotoFragment(MedicalHistoryHeightFragment.create(isFromVisit, medicalList));
    }

    /**
     * Exposes the same manager this navigator uses, so outside transactions share its back stack.
     */
    public FragmentManager getFragmentManager() {
        return fm;
    }

    /**
     * Yes opens the dial-emergency dialog; No marks the local visit as non-emergency, so
     * showEmergencyOrGetVisit skips the question next time, and continues to the partner and visit
     * refresh.
     */
    @Override
    public void onEmergencyQuestion(boolean isEmergency) {
        if (isEmergency)
            showDialEmergencyDialog();
        else {
            Visit visit = realmHelper.getVisit();
            realmHelper.updateVisitNotEmergency(visit, true);
            requestGetVisitWithPartnerConfigAndGo();
        }
    }
}
