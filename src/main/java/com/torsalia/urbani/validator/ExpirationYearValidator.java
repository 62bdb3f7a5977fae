/*
 * Accepts a two-digit expiry year from the current year's last two digits up to 99; the error
 * message is formatted with that current two-digit year.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

public class ExpirationYearValidator extends Validator {

    private int currentYear;
    private final int errorResId;

    public ExpirationYearValidator(EditText editText, OnInvalidFieldListener listener,
                                   @StringRes int errorResId){
        // Passes null for the label view.
        this(editText, null, listener, errorResId);
    }

    public ExpirationYearValidator(EditText editText, TextView textView, OnInvalidFieldListener listener,
                                   @StringRes int errorResId){
        super(editText, textView, listener);
        Calendar calendar = Calendar.getInstance();
        // Computed once, here, as the last two digits for years 2000 to 2099. A validator kept
        // alive past New Year keeps comparing against the old year.
        this.currentYear = calendar.get(Calendar.YEAR)%2000;
        this.errorResId = errorResId;
    }


    @Override
    public boolean isValid() {
        boolean isValidYear = false;
        final String editTextStr = editText.getText().toString().trim();
        try {
            int year = Integer.parseInt(editTextStr);
            // year < 100 rejects four-digit input. If currentYear is 30, values 30 to 99 pass, 29
            // fails, and 2031 fails.
            isValidYear = year >= currentYear && year < 100;
        } catch (NumberFormatException nfe) {
            isValidYear = false;
        }

        return isValidYear;
    }

    @Override
    public String getErrorString() {
        // errorResId takes the two-digit current year as its single argument, e.g. 30.
        return  editText.getContext().getString(errorResId, currentYear);
    }
}
