/*
 * Accepts the field when its whole text matches Android's Patterns.EMAIL_ADDRESS; the error text
 * comes from the given resource.
 */
package com.torsalia.urbani.validator;

import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

public class EmailValidator extends Validator {
    private final int errorResId;

    public EmailValidator(EditText editText, OnInvalidFieldListener listener,
            int errorResId){
        // This variant has no label view and passes null for it.
        this(editText, null, listener, errorResId);
    }

    public EmailValidator(EditText editText, TextView textView, OnInvalidFieldListener listener, int errorResId){
        super(editText, textView, listener);
        this.errorResId = errorResId;
    }

    @Override
    public boolean isValid() {
        // The text is not trimmed, so a leading or trailing space makes matches() fail.
        final String emailString = editText.getText().toString();
        return Patterns.EMAIL_ADDRESS.matcher(emailString).matches();
    }

    @Override
    public String getErrorString() {
        return editText.getContext().getString(errorResId);
    }
}
