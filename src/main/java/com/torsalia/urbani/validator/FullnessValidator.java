package com.torsalia.urbani.validator;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Same rule as FullnessInputValidator, but shows the error in a plain TextView.
 */
public class FullnessValidator extends Validator {


    private final String fieldName;
    private final int errorResId;


    public FullnessValidator(EditText textView, TextView textError, OnInvalidFieldListener listener, @StringRes int fieldName, @StringRes int errorResId) {
        super(textView, textError, listener);
        this.errorResId = errorResId;
        // Needs a non-null textView, because editText is read right after the super call.
        this.fieldName = editText.getContext().getString(fieldName);
    }

    public FullnessValidator(EditText textView, OnInvalidFieldListener listener, @StringRes int fieldName, @StringRes int errorResId) {
        super(textView, listener);
        this.errorResId = errorResId;
        this.fieldName = editText.getContext().getString(fieldName);
    }

    public FullnessValidator(EditText textView, TextView textError, OnInvalidFieldListener listener, String fieldName, @StringRes int errorResId) {
        super(textView, textError, listener);
        this.errorResId = errorResId;
        this.fieldName = fieldName;
    }


    @Override
    public boolean isValid() {
        // Whitespace-only input is treated as empty.
        String value = editText.getText().toString().trim();
        return !TextUtils.isEmpty(value);
    }

    @Override
    public String getErrorString() {
        Context context = editText.getContext();
        // errorResId must take one string argument; fieldName is passed into it.
        return context.getString(errorResId, fieldName);
    }
}
