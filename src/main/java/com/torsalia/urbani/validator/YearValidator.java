/*
 * Same year check as the input-layout variant, but it reports through a plain TextView: a year
 * from 1900 to the construction-time current year passes, and success also notifies the date
 * listener.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

public class YearValidator extends Validator {

    private final int errorResId;
    /**
     * Captured once at construction, so it is both the inclusive upper bound and the number shown
     * in the error text.
     */
    private int currentYear;

    public YearValidator(EditText editText, TextView textError, OnDateChangedListener listener, @StringRes int errorResId) {
        super(editText, textError, listener);
        this.errorResId = errorResId;
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public boolean isValid() {
        String value = editText.getText().toString().trim();

        int year;
        try{
            year = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return false;
        }

        // Inclusive at both ends: 1900 and the current year pass, 1899 fails.
        return 1900 <= year && year <= currentYear;
    }

    @Override
    public String getErrorString() {
        return editText.getContext().getString(errorResId, currentYear);
    }

    @Override
    protected boolean validate() {
        boolean isValid = super.validate();
        if (isValid &&  listener instanceof OnDateChangedListener) {
            ((OnDateChangedListener)listener).onDateChanged(editText);
        }
        return isValid;
    }
}
