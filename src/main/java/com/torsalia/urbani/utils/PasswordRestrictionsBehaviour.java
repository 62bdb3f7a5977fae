/*
 * Watches a new-password field and, after each edit, sets a check or cross drawable on a separate
 * TextView for each rule. The rules are at least 8 characters, an uppercase letter, a digit, and a
 * match with the confirmation field. When built with notSameRestriction and previousPassword, it
 * also checks that the new password differs from the previous one. Each rule is evaluated on its
 * own, so any mix of icons can show at once.
 */
package com.torsalia.urbani.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalia.urbani.R;

/**
 * подсветка ограничений на пароль
 */

public class PasswordRestrictionsBehaviour implements TextWatcher {

    private final EditText confirmPassword;
    private final TextView lengthRestriction;
    private final TextView letterRestriction;
    private final TextView digitRestriction;
    private final TextView confirmRestriction;
    private final TextView notSameRestriction;
    private final String previousPassword;

    public PasswordRestrictionsBehaviour(TextView lengthRestriction,
                                         TextView letterRestriction,
                                         TextView digitRestriction,
                                         TextView confirmRestriction,
                                         EditText confirmPassword) {
        this.lengthRestriction = lengthRestriction;
        this.letterRestriction = letterRestriction;
        this.digitRestriction = digitRestriction;
        this.confirmRestriction = confirmRestriction;
        // A null notSameRestriction is what afterTextChanged uses to skip the check against a
        // previous password.
        this.notSameRestriction = null;
        this.confirmPassword = confirmPassword;
        this.previousPassword = null;
    }

    /**
     * previousPassword is the value the new one must differ from. checkEquality shows a check when
     * the two differ and a cross when they are equal; TextUtils.equals treats two nulls as equal.
     */
    public PasswordRestrictionsBehaviour(TextView lengthRestriction,
                                         TextView letterRestriction,
                                         TextView digitRestriction,
                                         TextView confirmRestriction,
                                         TextView notSameRestriction,
                                         EditText confirmPassword,
                                         String previousPassword) {
        this.lengthRestriction = lengthRestriction;
        this.letterRestriction = letterRestriction;
        this.digitRestriction = digitRestriction;
        this.confirmRestriction = confirmRestriction;
        this.notSameRestriction = notSameRestriction;
        this.confirmPassword = confirmPassword;
        this.previousPassword = previousPassword;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
    @Override
    public void afterTextChanged(Editable editable) {
        String value = editable.toString();
        checkLength(value);
        checkLetter(value);
        checkDigit(value);
        checkConfirm(value);
        if (notSameRestriction != null) {
            checkEquality(value);
        }
    }

    private void checkEquality(String value) {
        if (!TextUtils.equals(value, previousPassword)) {
            notSameRestriction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reg_check_active, 0, 0, 0);
        }
        else {
            notSameRestriction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reg_cross, 0, 0, 0);
        }
    }

    /**
     * Passes only if some character is uppercase according to Character.isUpperCase, so "abc1"
     * fails and "aBc1" passes. Uppercase letters outside Latin also count.
     */
    private void checkLetter(String key) {
        boolean valid = false;
        for (int i = 0, len = key.length(); i < len; i++){
            char c = key.charAt(i);
            if (Character.isUpperCase(c)) {
                valid = true;
                break;
            }

        }
        if (valid) {
            letterRestriction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reg_check_active,0,0,0);
        }
        else {
            letterRestriction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reg_cross,0,0,0);
        }
    }

    private void checkDigit(String key) {
        boolean valid = false;
        for (int i = 0, len = key.length(); i < len; i++){
            char c = key.charAt(i);
            // Character.isDigit also accepts digits from other scripts, such as Arabic-Indic
            // digits.
            if (Character.isDigit(c)) {
                valid = true;
                break;
            }

        }
        if (valid) {
            digitRestriction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reg_check_active,0,0,0);
        }
        else {
            digitRestriction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reg_cross,0,0,0);

        }
    }

    private void checkLength(String key) {
        // length() counts UTF-16 units, so a character outside the Basic Multilingual Plane counts
        // as two toward the 8.
        if (key.length() >= 8) {
            lengthRestriction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reg_check_active,0,0,0);
        }
        else {
            lengthRestriction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reg_cross,0,0,0);

        }
    }

    private void checkConfirm(String key) {
        String secondPassword = confirmPassword.getText().toString();
        // While the confirmation field is empty, its icon is left as it is rather than being set
        // to a cross.
        if (!TextUtils.isEmpty(secondPassword)) {
            // The same rule applies as in PasswordConfirmBehavior.checkEquals: at least 8
            // characters and an exact, case-sensitive match.
            if (key.length() >= 8 && key.equals(secondPassword)) {
                confirmRestriction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reg_check_active,0,0,0);
            }
            else {
                confirmRestriction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reg_cross,0,0,0);
            }
        }
    }

}
