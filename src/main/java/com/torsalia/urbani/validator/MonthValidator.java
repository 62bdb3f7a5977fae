/*
 * Same month check as MonthInputValidator, but errors go to a plain TextView through the Validator
 * base.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.widget.EditText;
import android.widget.TextView;

public class MonthValidator extends Validator {


    private final int errorResId;


    public MonthValidator(EditText editText, TextView textError, OnInvalidFieldListener listener, @StringRes int errorResId) {
        super(editText, textError, listener);
        this.errorResId = errorResId;
    }


    @Override
    public boolean isValid() {
        String value = editText.getText().toString().trim();

        try {
            // parseInt throws on empty or non-numeric text, which the catch turns into a failed
            // check; "007" parses to 7 and passes.
            int month = Integer.parseInt(value);
            return 1 <= month && month <= 12;

        } catch (NumberFormatException e) {
            return false;
        }
    }


    @Override
    public String getErrorString() {
        return editText.getContext().getString(errorResId);
    }


    @Override
    protected boolean validate() {
        boolean isValid = super.validate();

        // Runs after the base has marked the field or called onFieldValid; the static validate
        // helpers bypass this call.
        if (isValid && listener instanceof OnDateChangedListener) {
            ((OnDateChangedListener) listener).onDateChanged(editText);
        }

        return isValid;
    }

}
