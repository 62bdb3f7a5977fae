/*
 * Keeps a height entry in sync between a feet-and-inches pair of fields and a centimetre field,
 * then validates and stores it on save. Three text watchers share the isCalculating flag:
 * whichever field the user edits is converted with the static helpers and written into the other
 * side while the flag is raised, so those writes do not bounce back. saveClick runs both validator
 * lists, parses each field to an int into medicalHistoryData (blank or unparsable text becomes 0),
 * and only then calls the base saveClick. onViewCreated must run before saveClick, since it fills
 * the validator lists.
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
import android.widget.EditText;

import com.torsalia.urbani.R;
import com.torsalia.urbani.databinding.FragmentMedicalHistoryHeightBinding;
import com.torsalia.urbani.model.json.MedicalList;
import com.torsalia.urbani.utils.EditTextBehaviour;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.validator.FullnessInputValidator;
import com.torsalia.urbani.validator.FullnessValidator;
import com.torsalia.urbani.validator.Validator;
import com.torsalia.urbani.validator.ValidatorInput;

import java.util.ArrayList;

public class MedicalHistoryHeightFragment extends MedicalHistoryBaseFragment implements View.OnClickListener {
    public final static String VISIT_MEDICAL_HISTORY_MEDICATIONS = "VISIT_MEDICAL_HISTORY_MEDICATIONS";

    private FragmentMedicalHistoryHeightBinding binding;
    // Guards against the text watchers re-triggering each other while converting units
    private boolean isCalculating;

    /**
     * Holds the centimetre-field validator; cleared and refilled in onViewCreated, so a recreated
     * view does not keep validators bound to an earlier view's widgets.
     */
    private final ArrayList<ValidatorInput> validatorsHeightWeight = new ArrayList<>();
    /**
     * Holds the feet-field validator, kept apart from the centimetre one because it is a plain
     * Validator checked with Validator.validate rather than ValidatorInput.validate.
     */
    private final ArrayList<Validator> validatorsHeightWeightFeet = new ArrayList<>();

    public static MedicalHistoryBaseFragment create(final boolean isFromVisit, final MedicalList medicalList) {
        final MedicalHistoryHeightFragment fragment = new MedicalHistoryHeightFragment();
        setBundle(fragment, isFromVisit, medicalList);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_medical_history_height, container, false);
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

        binding.tvHeightError.setHint(getString(R.string.height_centimeters));

        binding.etFeets.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Only a user edit of feet moves focus to inches; while isCalculating is set the
                // text came from a conversion, so focus stays put.
                if (!isCalculating) {
                    if (editable.length() > 0) {
                        binding.etInches.requestFocus();
                    }
                }
                if (!isCalculating) {
                    // The flag is raised before writing centimetres so the centimetre watcher
                    // ignores that write, and so the feet and inch writes the helper makes when
                    // carrying 12 or more inches are ignored by the other two watchers.
                    isCalculating = true;
                    binding.etCentimeters
                            .setText(convertFeetandInchesToCentimeter(binding.etFeets, binding.etInches, editable.toString(), binding.etInches.getText().toString()));
                    isCalculating = false;
                }
            }
        });

        binding.etInches.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Mirrors the feet watcher without the focus jump: typing 14 into inches with 5
                // feet makes the helper rewrite the pair to 6 and 2 and sets centimetres to 187.
                if (!isCalculating) {
                    isCalculating = true;
                    binding.etCentimeters
                            .setText(convertFeetandInchesToCentimeter(binding.etFeets, binding.etInches, binding.etFeets.getText().toString(), editable.toString()));
                    isCalculating = false;
                }
            }
        });

        binding.etCentimeters.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Centimetres drive both imperial fields; both helpers apply the same floor, round
                // and carry steps so they agree. For 180 cm, 180 / 30.48 floors to 5 feet and 180
                // / 2.54 - 60 rounds 10.87 to 11 inches. For 182 cm the inches round to 12, which
                // carries to 6 feet and 0 inches, shown as 6 and an empty inches field.
                if (!isCalculating) {
                    isCalculating = true;
                    binding.etFeets.setText(convertCentimeterToHeightFeet(editable.toString()));
                    binding.etInches.setText(convertCentimeterToHeightInches(editable.toString()));
                    isCalculating = false;
                }
            }
        });
        new EditTextBehaviour(binding.etCentimeters, true, true, R.drawable.profile_field_bg);

        // Clearing first keeps each list to one validator when the view is created again for the
        // same fragment instance.
        validatorsHeightWeight.clear();
        validatorsHeightWeightFeet.clear();
        validatorsHeightWeight.add(new FullnessInputValidator(binding.etCentimeters, binding.tvHeightError,
                this, R.string.height, R.string.profile_field_error));


        validatorsHeightWeightFeet.add(new FullnessValidator(binding.etFeets, binding.feetInchesError,
                this, R.string.height, R.string.profile_field_error));
    }

    @Override
    protected void saveClick() {
        // The feet validation call sits before the && so it is always evaluated, even when the
        // centimetre check already failed, letting both fields show their errors in one pass.
        boolean valid = ValidatorInput.validate(validatorsHeightWeight);
        valid = (Validator.validate(validatorsHeightWeightFeet)) && (valid);

        if (valid) {
            // Each field parses on its own: an empty field stores 0, and text that is not a whole
            // number logs the NumberFormatException and also stores 0.
            int heightFeet = 0;
            if (!TextUtils.isEmpty(binding.etFeets.getText())) {
                try {
                    heightFeet = Integer.parseInt(binding.etFeets.getText().toString());
                } catch (NumberFormatException e) {
                    Logger.e(e);
                }
            }
            medicalHistoryData.setHeightFeet(heightFeet);

            int heightInches = 0;
            if (!TextUtils.isEmpty(binding.etInches.getText())) {
                try {
                    heightInches = Integer.parseInt(binding.etInches.getText().toString());
                } catch (NumberFormatException e) {
                    Logger.e(e);
                }
            }
            medicalHistoryData.setHeightInches(heightInches);
            int centimetres = 0;
            if (!TextUtils.isEmpty(binding.etCentimeters.getText())) {
                try {
                    centimetres = Integer.parseInt(binding.etCentimeters.getText().toString());
                } catch (NumberFormatException e) {
                    Logger.e(e);
                }
            }
            medicalHistoryData.setHeightCentimetres(centimetres);

            // The base save runs only when both validations pass; otherwise nothing is written to
            // medicalHistoryData.
            super.saveClick();
        }

    }

    /**
     * Blank or null strings count as 0. Inches of 12 or more are carried into feet and the
     * normalised values are written back into both fields with the cursor at the end of inches, so
     * callers must guard these writes against their own watchers. If parsing throws, the values
     * parsed so far are used: a bad inch string keeps the parsed feet with 0 inches.
     */
    public static String convertFeetandInchesToCentimeter(final EditText etFeet, final EditText etInches, String feetsString, String inchString) {
        double heightFeet = 0;
        double heightInch = 0;

        try {
            if (feetsString == null || feetsString.trim().length() == 0) {
                feetsString = "0";
            }

            if (inchString == null || inchString.trim().length() == 0) {
                inchString = "0";
            }

            heightFeet = Double.parseDouble(feetsString);
            heightInch = Double.parseDouble(inchString);

            int feetOver = (int) (heightInch / 12);
            if (feetOver > 0) {
                heightFeet = heightFeet + feetOver;
                heightInch = (heightInch % 12);

                etFeet.setText(String.valueOf((int) heightFeet));
                etInches.setText(String.valueOf((int) heightInch));
                etInches.setSelection(etInches.getText().length());
            }
        } catch (NumberFormatException nfe) {
            Logger.d(nfe);
        }

        // The sum is truncated, not rounded: 6 ft 2 in is 182.88 + 5.08 = 187.96, giving 187; a
        // result of 0 or less returns an empty string.
        final int centimeters = (int) (30.48 * heightFeet + 2.54 * heightInch);
        return centimeters > 0 ? String.valueOf(centimeters) : "";
    }

    /**
     * Returns the inch part of a centimetre value, or an empty string for empty input or 0 inches;
     * 182 cm gives 12 rounded inches, reduced to 0 by the carry, so the result is empty.
     */
    public static String convertCentimeterToHeightInches(final String valueString) {
        int heightInch = 0;
        if (!TextUtils.isEmpty(valueString)) {
            final double value = Double.parseDouble(valueString);

            final int feets = (int) Math.floor(value / 30.48);
            heightInch = (int) Math.round((value / 2.54) - feets * 12);
            final int feetOver = heightInch / 12;
            if (feetOver > 0) {
                heightInch = heightInch % 12;
            }
        }
        return heightInch > 0 ? String.valueOf(heightInch) : "";
    }

    /**
     * Returns whole feet for a centimetre value, adding the carry when the rounded remainder
     * reaches 12 so it stays consistent with convertCentimeterToHeightInches; 182 cm floors to 5
     * but returns 6.
     */
    public static String convertCentimeterToHeightFeet(final String valueString) {
        int feets = 0;
        if (!TextUtils.isEmpty(valueString)) {
            final double value = Double.parseDouble(valueString);

            feets = (int) Math.floor(value / 30.48);
            final int inch = (int) Math.round((value / 2.54) - feets * 12);
            final int feetOver = inch / 12;
            if (feetOver > 0) {
                feets = feets + feetOver;
            }
        }
        return feets > 0 ? String.valueOf(feets) : "";
    }

    @Override
    public void updateViewColors() {
        super.updateViewColors();
        // Tints only the three height inputs on top of the base colouring.
        ViewUtils.setPrimaryColor(binding.etFeets);
        ViewUtils.setPrimaryColor(binding.etInches);
        ViewUtils.setPrimaryColor(binding.etCentimeters);
    }
}
