/*
 * Validates a coupon code field. Any non-empty trimmed code passes. An empty code fails unless a
 * radio group was supplied and its checked button is coupon_no. The constructors differ only in
 * whether a label TextView is passed, whether the field name comes from a resource or a literal
 * string, and whether a radio group is given.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torsalia.urbani.R;

public class CouponValidator extends Validator {

    private final int errorResId;
    private final RadioGroup radioGroup;
    private final String fieldName;

    public CouponValidator(EditText editText, OnInvalidFieldListener listener,
                                   @StringRes int fieldId, @StringRes int errorResId){
        super(editText, listener);
        this.errorResId = errorResId;
        // The field name is resolved once, here, and is later formatted into the error message.
        this.fieldName = editText.getContext().getString(fieldId);
        radioGroup = null;
    }

    public CouponValidator(EditText editText, TextView textView, OnInvalidFieldListener listener,
                           @StringRes int fieldId, @StringRes int errorResId){
        super(editText, textView, listener);
        this.errorResId = errorResId;
        this.fieldName = editText.getContext().getString(fieldId);
        this.radioGroup = null;
    }

    public CouponValidator(EditText editText, TextView textView, OnInvalidFieldListener listener,
                           String fieldName, @StringRes int errorResId){
        super(editText, textView, listener);
        this.errorResId = errorResId;
        this.fieldName = fieldName;
        this.radioGroup = null;
    }

    public CouponValidator(EditText editText, TextView textView, OnInvalidFieldListener listener,
                           @StringRes int fieldId, @StringRes int errorResId, RadioGroup radioGroup) {
        super(editText, textView, listener);
        this.errorResId = errorResId;
        this.fieldName = editText.getContext().getString(fieldId);
        this.radioGroup = radioGroup;
    }

    @Override
    public boolean isValid() {
        final String code = editText.getText().toString().trim();
        boolean isValid = true;

        // The code was trimmed above, so whitespace-only input counts as empty.
        if (TextUtils.isEmpty(code)) {
            if (radioGroup == null) {
                return false;
            }
            // With nothing checked, getCheckedRadioButtonId returns -1, which is not coupon_no, so
            // an empty code fails.
            if (radioGroup.getCheckedRadioButtonId() != R.id.coupon_no) {
                isValid = false;

            }

        }

        return isValid;
    }

    @Override
    public String getErrorString() {
        // errorResId is formatted with the field name as its single argument.
        return editText.getContext().getString(errorResId, fieldName);
    }
}
