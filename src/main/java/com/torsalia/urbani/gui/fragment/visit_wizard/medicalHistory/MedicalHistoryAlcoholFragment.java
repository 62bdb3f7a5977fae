/*
 * Lets the user answer the alcohol-consumption question with a three-way radio group and stores
 * the answer in the shared medical history data before the base class sends it. onCreateView
 * inflates the data-bound layout, makes this fragment the click handler, and binds the stored
 * history and, when a list was passed, its special entries. saveClick maps the checked button to a
 * string value and then hands off to the inherited save flow.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsalia.urbani.R;
import com.torsalia.urbani.databinding.FragmentMedicalHistoryAlcoholBinding;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.utils.ViewUtils;

public class MedicalHistoryAlcoholFragment extends MedicalHistoryBaseFragment implements View.OnClickListener {

    public static final String VISIT_MEDICAL_HISTORY_MEDICATIONS = "VISIT_MEDICAL_HISTORY_MEDICATIONS";

    private FragmentMedicalHistoryAlcoholBinding binding;

    public static MedicalHistoryBaseFragment create(boolean isFromVisit, MedicalList medList) {
        MedicalHistoryAlcoholFragment fragment = new MedicalHistoryAlcoholFragment();
        setBundle(fragment, isFromVisit, medList);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the returned root view
        // itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_alcohol, container, false);
        binding.setDetailHandlers(this);
        // medicalHistory is loaded in the base onCreate, which runs before onCreateView, so it is
        // already set here.
        binding.setHistory(medicalHistory);

        // medicalList is null when the fragment has no arguments; the special binding is then left
        // unset.
        if (medicalList != null) {
            binding.setSpecial(medicalList.getSpecial());
        }

        return binding.getRoot();
    }

    @Override
    protected void saveClick() {
        int checkedId = binding.fieldAlcohol.getCheckedRadioButtonId();

        // Any id other than the yes and notnow buttons is stored as "no". That includes -1, which
        // RadioGroup returns when nothing is checked.
        switch (checkedId) {
            case R.id.alcohol_yes:
                medicalHistoryData.setAlcoholConsumption("yes");
                break;

            case R.id.alcohol_notnow:
                medicalHistoryData.setAlcoholConsumption("notnow");
                break;

            default:
                medicalHistoryData.setAlcoholConsumption("no");
                break;
        }

        // The base saveClick goes on to saveData. The consumption value must be set before this
        // call so the request carries it.
        super.saveClick();
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();

        // These three calls re-tint the radio buttons with the primary color after the base class
        // colors the Save and Back buttons.
        ViewUtils.setRadioButtonPrimaryColor(binding.alcoholYes);
        ViewUtils.setRadioButtonPrimaryColor(binding.alcoholNo);
        ViewUtils.setRadioButtonPrimaryColor(binding.alcoholNotnow);
    }

}
