/*
 * Requires a password field to contain at least one uppercase letter and one digit, and remembers
 * which requirement failed so getErrorString can name it.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.widget.EditText;
import android.widget.TextView;

public class PassComplexityValidator extends Validator {


    @StringRes
    private final int upperCaseErrorRes;
    @StringRes
    private final int numberErrorRes;
    @StringRes
    private int currentError = 0;


    public PassComplexityValidator(EditText field, TextView textError, OnInvalidFieldListener listener, @StringRes int upperCaseErrorRes, @StringRes int numberErrorRes) {
        super(field, textError, listener);
        this.upperCaseErrorRes = upperCaseErrorRes;
        this.numberErrorRes = numberErrorRes;
    }


    public PassComplexityValidator(EditText field, OnInvalidFieldListener listener, @StringRes int upperCaseErrorRes, @StringRes int numberErrorRes) {
        this(field, null, listener, upperCaseErrorRes, numberErrorRes);
    }


    @Override
    public boolean isValid() {
        String value = editText.getText().toString();
        boolean hasUpperCase = false;
        boolean hasDigit = false;

        int len = value.length();
        // The scan stops as soon as both kinds of character have been seen.
        for (int i = 0; i < len; i++) {
            char currentChar = value.charAt(i);

            // Character.isUpperCase and isDigit use Unicode categories, so letters such as 'É' and
            // non-ASCII digits also count.
            if (!hasUpperCase && Character.isUpperCase(currentChar)) {
                hasUpperCase = true;
            }

            if (!hasDigit && Character.isDigit(currentChar)) {
                hasDigit = true;
            }

            if (hasDigit && hasUpperCase) {
                break;
            }
        }

        // The uppercase rule is reported first: "abc" gives the uppercase error, "Abc" the number
        // error, and "Ab1" passes.
        if (hasUpperCase) {
            if (hasDigit) {
                return true;
            } else {
                currentError = numberErrorRes;
            }
        } else {
            currentError = upperCaseErrorRes;
        }

        return false;
    }


    @Override
    public String getErrorString() {
        return editText.getContext().getString(currentError);
    }
}
