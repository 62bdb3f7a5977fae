/*
 * Shows the patient's medical history, either as a visit wizard step or opened from elsewhere, and
 * decides when the wizard may move on. On create it reads the stored history, profile and visit.
 * If no medical list was passed in, it fetches the lists from the server; the list response starts
 * the history fetch, and the history response saves the data and rebinds the view. Web responses
 * reach the onEventMainThread overloads through the subscription made in onViewCreated and dropped
 * in onDestroyView. Next checks medications and allergies, requests the copay amount and sometimes
 * pharmacy details, then picks the next screen from the visit's form type.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.activity.MainActivity;
import com.torsalia.urbani.bus.UpdateMedicalHistoryVisibilityEvent;
import com.torsalia.urbani.databinding.FragmentVisitMedicalHistoryBinding;
import com.torsalia.urbani.databinding.FragmentVisitMedicalHistoryContainerBinding;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.model.json.CopayAmount;
import com.torsalia.urbani.model.json.MedicalHistoryData;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.model.json.PharmacyDetailsData;
import com.torsalia.urbani.model.realm.MedicalHistory;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.web.bus.CopayAmountResponse;
import com.torsalia.urbani.web.bus.GetMedicalHistoryResponse;
import com.torsalia.urbani.web.bus.GetMedicalListResponse;
import com.torsalia.urbani.web.bus.PharmacyResponse;

import java.net.HttpURLConnection;

public class VisitMedicalHistoryFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument key for whether the screen runs as a wizard step; onCreate copies it into the
     * field, and isFromVisit() reads it straight from the arguments.
     */
    public static final String MEDICAL_HISTORY_FROM_VISIT = "MEDICAL_HISTORY_FROM_VISIT";

    /**
     * Comes from the arguments or from GetMedicalListResponse, and is handed on to every editor
     * opened from onEditField.
     */
    protected MedicalList medicalList;

    public static final String VISIT_MEDICAL_HISTORY_FRAGMENT = "VISIT_MEDICAL_HISTORY_FRAGMENT";

    private MedicalHistory medicalHistory;

    private Profile profile;

    private Visit visit;

    /**
     * Decides whether the bottom Back/Next bar gets click listeners, and is passed to the
     * container binding.
     */
    private boolean isFromVisit;

    private FragmentVisitMedicalHistoryBinding binding;

    private FragmentVisitMedicalHistoryContainerBinding containerBinding;

    /**
     * Puts the mode flag and the list into the arguments, where onCreate reads them back under the
     * same two keys.
     */
    public static VisitMedicalHistoryFragment create(boolean isFromVisit, MedicalList medicalList) {
        VisitMedicalHistoryFragment fragment = new VisitMedicalHistoryFragment();
        Bundle args = new Bundle();
        args.putBoolean(MEDICAL_HISTORY_FROM_VISIT, isFromVisit);
        args.putParcelable("MEDICAL_LIST", medicalList);
        fragment.setArguments(args);
        return fragment;
    }

    public VisitMedicalHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        medicalHistory = realmHelper.getMedicalHistory();
        profile = realmHelper.getProfile();
        visit = realmHelper.getVisit();
        Bundle args = getArguments();
        if (args != null) {
            isFromVisit = args.getBoolean(MEDICAL_HISTORY_FROM_VISIT);
            medicalList = args.getParcelable("MEDICAL_LIST");
        }
        // The two-step server load, lists and then history, runs only when no list came with the
        // arguments.
        if (medicalList == null) {
            getMedicalHistoryLists();
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Stops the pull-to-refresh spinner at once, because the reload shows the global progress
        // instead.
        containerBinding.refresher.setRefreshing(false);
        getMedicalHistoryLists();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        containerBinding = DataBindingUtil.inflate(inflater,
                R.layout.fragment_visit_medical_history_container, container, false);
        // The inner content binding is kept apart because initBinding and goNext work on its
        // fields and error icons.
        binding = containerBinding.content;
        initBinding(binding);

        containerBinding.refresher.setOnRefreshListener(this);
        containerBinding.setIsFromVisit(isFromVisit);
        // Back and Next get listeners only in wizard mode; onClick handles nothing else.
        if (isFromVisit) {
            ViewUtils.find(containerBinding.bottomBar, R.id.btnBack).setOnClickListener(this);
            ViewUtils.find(containerBinding.bottomBar, R.id.btnNext).setOnClickListener(this);
        }

        return containerBinding.getRoot();
    }

    /**
     * Binds the history and the special section only once a list exists. It then adds a
     * required-field asterisk to the medications and allergies labels: to the title when the title
     * has text, otherwise to the list text. The endsWith checks stop the mark from doubling,
     * because this runs from onCreateView and again after each history response. For example, a
     * title of "Allergies" becomes "Allergies*", and a second call leaves it unchanged.
     */
    private void initBinding(FragmentVisitMedicalHistoryBinding binding) {
        binding.setPreviewHandlers(this);
        if (medicalList != null) {
            binding.setHistory(medicalHistory);
            binding.setSpecial(medicalList.getSpecial());
            // Pending bindings are flushed here so the text checks below read the bound values.
            binding.executePendingBindings();
        }
        if (TextUtils.isEmpty(binding.takingMedicationsTitle.getText())) {
            if (!binding.medicationsList.getText().toString().endsWith("*")) {
                binding.medicationsList.setText(binding.medicationsList.getText() + "*");
            }
        } else if (!binding.takingMedicationsTitle.getText().toString().endsWith("*")) {
            binding.takingMedicationsTitle.setText(binding.takingMedicationsTitle.getText() + "*");
        }
        if (TextUtils.isEmpty(binding.allergiesTitle.getText())) {
            if (!binding.allergiesList.getText().toString().endsWith("*")) {
                binding.allergiesList.setText(binding.allergiesList.getText() + "*");
            }
        } else if (!binding.allergiesTitle.getText().toString().endsWith("*")) {
            binding.allergiesTitle.setText(binding.allergiesTitle.getText() + "*");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webApi.subscribe(this);
        setupActionBar(view);
    }

    @Override
    public void onDestroyView() {
        webApi.unsubscribe(this);
        super.onDestroyView();
    }

    /**
     * Clears any notification and shows global progress before asking the navigator to load the
     * lists. A false return hides the progress again at once.
     */
    private void getMedicalHistoryLists() {
        if (Application.hasInetConnection()) {
            showGlobalProgress(true);
            navigator.removeNotification();
            if (!navigator.getMedicalHistoryList()) {
                showGlobalProgress(false);
            }
        } else {
            navigator.showInetNotification();
        }
    }

    /**
     * Second step of the load chain, called from the list response. When offline it also hides the
     * progress that the first step left showing.
     */
    private void getMedicalHistory() {
        if (Application.hasInetConnection()) {
            showGlobalProgress(true);
            if (!navigator.getMedicalHistory()) {
                showGlobalProgress(false);
            }
        } else {
            showGlobalProgress(false);
            navigator.showInetNotification();
        }
    }

    /**
     * Success needs HTTP 200, non-null data and a non-null list. Progress is left on so the
     * history request can continue. Any other result hides progress and shows the error.
     */
    public void onEventMainThread(GetMedicalListResponse rep) {
        if (rep.statusCode == HttpURLConnection.HTTP_OK && rep.data != null && rep.data.getMedicalList() != null) {
            medicalList = rep.data.getMedicalList();
            getMedicalHistory();
        } else {
            showGlobalProgress(false);
            navigator.showErrorNotification(rep.errorResponse);
        }
    }

    public void onEventMainThread(GetMedicalHistoryResponse rep) {
        if (rep.statusCode == HttpURLConnection.HTTP_OK && rep.data != null && rep.data.getMedicalHistoryData() != null) {
            MedicalHistoryData data = rep.data.getMedicalHistoryData();
            // The history is saved and then read back from the store, so the field and the view
            // point at the stored object.
            realmHelper.saveMedicalHistory(data);
            medicalHistory = realmHelper.getMedicalHistory();
            initBinding(binding);
        } else {
            navigator.showErrorNotification(rep.errorResponse);
        }
        // Progress is hidden on both branches, which ends the load chain.
        showGlobalProgress(false);
    }

    /**
     * Used as the preview handler by the binding. Each edit control opens its own editor with the
     * current mode and list. An unknown id opens nothing and is only logged.
     */
    public void onEditField(View view) {
        switch (view.getId()) {
            case R.id.edit_patient_height:
                navigator.gotoMedicalHistoryHeight(isFromVisit, medicalList);
                break;
            case R.id.edit_patient_weight:
                navigator.gotoMedicalHistoryWeight(isFromVisit, medicalList);
                break;
            case R.id.edit_current_smoker:
                navigator.gotoMedicalHistorySmokers(isFromVisit, medicalList);
                break;
            case R.id.edit_consume_alcohol:
                navigator.gotoMedicalHistoryAlcohol(isFromVisit, medicalList);
                break;
            case R.id.edit_patient_conditions:
                navigator.gotoMedicalHistoryConditions(isFromVisit, medicalList);
                break;
            case R.id.edit_surgical_history:
                navigator.gotoMedicalHistorySurgies(isFromVisit, medicalList);
                break;
            case R.id.edit_medications:
                navigator.gotoMedicalHistoryMedications(isFromVisit, medicalList);
                break;
            case R.id.edit_allergies:
                navigator.gotoMedicalHistoryAllergies(isFromVisit, medicalList);
                break;
            case R.id.edit_patient_family_conditions:
                navigator.gotoMedicalHistoryFamilyConditions(isFromVisit, medicalList);
                break;
        }
        Logger.d("onEditField id = %s", view.getId());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                goBack();
                break;
            case R.id.btnNext:
                goNext();
                break;
        }
    }

    @Override
    protected void goBack() {
        navigator.goBackOrToVisit();
    }

    /**
     * Checks run in order, and only the first failure is reported, with its error icon. Allergies
     * fail only when both the allergy list and the other-allergies text are empty. When both
     * checks pass and the device is online, the copay request is sent.
     */
    private void goNext() {
        ViewUtils.hideKeyboard(activity);

        if (TextUtils.isEmpty(medicalHistory.getTakingMedications())) {
            navigator.showNotification(getString(R.string.profile_field_error, getString(R.string.medications)));
            binding.icErrorMedications.setVisibility(View.VISIBLE);
        } else if (medicalHistory.getAllergies().isEmpty() && medicalHistory.getAllergiesOther().isEmpty()) {
            navigator.showNotification(getString(R.string.fill_allergies_error));
            binding.icErrorAllergies.setVisibility(View.VISIBLE);
        } else if (Application.hasInetConnection()) {
            requestCopayAmount();
        } else {
            navigator.showInetNotification();
        }
    }

    /**
     * The progress shown here stays on until the copay or pharmacy response handler hides it.
     */
    private void requestCopayAmount() {
        showProgress(true);
        webApi.requestCopayAmount(profile.getSsoToken(), preferences.getPartnerId(), profile.getUsername(), profile.getPassword(),
                profile.getUserId(), visit.getServiceLine(), "");
    }

    /**
     * Reads the arguments directly, so the result does not depend on onCreate having run first;
     * getSaveName uses it.
     */
    public boolean isFromVisit() {
        boolean isFromVisit = false;
        Bundle args = getArguments();
        if (args != null) {
            isFromVisit = args.getBoolean(MEDICAL_HISTORY_FROM_VISIT);
        }
        return isFromVisit;
    }

    /**
     * The copay is stored only on a visit that exists and is still valid; otherwise progress is
     * hidden and the screen stays. Pharmacy details are requested only when isBlackwell is true,
     * the pharmacy is not hidden in preferences, the visit has no pharmacy id and its pharmacy is
     * enabled. In that case progress stays on for the next response.
     */
    public void onEventMainThread(CopayAmountResponse rep) {
        if (rep.statusCode == HttpURLConnection.HTTP_OK && rep.data != null) {
            CopayAmount copayAmount = rep.data;
            float coPayAmount = copayAmount.getCopayAmount();
            if (visit != null && visit.isValid()) {
                realmHelper.updateVisitCoPayAmount(visit, coPayAmount);
                if (isBlackwell() && !preferences.isPharmacyHidden()
                        && TextUtils.isEmpty(visit.getPharmacyId()) && visit.isPharmacyEnabled()) {
                    webApi.requestPharmacyDetails(profile.getSsoToken(), preferences.getPartnerId());
                } else {
                    showProgress(false);
                    goNextStep();
                }
            } else {
                showProgress(false);
            }
        } else {
            showProgress(false);
            navigator.showErrorNotification(rep.errorResponse);
        }
    }

    /**
     * A failed pharmacy request does not block the wizard: both branches continue to goNextStep,
     * and the failure only adds an error notification.
     */
    public void onEventMainThread(PharmacyResponse rep) {
        showProgress(false);
        if (rep.statusCode == HttpURLConnection.HTTP_OK && rep.data != null) {
            PharmacyDetailsData pharmacy = rep.data;
            if (visit != null && visit.isValid()) {
                realmHelper.updateVisitPharmacy(visit, pharmacy);
            }
            goNextStep();
        } else {
            goNextStep();
            navigator.showErrorNotification(rep.errorResponse);
        }
    }

    /**
     * Visits whose form type matches "No Documentation" have their comments, reason and files
     * cleared. Among these, Blackwell visits with the pharmacy disabled also get the pharmacy
     * reset and go to the summary; the rest go to pharmacy search. Every other form type goes to
     * the details step.
     */
    private void goNextStep() {
        boolean noDocumentation = StringUtils.visitIsNoDocumentation(visit.getFormType(), "No Documentation");
        if (noDocumentation) {
            realmHelper.updateVisitComments(visit, "");
            realmHelper.updateVisitReason(visit, "");
            realmHelper.clearVisitFiles(visit);
            if (isBlackwell() && !visit.isPharmacyEnabled()) {
                realmHelper.resetVisitPharmacy(visit);
                navigator.gotoVisitSummary(true);
            } else {
                navigator.gotoPharmacySearch();
            }
        } else {
            navigator.gotoDetails();
        }
    }

    public void onEventMainThread(UpdateMedicalHistoryVisibilityEvent e) {
        Logger.d("MedicalHistoryFragment UpdateMedicalHistoryVisibilityEvent isHidden = %s",
                e != null ? e.isHidden : null);
        // The toast appears only while the main activity is visible, but the screen is always left
        // afterwards.
        if (MainActivity.isActivityVisible()) {
            Toast.makeText(activity, R.string.appplication_configuration_changed, Toast.LENGTH_LONG).show();
        }
        goBack();
    }

    @Override
    protected boolean needsDrawer() {
        return true;
    }

    @Override
    public String getSaveName() {
        // The save name follows the mode; outside the wizard this screen reports the dashboard's
        // name.
        return isFromVisit() ? VISIT_MEDICAL_HISTORY_FRAGMENT : "DashboardFragment";
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();

        // Uses containerBinding, so it depends on onCreateView having run.
        ViewUtils.setButtonFullPrimaryColor(ViewUtils.find(containerBinding.bottomBar, R.id.btnBack));
        ViewUtils.setButtonAccentColor(ViewUtils.find(containerBinding.bottomBar, R.id.btnNext), true);
    }

    /**
     * Makes the inherited isBlackwell check public.
     */
    public boolean isBlackwellTest() {
        return super.isBlackwell();
    }

}
