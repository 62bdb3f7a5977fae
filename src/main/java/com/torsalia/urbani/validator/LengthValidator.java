/*
 * Adds a minimum length to MaxLengthValidator. isValid checks the minimum first and only then
 * defers to the parent's maximum check, and both record the failing rule in the shared
 * currentError.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

public class LengthValidator extends MaxLengthValidator {

    private static final int NO_ERROR = -1;

    private final int min;
    private final int minErrorResId;


    public LengthValidator(EditText editText, TextView textError, OnInvalidFieldListener listener, int min, int max, @StringRes int minErrorResId, @StringRes int maxErrorResId) {
        super(editText, textError, listener, max, maxErrorResId);
        this.min = min;
        this.minErrorResId = minErrorResId;
    }


    public LengthValidator(EditText editText, OnInvalidFieldListener listener, int min, int max, @StringRes int minErrorResId, @StringRes int maxErrorResId) {
        this(editText, null, listener, min, max, minErrorResId, maxErrorResId);
    }


    @Override
    public boolean isValid() {
        String value = editText.getText().toString();
        int length = TextUtils.isEmpty(value) ? 0 : value.length();

        // With min 3 and max 5, "ab" stops here with the minimum error, "abcdef" fails in
        // super.isValid with the maximum error, and "abcd" passes.
        if (length < min) {
            currentError = minErrorResId;
            return false;
        }

        return super.isValid();
    }


    @Override
    public String getErrorString() {
        // Gives null before any check and after a passing one.
        return currentError == NO_ERROR ? null : editText.getContext().getString(currentError);
    }

}
