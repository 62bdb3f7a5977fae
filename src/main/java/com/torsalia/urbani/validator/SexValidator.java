/*
 * Checks that a RadioGroup has a button selected. The base gets a null field, so it registers no
 * text or focus listeners; this class hooks the group's checked-change event instead and removes
 * that hook itself in dispose.
 */
package com.torsalia.urbani.validator;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

public class SexValidator extends Validator {


    private final RadioGroup sex;
    private final String fieldName;
    private final int errorResId;


    public SexValidator(RadioGroup sex, TextView textError, final OnSexChangedListener listener, @StringRes int fieldId, @StringRes int errorResId) {
        super(null, textError, listener);
        this.sex = sex;
        this.errorResId = errorResId;
        this.fieldName = sex.getContext().getString(fieldId);

        // On each selection change it clears the error text once a button is checked, runs
        // validate, then fires onSexChanged.
        this.sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int selectedId) {

                if (textError != null) {
                    if (sex.getCheckedRadioButtonId() != -1) {
                        textError.setText("");
                        textError.setVisibility(View.GONE);
                    }
                }

                validate();
                listener.onSexChanged();
            }
        });
    }


    /**
     * Validator.markValid does nothing without an EditText, so this is how callers hide the error
     * text.
     */
    public void markNormal() {

        if (textError != null) {
            textError.setText("");
            textError.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isValid() {
        return sex.getCheckedRadioButtonId() != -1;
    }


    @Override
    public String getErrorString() {
        // Uses the group's context because the base's editText is null.
        Context context = sex.getContext();
        return context.getString(errorResId, fieldName);
    }


    @Override
    protected void dispose() {
        super.dispose();
        if (sex != null) {
            sex.setOnCheckedChangeListener(null);
        }
    }

}
