/*
 * Edits a patient's weight in a medical-history wizard step, keeping a kilogram field and a pound
 * field in step with each other. onCreateView binds the layout to the history data held by the
 * base class. onViewCreated wires two text watchers that rewrite the opposite field on every edit,
 * and the shared isCalculating flag stops those watchers from feeding each other. saveClick checks
 * both fields, parses them into whole numbers and stores them before handing over to the base
 * class's save step.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsalia.urbani.R;
import com.torsalia.urbani.databinding.FragmentMedicalHistoryWeightBinding;
import com.torsalia.urbani.gui.fragment.MedicalHistoryFragment;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.FullnessInputValidator;
import com.torsalia.urbani.validator.ValidatorInput;

import java.util.ArrayList;

public class MedicalHistoryWeightFragment extends MedicalHistoryBaseFragment implements View.OnClickListener {
    public static final String VISIT_MEDICAL_HISTORY_MEDICATIONS = "VISIT_MEDICAL_HISTORY_MEDICATIONS";

    private FragmentMedicalHistoryWeightBinding binding;
    /**
     * Rebuilt in onViewCreated with one fullness validator per weight field, which saveClick runs
     * together.
     */
    private final ArrayList<ValidatorInput> validatorsHeightWeight = new ArrayList<>();
    /**
     * True only while one watcher is writing into the other field. The setText it calls fires the
     * other field's watcher at once, and this flag makes that watcher ignore the change instead of
     * converting back and looping.
     */
    private boolean isCalculating;

    /**
     * Stores the wizard flag and the list through the base class's setBundle before the fragment
     * is returned.
     */
    public static MedicalHistoryBaseFragment create(boolean fromVisitWizard, MedicalList medicalList) {
        MedicalHistoryWeightFragment fragment = new MedicalHistoryWeightFragment();
        MedicalHistoryWeightFragment.setBundle(fragment, fromVisitWizard, medicalList);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_weight, container, false);
        binding.setDetailHandlers(this);
        binding.setHistory(medicalHistory);

        // Special values are bound only when a list was passed; otherwise the binding keeps its
        // default.
        if (medicalList != null) {
            binding.setSpecial(medicalList.getSpecial());
        }

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.tvWeightPoundsError.setHint(getString(R.string.weight_pounds));
        binding.tvWeighKilosError.setHint(getString(R.string.weight_kilos));

        binding.etWeightKilos.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing into kilos sets the flag and writes pounds, the pounds watcher
                // sees the flag and does nothing, and the flag is then cleared.
                if (!isCalculating) {
                    isCalculating = true;
                    // The whole text is converted on each edit, so a partial entry such as "7"
                    // rewrites pounds, and clearing kilos clears pounds because an empty input
                    // returns an empty string.
                    binding.etWeightPounds.setText(convertKilosToPounds(s.toString()));
                    isCalculating = false;
                }
            }
        });

        binding.etWeightPounds.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!isCalculating) {
                    isCalculating = true;
                    binding.etWeightKilos.setText(convertPoundsToKilos(s.toString()));
                    isCalculating = false;
                }
            }
        });

        new EditTextBehaviour(binding.etWeightKilos, true, true, R.drawable.profile_field_bg);
        new EditTextBehaviour(binding.etWeightPounds, true, true, R.drawable.profile_field_bg);

        // Cleared first because onViewCreated can run again for a new view, and validators bound
        // to discarded views would otherwise stay in the list.
        validatorsHeightWeight.clear();
        validatorsHeightWeight.add(new FullnessInputValidator(binding.etWeightKilos, binding.tvWeighKilosError, this,
                R.string.weight, R.string.profile_field_error));

        validatorsHeightWeight.add(new FullnessInputValidator(binding.etWeightPounds, binding.tvWeightPoundsError, this,
                R.string.weight, R.string.profile_field_error));
    }

    @Override
    protected void saveClick() {
        // Nothing is stored unless the validators report the fields as valid.
        boolean isValid = ValidatorInput.validate(validatorsHeightWeight);

        if (isValid) {
            // The defaults of 0 stay when a field is empty or its text is not a whole number; for
            // example "70.5" fails Integer.parseInt, is logged, and saves as 0.
            int weightPounds = 0;
            int weightKilos = 0;

            if (!TextUtils.isEmpty(binding.etWeightKilos.getText())) {
                try {
                    weightKilos = Integer.parseInt(binding.etWeightKilos.getText().toString());
                } catch (NumberFormatException e) {
                    Logger.e(e);
                }
            }

            if (!TextUtils.isEmpty(binding.etWeightPounds.getText())) {
                try {
                    weightPounds = Integer.parseInt(binding.etWeightPounds.getText().toString());
                } catch (NumberFormatException e) {
                    Logger.e(e);
                }
            }

            // Both units are written before super.saveClick so that the base save step sees the
            // new values.
            medicalHistoryData.setWeightPounds(weightPounds);
            medicalHistoryData.setWeightKilos(weightKilos);

            super.saveClick();
        }
    }

    /**
     * Multiplies by the shared pounds-per-kilogram constant and rounds to the nearest whole
     * number; a product of 154.6, for example, gives "155". A result of 0 or less returns an empty
     * string, so a zero or tiny input blanks the other field instead of showing 0.
     */
    public static String convertKilosToPounds(String kilos) {
        int pounds = 0;

        if (!TextUtils.isEmpty(kilos)) {
            double doublePounds = (Double.parseDouble(kilos))
                    * MedicalHistoryFragment.POUNDS_PER_KILOGRAM;
            pounds = (int) Math.round(doublePounds);
        }

        return pounds > 0 ? String.valueOf(pounds) : "";
    }

    /**
     * Mirror of convertKilosToPounds, dividing by the same constant; because each direction
     * rounds, converting a value there and back can land on a different whole number.
     */
    public static String convertPoundsToKilos(String pounds) {
        int kilos = 0;

        if (!TextUtils.isEmpty(pounds)) {
            double doubleKilos = (Double.parseDouble(pounds))
                    / MedicalHistoryFragment.POUNDS_PER_KILOGRAM;
            kilos = (int) Math.round(doubleKilos);
        }

        return kilos > 0 ? String.valueOf(kilos) : "";
    }

    /**
     * Re-tints both weight fields after the base class recolours its own views.
     */
    @Override
    public void updateViewColors() {
        super.updateViewColors();
        ViewUtils.setPrimaryColor(binding.etWeightKilos);
        ViewUtils.setPrimaryColor(binding.etWeightPounds);
    }
}
