/*
 * Checks a phone field either through a CountryCodePicker's full-number check or, without one, by
 * counting digits; a field built as optional also passes when blank. The message is the given
 * string, or a default resource when that string is empty.
 */
package com.torsalia.urbani.validator;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.hbb20.CountryCodePicker;

public class PhoneValidator extends Validator {

    private final String error;
    private CountryCodePicker countryCodePicker;
    /**
     * True by default; only the constructor that takes the flag can make the field optional.
     */
    private boolean isRequired = true;

    public PhoneValidator(EditText editText, TextView textError, OnInvalidFieldListener listener, String error) {
        super(editText, textError, listener);
        this.error = error;
    }

    public PhoneValidator(CountryCodePicker codePicker, EditText editText, TextView textError, OnInvalidFieldListener listener, String error, boolean isRequired) {
        super(editText, textError, listener);
        this.error = error;
        this.isRequired = isRequired;
        countryCodePicker = codePicker;
    }

    public PhoneValidator(CountryCodePicker codePicker, EditText editText, TextView textError, OnInvalidFieldListener listener, String error) {
        super(editText, textError, listener);
        this.error = error;
        countryCodePicker = codePicker;
    }


    /**
     * Passes no error view, so failures reach listener.onFieldInvalid.
     */
    public PhoneValidator(EditText editText, OnInvalidFieldListener listener, String error) {
        this(editText, null, listener, error);
    }


    @Override
    public boolean isValid() {

        // An optional field left blank is accepted.
        if (!isRequired && TextUtils.isEmpty(editText.getText().toString().trim())) {
            return true;
        }

        // Otherwise, with a picker, only its full-number check decides; the digit count below is not used.
        if (countryCodePicker != null) {
            return countryCodePicker.isValidFullNumber();
        }

        // Separators are ignored: "+1 (555) 123-4567" has 11 digits and passes the 7-digit
        // minimum, while "555-12" has 5 and fails.
        String value = editText.getText().toString();
        int digitCount = 0;

        int len = value.length();
        for (int i = 0; i < len; i++) {
            if (Character.isDigit(value.charAt(i))) {
                digitCount++;
            }
        }

        return digitCount >= 7;
    }


    @Override
    public String getErrorString() {
        Context context = editText.getContext();

        // A null or empty message falls back to the phone_error resource.
        return TextUtils.isEmpty(error) ? context.getString(R.string.phone_error) : error;
    }
}
