/*
 * Accepts a whole number from 1 to 12, shown through a TextInputLayout. After a passing focus-loss
 * check it tells the listener the date changed, if the listener implements OnDateChangedListener.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

public class MonthInputValidator extends ValidatorInput {


    private final int errorResId;


    public MonthInputValidator(EditText editText, TextInputLayout textError, OnInvalidFieldListener listener, @StringRes int errorResId) {
        super(editText, textError, listener);
        this.errorResId = errorResId;
    }


    @Override
    public boolean isValid() {
        String value = editText.getText().toString().trim();

        try {
            // Surrounding spaces are trimmed and leading zeros allowed, so " 07 " passes, while
            // "", "1.5" or "13" fail.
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

        // The static validate methods call isValid directly, so only this path fires
        // onDateChanged.
        if (isValid && listener instanceof OnDateChangedListener) {
            ((OnDateChangedListener) listener).onDateChanged(editText);
        }

        return isValid;
    }

}
