/*
 * Fails a text field whose untrimmed length exceeds a maximum, remembering which error applied so
 * getErrorString can build its message later.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

public class MaxLengthValidator extends Validator {

    protected static final int NO_ERROR = -1;

    private final int max;
    private final int maxErrorResId;
    /**
     * Written on each isValid call and read by getErrorString, so the message reflects the last
     * check; LengthValidator also writes it.
     */
    protected int currentError = NO_ERROR;


    public MaxLengthValidator(EditText editText, TextView textError, OnInvalidFieldListener listener, int max, @StringRes int maxErrorResId) {
        super(editText, textError, listener);
        this.max = max;
        this.maxErrorResId = maxErrorResId;
    }


    public MaxLengthValidator(EditText editText, OnInvalidFieldListener listener, int max, @StringRes int maxErrorResId) {
        this(editText, null, listener, max, maxErrorResId);
    }


    @Override
    public boolean isValid() {
        String value = editText.getText().toString();
        int length = TextUtils.isEmpty(value) ? 0 : value.length();

        // With max 5, a 5-character value passes and a 6-character one fails; spaces count as
        // characters.
        if (length > max) {
            currentError = maxErrorResId;
        } else {
            currentError = NO_ERROR;
        }

        return currentError == NO_ERROR;
    }


    @Override
    public String getErrorString() {
        return currentError == NO_ERROR ? null : editText.getContext().getString(currentError);
    }

}
