/*
 * Compares two text fields and fails when their texts differ, with the message taken from a plain
 * string resource.
 */
package com.torsalia.urbani.validator;

import android.widget.EditText;
import android.widget.TextView;

import java.text.Collator;

/**
 * Checks that the replica field holds the same text as {@link #originalText}.
 */
public class IdenticalValidator extends Validator {

    private final Collator collator = Collator.getInstance();
    private final EditText originalText;
    private final int errorResId;


    public IdenticalValidator(EditText originalText, EditText replicaText, TextView textError, OnInvalidFieldListener listener, int errorResId) {
        // Only the replica goes to the base, so only its edits and focus loss trigger a check;
        // changing the original alone does not.
        super(replicaText, textError, listener);
        this.originalText = originalText;
        this.errorResId = errorResId;
    }


    public IdenticalValidator(EditText originalText, EditText replicaText, OnInvalidFieldListener listener, int errorResId) {
        this(originalText, replicaText, null, listener, errorResId);
    }


    @Override
    public boolean isValid() {
        String stringOne = originalText.getText().toString();
        String stringTwo = editText.getText().toString();
        // Collator.equals follows the default locale's collation rules, so its verdict can differ
        // from String.equals.
        return collator.equals(stringOne, stringTwo);
    }

    @Override
    public String getErrorString() {
        return editText.getContext().getString(errorResId);
    }
}
