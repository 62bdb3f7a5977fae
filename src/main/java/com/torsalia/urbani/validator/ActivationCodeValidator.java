/*
 * Accepts the field only when it holds exactly four digits; the error text comes straight from the
 * given string resource.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

public class ActivationCodeValidator extends Validator {

    private final int errorResId;

    public ActivationCodeValidator(EditText editText, TextView textView, OnInvalidFieldListener listener,
                                   @StringRes int errorResId){
        super(editText, textView, listener);
        this.errorResId = errorResId;
    }

    @Override
    public boolean isValid() {
        String text = editText.getText().toString();
        // isDigitsOnly is true for an empty string, so the length check is what rejects "". "12a4"
        // fails, while "0123" passes.
        return TextUtils.isDigitsOnly(text) && text.length() == 4;
    }

    @Override
    public String getErrorString() {
        return editText.getContext().getString(errorResId);
    }
}
