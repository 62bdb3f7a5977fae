/*
 * Checks that an edit field holds a whole-number year from 1900 through the year that was current
 * when the validator was built, and supplies a localized error text naming that year. validate
 * runs the base class check and, only when it passes, tells the date listener which field changed.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import java.util.Calendar;

public class YearInputValidator extends ValidatorInput {

    private final int errorResId;
    /**
     * Read once in the constructor, so the upper bound stays fixed while this instance lives.
     */
    private int currentYear;

    public YearInputValidator(EditText editText, TextInputLayout textError, OnDateChangedListener listener, @StringRes int errorResId) {
        super(editText, textError, listener);
        this.errorResId = errorResId;
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public boolean isValid() {
        // Surrounding spaces are trimmed first. Empty or non-numeric text fails in the parse
        // below: "abc" returns false, while " 2001 " parses to 2001.
        String value = editText.getText().toString().trim();

        int year;
        try{
            year = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return false;
        }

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
