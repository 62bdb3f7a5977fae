/*
 * Shared base for the medical history wizard steps. It packs the entry flag and the medical list
 * into fragment arguments, loads the profile and stored history from the realm helper, and runs
 * the save round trip. Subclasses copy their UI state into medicalHistoryData and then call
 * saveData. saveData builds one of two request types depending on isBlackwell and posts it through
 * webApi when a connection exists. The reply reaches onEventMainThread through the subscription
 * opened in onViewCreated and closed in onDestroyView. Only an HTTP 200 reply persists the data
 * locally and navigates back.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.model.json.MedicalHistoryData;
import com.torsalia.urbani.model.json.MedicalHistoryDataPhoenix;
import com.torsalia.urbani.model.json.MedicalHistoryRequestData;
import com.torsalia.urbani.model.json.MedicalHistoryRequestDataPhoenix;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.model.realm.MedicalHistory;
import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.OnInvalidFieldListener;
import com.torsalia.urbani.web.bus.SetMedicalHistoryResponse;

import java.net.HttpURLConnection;

public class MedicalHistoryBaseFragment extends BaseFragment implements View.OnClickListener, OnInvalidFieldListener {

    public static final String MEDICAL_HISTORY_FROM_VISIT = "MEDICAL_HISTORY_FROM_VISIT";

    protected MedicalHistory medicalHistory;
    protected MedicalHistoryData medicalHistoryData;
    protected MedicalList medicalList;

    private Profile profile;
    private boolean isFromVisit;

    /**
     * Stores the flag under MEDICAL_HISTORY_FROM_VISIT and the list under "MEDICAL_LIST"; onCreate
     * reads back exactly these two keys.
     */
    protected static void setBundle(MedicalHistoryBaseFragment fragment, boolean isFromVisit, MedicalList medList) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(MEDICAL_HISTORY_FROM_VISIT, isFromVisit);
        bundle.putParcelable("MEDICAL_LIST", medList);
        fragment.setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profile = realmHelper.getProfile();
        medicalHistory = realmHelper.getMedicalHistory();
        // medicalHistoryData is a separate working copy built from the stored history. Edits go
        // into it, and it is written to realm only after the server accepts it.
        medicalHistoryData = new MedicalHistoryData(medicalHistory);

        Bundle args = getArguments();
        // Without arguments, isFromVisit stays false and medicalList stays null.
        if (args != null) {
            isFromVisit = args.getBoolean(MEDICAL_HISTORY_FROM_VISIT);
            medicalList = args.getParcelable("MEDICAL_LIST");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The subscription lets onEventMainThread receive the save response. It is paired with the
        // unsubscribe in onDestroyView, so responses that arrive after the view is gone are not
        // delivered here.
        webApi.subscribe(this);

        setupActionBar(view);

        // Subclass layouts provide the btnSave and btnBack views, and both route to onClick below.
        ViewUtils.find(view, R.id.btnSave).setOnClickListener(this);
        ViewUtils.find(view, R.id.btnBack).setOnClickListener(this);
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

    @Override
    public void onClick(View v) {
        // Clicks on any other id are ignored.
        switch (v.getId()) {
            case R.id.btnSave:
                saveClick();
                break;

            case R.id.btnBack:
                goBack();
                break;
        }
    }

    /**
     * The default simply saves. Subclasses override this to validate and fill medicalHistoryData
     * first.
     */
    protected void saveClick() {
        saveData();
    }

    /**
     * Sends the same profile credentials and preference partner id on both branches. When the
     * password is empty, the stored auth token is set on the request instead.
     */
    protected void saveData() {

        Logger.d("saveData");

        String username = profile.getUsername();
        String pass = profile.getPassword();
        String partnerId = preferences.getPartnerId();
        String ssoToken = profile.getSsoToken();

        if (isBlackwell()) {
            MedicalHistoryRequestData data = new MedicalHistoryRequestData(username, pass, partnerId, ssoToken, medicalHistoryData);

            if (TextUtils.isEmpty(data.getPassword())) {
                data.setAuthToken(preferences.getAuthToken());
            }

            // When offline, only the connection notification is shown: no progress appears and
            // nothing is sent. When online, the progress shown here is hidden again in
            // onEventMainThread.
            if (Application.hasInetConnection()) {
                showGlobalProgress(true);
                webApi.requestSetMedicalHistory(data);
            } else {
                navigator.showInetNotification();
            }
        } else {
            // The Phoenix request needs the data converted into MedicalHistoryDataPhoenix first.
            MedicalHistoryDataPhoenix dataPhoenix = new MedicalHistoryDataPhoenix(medicalHistoryData);
            MedicalHistoryRequestDataPhoenix data = new MedicalHistoryRequestDataPhoenix(username, pass, partnerId, ssoToken, dataPhoenix);

            if (TextUtils.isEmpty(data.getPassword())) {
                data.setAuthToken(preferences.getAuthToken());
            }

            if (Application.hasInetConnection()) {
                showGlobalProgress(true);
                webApi.requestSetMedicalHistoryPhoenix(data);
            } else {
                navigator.showInetNotification();
            }
        }
    }

    /**
     * Hides the progress for every status code. A 200 saves the working copy to realm and leaves
     * the screen. Any other code, for example 500, shows the response's error and keeps the screen
     * open with the edits intact.
     */
    public void onEventMainThread(SetMedicalHistoryResponse response) {
        int statusCode = response.statusCode;

        showGlobalProgress(false);

        if (statusCode == HttpURLConnection.HTTP_OK) {
            realmHelper.saveMedicalHistory(medicalHistoryData);
            goBack();
        } else {
            navigator.showErrorNotification(response.errorResponse);
        }

    }

    /**
     * Hides the keyboard before navigating so it does not remain over the previous screen.
     */
    @Override
    protected void goBack() {
        ViewUtils.hideKeyboard(activity);
        navigator.goBack();
    }

    public boolean isFromVisit() {
        return isFromVisit;
    }

    @Override
    public String getSaveName() {
        return null;
    }

    @Override
    public boolean onFieldInvalid(String error) {
        navigator.showNotification(error);
        return true;
    }

    /**
     * Subclasses call this from item-check callbacks. When navigator is null, clearing the
     * notification is skipped.
     */
    @Override
    public void onFieldValid() {
        if (navigator != null)
            navigator.removeNotification();
    }

    /**
     * Exposes the inherited isBlackwell check through a public method.
     */
    public boolean isBlackwellTest() {
        return super.isBlackwell();
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();

        View v = getView();

        // Back gets the full primary style, and Save gets the accent style.
        ViewUtils.setButtonFullPrimaryColor(ViewUtils.find(v, R.id.btnBack));
        ViewUtils.setButtonAccentColor(ViewUtils.find(v, R.id.btnSave), true);
    }

}
