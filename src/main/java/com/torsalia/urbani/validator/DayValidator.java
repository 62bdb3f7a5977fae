/*
 * Accepts a whole number from 1 to 31, shown with a plain TextView label and not checked against
 * any month. After the base validation passes, it tells the listener the date changed, if that
 * listener also implements OnDateChangedListener.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.widget.EditText;
import android.widget.TextView;

public class DayValidator extends Validator {

    private final int errorResId;

    public DayValidator(EditText editText, TextView textView, OnInvalidFieldListener listener,
                        @StringRes int errorResId) {
        super(editText, textView, listener);
        this.errorResId = errorResId;
    }

    @Override
    public boolean isValid() {
        boolean isValidDay = false;
        final String editTextStr = editText.getText().toString().trim();
        try {
            // Trimmed text is parsed; an empty string, letters or overflow throw
            // NumberFormatException, which counts as invalid.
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
        // The date-change notification follows only a successful base validation.
        boolean isValid = super.validate();
        if (isValid) {
            if (listener instanceof OnDateChangedListener) {
                ((OnDateChangedListener)listener).onDateChanged(editText);
            }
        }
        return isValid;
    }
}
