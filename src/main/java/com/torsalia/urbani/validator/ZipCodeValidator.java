/*
 * Validates a postal code field with rules that depend on whether the country is the US and
 * whether the field is required, and builds the matching localized error text. The country flag
 * and the error resource are set together in the constructor and in setUsCountry, so
 * getErrorString formats the message that fits the current rule.
 */
package com.torsalia.urbani.validator;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalia.urbani.R;

import java.util.regex.Pattern;

public class ZipCodeValidator extends Validator {

    /**
     * Five digits, optionally followed by a hyphen and four more: "12345" and "12345-6789" match,
     * while "1234" and "123456789" do not.
     */
    final static String regex = "^[0-9]{5}(?:-[0-9]{4})?$";
    public static final int US_ZIP_LENGTH = 5;
    public static final int US_MAX_ZIP_LENGTH = 9;
    public static final int NON_US_MIN_ZIP_LENGTH = 2;
    public static final int NON_US_MAX_ZIP_LENGTH = 10;

    private int errorResId;
    private boolean isUsCountry;
    private boolean isRequired;

    public ZipCodeValidator(EditText editText, TextView textError, OnInvalidFieldListener listener, boolean isUsCountry, boolean isRequired) {
        super(editText, textError, listener);
        if (isUsCountry) {
            this.errorResId = R.string.profile_zipcode_error_us;
        } else {
            this.errorResId = R.string.profile_zipcode_error_nous;
        }
        this.isUsCountry = isUsCountry;
        this.isRequired = isRequired;
    }

    public ZipCodeValidator(EditText editText, OnInvalidFieldListener listener, boolean isUsCountry, boolean isRequired) {
        // No separate error view is given, so null goes to the base class.
        this(editText, null, listener, isUsCountry, isRequired);
    }

    public void setUsCountry(boolean isUsCountry) {
        this.isUsCountry = isUsCountry;
        if (isUsCountry) {
            this.errorResId = R.string.profile_zipcode_error_us;
        } else {
            this.errorResId = R.string.profile_zipcode_error_nous;
        }
    }

    @Override
    public boolean isValid() {
        String value = editText.getText().toString();
        // && binds tighter than ||, so any one of three cases passes: an optional field left
        // empty, a non-US value of 2 to 10 characters of any kind, or a value matching the US
        // pattern, which is accepted for non-US countries too.
        return (!isRequired && TextUtils.isEmpty(value) || (!isUsCountry && value.length() >= NON_US_MIN_ZIP_LENGTH && value.length() <= NON_US_MAX_ZIP_LENGTH) || isValidZipCode(value));
    }

    @Override
    public String getErrorString() {
        if (isUsCountry) {
            // The two numbers are format arguments for the US message. US_MAX_ZIP_LENGTH appears
            // only here, not in the check itself.
            return editText.getContext().getString(errorResId, US_ZIP_LENGTH, US_MAX_ZIP_LENGTH);
        } else {
            return editText.getContext().getString(errorResId, NON_US_MIN_ZIP_LENGTH, NON_US_MAX_ZIP_LENGTH);
        }
    }

    public static boolean isValidZipCode(String zip) {
        return Pattern.matches(regex, zip);
    }
}
