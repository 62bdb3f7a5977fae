package com.torsalia.urbani.gui.fragment.visit_wizard.medicalHistory;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.torsalia.urbani.R;
import com.torsalia.urbani.databinding.FragmentMedicalHistoryMedicationsBinding;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.FullnessInputValidator;
import com.torsalia.urbani.validator.ValidatorInput;

/**
 * Asks yes or no about medications. The free-text list is required and saved only when "yes" is
 * chosen.
 */
public class MedicalHistoryMedicationsFragment extends MedicalHistoryBaseFragment implements View.OnClickListener {
    public final static String VISIT_MEDICAL_HISTORY_MEDICATIONS = "VISIT_MEDICAL_HISTORY_MEDICATIONS";
    private FragmentMedicalHistoryMedicationsBinding binding;
    private FullnessInputValidator validatorMedications;

    public static MedicalHistoryBaseFragment create(final boolean isFromVisit, final MedicalList medicalList) {
        final MedicalHistoryMedicationsFragment fragment = new MedicalHistoryMedicationsFragment();
        setBundle(fragment, isFromVisit, medicalList);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_medications, container, false);
        binding.setDetailHandlers(this);
        binding.setHistory(medicalHistory);
        if (medicalList != null) {
            binding.setSpecial(medicalList.getSpecial());
        }
        return binding.getRoot();
    }

    /**
     * Called immediately after {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     *
     * @param view               The View returned by {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created for each new view of this fragment instance. It is released when the view is
        // destroyed.
        if (validatorMedications == null) {
            validatorMedications = new FullnessInputValidator(binding.etMedications, binding.vMedicationsContainer,
                    this, R.string.medications, R.string.profile_field_error);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        validatorMedications = null;
    }

    /**
     * Selecting "yes" moves the cursor to the end of any existing text. The text container is
     * visible only for "yes", and any shown notification is cleared on every change.
     */
    public void choiceChanged(final RadioGroup radioGroup, int id) {
        if (id == R.id.medications_yes) {
            binding.etMedications.setSelection(binding.etMedications.getText().length());
        }
        binding.vMedicationsContainer.setVisibility(id == R.id.medications_yes ? View.VISIBLE : View.GONE);
        navigator.removeNotification();
    }

    @Override
    protected void saveClick() {
        final int checkIdRadioGroup = binding.fieldMedications.getCheckedRadioButtonId();

        boolean isValid = true;
        // If neither button is checked, nothing is saved and a notification names the missing
        // field.
        if (checkIdRadioGroup == R.id.medications_no || checkIdRadioGroup == R.id.medications_yes) {
            final boolean isNoCheck = checkIdRadioGroup == R.id.medications_no;

            // The text field is validated only when "yes" is checked.
            if (!isNoCheck) {
                isValid = ValidatorInput.validate(validatorMedications);
            }

            if (isValid) {
                medicalHistoryData.setTakingMedications(isNoCheck ? "no" : "yes");
                // The list is saved as a trimmed HTML string. It is saved as "" for "no", or when
                // "yes" has empty text.
                if (!isNoCheck && !TextUtils.isEmpty(binding.etMedications.getText())) {
                    medicalHistoryData
                            .setMedicationsList(StringUtils.toTrimmedHtmlString(binding.etMedications.getText()));
                } else {
                    medicalHistoryData.setMedicationsList("");
                }
                super.saveClick();
            } else {
                // On a failed check, focus goes to the empty medications field.
                binding.etMedications.requestFocus();
            }
        } else {
            navigator.showNotification(getString(R.string.profile_field_error, getString(R.string.medications)));
        }
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();

        ViewUtils.setPrimaryColor(binding.etMedications);
        ViewUtils.setRadioButtonPrimaryColor(binding.medicationsYes);
        ViewUtils.setRadioButtonPrimaryColor(binding.medicationsNo);
    }
}
