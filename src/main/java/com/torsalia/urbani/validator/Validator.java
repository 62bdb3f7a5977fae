package com.torsalia.urbani.validator;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.ViewUtils;

import java.util.Collection;

/**
 * Registers itself as focus change listener and text watcher of the field. View will be marked as normal
 * after user starts entering a text.
 * <p>
 * View will be marked as error on focus change, if it doesn't have a valid value.
 */
public abstract class Validator implements TextWatcher, View.OnFocusChangeListener {

    /**
     * May be null, as in SexValidator; every field access below is guarded.
     */
    protected final EditText editText;
    protected final OnInvalidFieldListener listener;
    protected final TextView textError;

    private final Drawable bgDrawable;
    private final int bottomPadding;
    /**
     * Set when the error look is applied, so markValid restores the background only when needed.
     */
    private boolean markedNotValid;


    /**
     * @param editText field, which will be validated and marked as invalid
     * @param listener will be notified if field becomes valid or invalid
     */
    public Validator(EditText editText, TextView textError, OnInvalidFieldListener listener) {
        this.editText = editText;
        this.listener = listener;
        this.textError = textError;

        if (editText != null) {
            editText.addTextChangedListener(this);
            ViewUtils.addFocusChangeListener(editText, this);

            // The original background is kept so markValid can put it back after the error
            // drawable.
            bgDrawable = editText.getBackground();
            bottomPadding = editText.getContext().getResources().getDimensionPixelSize(R.dimen.text_input_bottom_padding);
        } else {
            bgDrawable = null;
            bottomPadding = 0;
        }
    }


    public Validator(EditText editText, OnInvalidFieldListener listener) {
        this(editText, null, listener);
    }


    /**
     * Validates all fields in the given list and marks invalid fields with error.
     * Listeners of invalid fields without error view are notified until one of them handles the error.
     *
     * @param validatorsList its fields will be displayed as valid or invalid
     * @return are all fields valid
     */
    public static boolean validate(Collection<Validator> validatorsList) {
        boolean allValid = true;
        boolean notified = false;
        // Each validator runs once. Valid ones are restored, invalid ones marked, and only fields
        // with no error view report through the listener.
        for (Validator validator : validatorsList) {

            if (validator.isValid()) {
                validator.markValid();

            } else {
                allValid = false;
                // Marking before getErrorString matters for validators whose message depends on
                // the isValid that just ran.
                validator.markInvalid();

                // Fields with their own error view never notify. The first listener that returns
                // true stops notifications for the rest.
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
    public static boolean validate(Validator validator) {
        boolean valid = true;

        // Only marks failures; it neither restores valid fields nor calls the listener.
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
    public static boolean validateBriefly(Collection<Validator> validatorsList) {
        boolean allValid = true;
        // Stops at the first failure, so later validators do not run isValid and keep their last
        // error state.
        for (Validator validator : validatorsList) {
            if (!validator.isValid()) {
                allValid = false;
                break;
            }
        }

        return allValid;
    }


    /**
     * Disposes all {@link Validator}s and clears collection.
     */
    public static void dispose(Collection<Validator> validatorList) {
        for (Validator validator : validatorList) {
            validator.dispose();
        }

        // The collection is emptied, so it cannot be disposed twice through this method.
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
            // Setting a background can replace the view's padding with the drawable's. The bottom
            // padding is reapplied after it, and the other sides become 0.
            editText.setBackgroundResource(R.drawable.incorrect_field_bg);
            editText.setPadding(0, 0, 0, bottomPadding);
        }

        if (textError != null) {
            textError.setText(getErrorString());
            textError.setVisibility(View.VISIBLE);
        }
    }


    protected void markValid() {

        if (editText != null) {
            // The background and error text are restored only if they were changed, but the
            // listener is told on every call with a field.
            if (markedNotValid) {
                markedNotValid = false;
                editText.setBackground(bgDrawable);
                editText.setPadding(0, 0, 0, bottomPadding);

                if (textError != null) {
                    textError.setText("");
                    textError.setVisibility(View.GONE);
                }
            }

            // Not called when editText is null, so a field-less validator reports valid only
            // through validate().
            listener.onFieldValid();
        }
    }


    /**
     * Used outside of {@link Validator}. Call this method, if field should be marked as invalid.
     */
    public void markInvalid(int errorResId) {
        // The message is resolved from the error view's context, so editText may be null.
        markedNotValid = true;

        if (editText != null) {
            editText.setBackgroundResource(R.drawable.incorrect_field_bg);
            editText.setPadding(0, 0, 0, bottomPadding);
        }

        if (textError != null) {
            textError.setText(textError.getContext().getString(errorResId));
            textError.setVisibility(View.VISIBLE);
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

            // With an error view the message is shown there. Otherwise the listener reports it,
            // and its return value is ignored here.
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
        // Unlike validate(), success does not call onFieldValid.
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
        // Any edit, including a setText call, clears the error look and calls onFieldValid before
        // the new text is checked.
        markValid();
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
            // Leaving the field runs the full check, so errors show on blur, not while typing.
            validate();
        }
    }


    protected void dispose() {
        if (editText != null) {
            // This clears the view's whole focus listener, not only this validator.
            editText.setOnFocusChangeListener(null);
            editText.removeTextChangedListener(this);
        }
    }

}
