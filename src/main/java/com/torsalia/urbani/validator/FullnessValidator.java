/*
 * Rejects a text field that is empty or holds only whitespace. The Validator base marks the field
 * and fills a TextView with the message when focus leaves, and the message is the error resource
 * formatted with the field's display name.
 */
package com.torsalia.urbani.validator;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

public class FullnessValidator extends Validator {


    private final String fieldName;
    private final int errorResId;


    public FullnessValidator(EditText editText, TextView textError, OnInvalidFieldListener listener, @StringRes int fieldId, @StringRes int errorResId) {
        super(editText, textError, listener);
        this.errorResId = errorResId;
        // Needs a non-null editText, because it is read right after the super call.
        this.fieldName = editText.getContext().getString(fieldId);
    }

    /**
     * Without a TextView the base reports a failed check through listener.onFieldInvalid.
     */
    public FullnessValidator(EditText editText, OnInvalidFieldListener listener, @StringRes int fieldId, @StringRes int errorResId) {
        super(editText, listener);
        this.errorResId = errorResId;
        this.fieldName = editText.getContext().getString(fieldId);
    }

    /**
     * Takes the display name as given, with no resource lookup.
     */
    public FullnessValidator(EditText editText, TextView textError, OnInvalidFieldListener listener, String fieldName, @StringRes int errorResId) {
        super(editText, textError, listener);
        this.errorResId = errorResId;
        this.fieldName = fieldName;
    }


    @Override
    public boolean isValid() {
        // Spaces alone count as empty, since the text is trimmed before the check.
        return !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    @Override
    public String getErrorString() {
        Context context = editText.getContext();
        return context.getString(errorResId, fieldName);
    }
}
