package com.torsalia.urbani.validator;

import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.Collection;

/**
 * Registers itself as focus change listener and text watcher of the field. View will be marked as normal
 * after user starts entering a text.
 * <p>
 * View will be marked as error on focus change, if it doesn't have a valid value.
 */
public abstract class ValidatorInput implements TextWatcher, View.OnFocusChangeListener {

    /**
     * May be null; every field access below is guarded except in markInvalid(int).
     */
    protected final EditText editText;
    protected final OnInvalidFieldListener listener;
    protected final TextInputLayout textError;

    private final Drawable bgDrawable;
    private final int bottomPadding;
    /**
     * Set by markInvalid; beforeTextChanged restores the look only when this is set.
     */
    private boolean markedNotValid;


    /**
     * @param editText field, which will be validated and marked as invalid
     * @param listener will be notified if field becomes valid or invalid
     */
    public ValidatorInput(EditText editText, TextInputLayout textError, OnInvalidFieldListener listener) {
        this.editText = editText;
        this.listener = listener;
        this.textError = textError;

        if (editText != null) {
            editText.addTextChangedListener(this);
            ViewUtils.addFocusChangeListener(editText, this);

            // Kept so beforeTextChanged can restore it after the error drawable.
            bgDrawable = editText.getBackground();
            bottomPadding = editText.getContext().getResources().getDimensionPixelSize(R.dimen.text_input_bottom_padding);
        } else {
            bgDrawable = null;
            bottomPadding = 0;
        }
    }


    public ValidatorInput(EditText editText, OnInvalidFieldListener listener) {
        this(editText, null, listener);
    }


    /**
     * Validates all fields in the given list and marks invalid fields with error.
     * Listeners of invalid fields without error view are notified until one of them handles the error.
     *
     * @param validatorsList its invalid fields will be marked with error
     * @return are all fields valid
     */
    public static boolean validate(Collection<ValidatorInput> validatorsList) {
        boolean allValid = true;
        boolean notified = false;
        // Unlike Validator.validate(Collection), valid fields are not restored here; they are
        // cleared only when the user edits them.
        for (ValidatorInput validator : validatorsList) {

            if (!validator.isValid()) {
                allValid = false;
                // Marking comes before getErrorString, for validators whose message depends on the
                // last isValid.
                validator.markInvalid();

                // Only fields with no TextInputLayout notify, and only until a listener returns
                // true.
                if (!notified && validator.textError == null) {
                    notified = validator.listener.onFieldInvalid(validator.getErrorString());
                }
            }
        }

        return allValid;
    }


    /**
     * Validates field and marks invalid field with error.
     *
     * @param validator its field will be marked as invalid if needed
     * @return is field valid
     */
    public static boolean validate(ValidatorInput validator) {
        boolean valid = true;

        // Marks failures only; no restore and no listener call.
        if (!validator.isValid()) {
            valid = false;
            validator.markInvalid();
        }

        return valid;
    }


    /**
     * Validates all fields in the given list, but doesn't mark or notify about errors.
     *
     * @return are all fields valid
     */
    public static boolean validateBriefly(Collection<ValidatorInput> validatorsList) {
        boolean allValid = true;
        for (ValidatorInput validator : validatorsList) {
            // Stops at the first failure; later validators are not run.
            if (!validator.isValid()) {
                allValid = false;
                break;
            }
        }

        return allValid;
    }


    /**
     * Disposes all {@link ValidatorInput}s and clears collection.
     */
    public static void dispose(Collection<ValidatorInput> validatorList) {
        for (ValidatorInput validator : validatorList) {
            validator.dispose();
        }

        // Emptied after disposal so the same validators are not disposed again.
        validatorList.clear();
    }


    /**
     * Checks, if value in the {@link #editText} field is valid.
     */
    public abstract boolean isValid();


    /**
     * Form the error message in this method.
     *
     * @return Error string, which describes error cause.
     */
    public abstract String getErrorString();


    protected void markInvalid() {
        markedNotValid = true;

        if (editText != null) {
            // Padding is reapplied because a new background can replace the view's padding.
            editText.setBackgroundResource(R.drawable.incorrect_field_bg);
            editText.setPadding(0, 0, 0, bottomPadding);
        }

        if (textError != null) {
            // The error is enabled before it is set. beforeTextChanged clears it and then disables
            // it.
            textError.setErrorEnabled(true);
            textError.setError(getErrorString());
        }
    }


    /**
     * Used outside of {@link ValidatorInput}. Call this method, if field should be marked as invalid.
     */
    public void markInvalid(int errorResId) {
        markedNotValid = true;

        // Requires a non-null editText whenever textError is set, because the message is resolved
        // from the field's context.
        if (editText != null) {
            editText.setBackgroundResource(R.drawable.incorrect_field_bg);
            editText.setPadding(0, 0, 0, bottomPadding);
        }

        if (textError != null) {
            textError.setErrorEnabled(true);
            textError.setError(textError.getContext().getString(errorResId));
        }
    }


    /**
     * Validates current field, marks it as invalid if needed and notifies the listener.
     *
     * @return is field valid
     */
    protected boolean validate() {
        boolean isValid = isValid();

        if (isValid) {
            listener.onFieldValid();
        } else {
            markInvalid();

            // With a TextInputLayout the error appears there; otherwise only the listener reports
            // it.
            if (textError == null) {
                listener.onFieldInvalid(getErrorString());
            }
        }

        return isValid;
    }


    /**
     * Validates value; an invalid field is marked and the listener is notified if there's no error view.
     *
     * @return is field valid
     */
    public boolean hasValidValue() {
        // Does not call onFieldValid on success, unlike validate().
        boolean isValid = isValid();

        if (!isValid) {
            markInvalid();

            if (textError == null) {
                listener.onFieldInvalid(getErrorString());
            }
        }

        return isValid;
    }


//================================================================================================================================
//  Listeners impl.
//================================================================================================================================

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The error clears as soon as an edit starts, before the new text is checked. onFieldValid
        // is called on every edit.
        if (editText != null) {
            if (markedNotValid) {
                markedNotValid = false;
                editText.setBackground(bgDrawable);
                editText.setPadding(0, 0, 0, bottomPadding);

                if (textError != null) {
                    textError.setError("");
                    textError.setErrorEnabled(false);
                }
            }

            listener.onFieldValid();
        }
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }


    @Override
    public void afterTextChanged(Editable s) {
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // focus got away
        if (!hasFocus) {
            // The full check runs when focus leaves the field.
            validate();
        }
    }


    protected void dispose() {
        if (editText != null) {
            // Clears every focus listener on the view, not only this validator.
            editText.setOnFocusChangeListener(null);
            editText.removeTextChangedListener(this);
        }
    }

}
