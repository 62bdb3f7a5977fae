/*
 * Accepts a whole number from 1 to 31 in a field wrapped by a TextInputLayout, without checking it
 * against any month. After the base validation passes, it tells the listener the date changed, if
 * that listener also implements OnDateChangedListener.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

public class DayInputValidator extends ValidatorInput {

    private final int errorResId;

    public DayInputValidator(EditText editText, TextInputLayout textInputLayout, OnInvalidFieldListener listener,
                             @StringRes int errorResId) {
        super(editText, textInputLayout, listener);
        this.errorResId = errorResId;
    }

    @Override
    public boolean isValid() {
        boolean isValidDay = false;
        final String editTextStr = editText.getText().toString().trim();
        try {
            // parseInt accepts a leading sign, so "+5" passes and "-3" parses but fails the range.
            // "" and "5a" throw and fail.
            int day = Integer.parseInt(editTextStr);
            isValidDay = day >= 1 && day <= 31;
        } catch (NumberFormatException nfe) {
            isValidDay = false;
        }

        return isValidDay;
    }

    @Override
    public String getErrorString() {
        return editText.getContext().getString(errorResId);
    }

    @Override
    protected boolean validate() {
        // The listener is notified only after the base validation succeeds, so it never sees an
        // out-of-range day.
        boolean isValid = super.validate();
        if (isValid) {
            if (listener instanceof OnDateChangedListener) {
                ((OnDateChangedListener)listener).onDateChanged(editText);
            }
        }
        return isValid;
    }
}
