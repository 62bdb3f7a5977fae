/*
 * Rejects a text field whose content is empty or only whitespace, showing the message in a
 * TextInputLayout. The ValidatorInput base registers this object on the field and, when focus
 * leaves, calls isValid and then getErrorString, which formats the error resource with the field's
 * display name.
 */
package com.torsalia.urbani.validator;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.widget.EditText;

public class FullnessInputValidator extends ValidatorInput {


    private final String fieldName;
    private final int errorResId;


    public FullnessInputValidator(EditText editText, TextInputLayout textInputLayout, OnInvalidFieldListener listener, @StringRes int fieldId, @StringRes int errorResId) {
        super(editText, textInputLayout, listener);
        this.errorResId = errorResId;
        // editText is read right after the super constructor, so it must be non-null here. The name
        // is resolved once, not on each error.
        this.fieldName = editText.getContext().getString(fieldId);
    }

    /**
     * No layout is passed, so the base keeps textError null and a failed check goes to
     * listener.onFieldInvalid instead.
     */
    public FullnessInputValidator(EditText editText, OnInvalidFieldListener listener, @StringRes int fieldId, @StringRes int errorResId) {
        super(editText, listener);
        this.errorResId = errorResId;
        this.fieldName = editText.getContext().getString(fieldId);
    }

    public FullnessInputValidator(EditText editText, TextInputLayout textInputLayout, OnInvalidFieldListener listener, String fieldName, @StringRes int errorResId) {
        super(editText, textInputLayout, listener);
        this.errorResId = errorResId;
        this.fieldName = fieldName;
    }


    @Override
    public boolean isValid() {
        // Trimming first makes a value of only spaces fail, the same as an empty one.
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    @Override
    public String getErrorString() {
        Context context = editText.getContext();
        return context.getString(errorResId, fieldName);
    }
}
