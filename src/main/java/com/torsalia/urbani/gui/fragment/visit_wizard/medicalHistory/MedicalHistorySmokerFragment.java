/*
 * Asks whether the user currently smokes and, if so, how much per week. The radio choice shows or
 * hides the amount container, a text watcher caps the amount, and saveClick validates the amount
 * only when the answer is not no, then stores yes or no and the amount in medicalHistoryData
 * before calling the base saveClick. onViewCreated must run before saveClick, because it creates
 * the validator that saveClick uses.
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
import android.widget.RadioGroup;

import com.torsalia.urbani.R;
import com.torsalia.urbani.databinding.FragmentMedicalHistorySmokerBinding;
import com.torsalia.urbani.gui.fragment.MedicalHistoryFragment;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.FullnessInputValidator;
import com.torsalia.urbani.validator.ValidatorInput;

public class MedicalHistorySmokerFragment extends MedicalHistoryBaseFragment implements View.OnClickListener {
    public final static String VISIT_MEDICAL_HISTORY_MEDICATIONS = "VISIT_MEDICAL_HISTORY_MEDICATIONS";

    private FragmentMedicalHistorySmokerBinding binding;
    private FullnessInputValidator validatorSmokerAmount;
    private boolean isChanged;

    /**
     * Builds the fragment and hands the visit flag and list to setBundle; onCreateView binds the
     * list's special data only when medicalList is non-null.
     */
    public static MedicalHistoryBaseFragment create(final boolean isFromVisit, final MedicalList medicalList) {
        final MedicalHistorySmokerFragment fragment = new MedicalHistorySmokerFragment();
        setBundle(fragment, isFromVisit, medicalList);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_smoker, container, false);
        binding.setDetailHandlers(this);
        binding.setHistory(medicalHistory);
        if (medicalList != null) {
            binding.setSpecial(medicalList.getSpecial());
        }
        return binding.getRoot();
    }

    /**
     * Only smoker_yes shows the amount container; when it does, the cursor is placed after any
     * existing amount text.
     */
    public void choiceChanged(RadioGroup radioGroup, int id) {
        binding.vSmokerContainer.setVisibility(id == R.id.smoker_yes ? View.VISIBLE : View.GONE);
        if (id == R.id.smoker_yes) {
            binding.etSmokerAmount.setSelection(binding.etSmokerAmount.getText().length());
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.etSmokerAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Values above 10000, including digit strings too long for an int, are replaced by 10000.
                // That setText re-enters this watcher, but 10000 is not above the cap, so it stops
                // after one pass.
                if (s.length() > 0 && Double.parseDouble(String.valueOf(s)) > MedicalHistoryFragment.SMOKER_COUNT_MAX) {
                    binding.etSmokerAmount.setText(String.valueOf(MedicalHistoryFragment.SMOKER_COUNT_MAX));
                    binding.etSmokerAmount.setSelection(binding.etSmokerAmount.getText().length());
                }
                // Every change, including the capped rewrite, sets isChanged.
                isChanged = true;
            }
        });
        new EditTextBehaviour(binding.etSmokerAmount, true, true, R.drawable.profile_field_bg);

        // Created on each onViewCreated so it always refers to the current view.
        validatorSmokerAmount = new FullnessInputValidator(binding.etSmokerAmount, binding.vSmokerContainer,
                this, R.string.smoking_count, R.string.profile_field_error);
    }

    @Override
    protected void saveClick() {
        final int checkIdRadioGroup = binding.fieldSmoker.getCheckedRadioButtonId();
        // Any state other than smoker_no, including no selection at all (getCheckedRadioButtonId
        // returns -1), is treated as yes, so the amount gets validated.
        final boolean isNoCheck = checkIdRadioGroup == R.id.smoker_no;

        boolean isValid = true;
        if (!isNoCheck) {
            isValid = ValidatorInput.validate(validatorSmokerAmount);
        }

        if (isValid) {
            medicalHistoryData.setCurrentSmoker(isNoCheck ? "no" : "yes");
            int weeklyAmount = 0;

            // With no, the stored amount is 0 even if text remains in the hidden field; with yes,
            // the capped text is parsed as an int.
            if (!isNoCheck && !TextUtils.isEmpty(binding.etSmokerAmount.getText())) {
                weeklyAmount = Integer.parseInt(String.valueOf(binding.etSmokerAmount.getText()));
                medicalHistoryData.setSmokeWeeklyAmount(weeklyAmount);
            } else {
                medicalHistoryData.setSmokeWeeklyAmount(weeklyAmount);
            }
            super.saveClick();
        } else {
            // On failure nothing is saved and focus moves to the amount field.
            binding.etSmokerAmount.requestFocus();
        }
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        // Tints the amount field and both radio buttons on top of the base colouring.
        ViewUtils.setPrimaryColor(binding.etSmokerAmount);
        ViewUtils.setRadioButtonPrimaryColor(binding.smokerYes);
        ViewUtils.setRadioButtonPrimaryColor(binding.smokerNo);
    }
}
