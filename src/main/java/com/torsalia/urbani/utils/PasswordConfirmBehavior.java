/*
 * Watches the password confirmation field and, after each edit, compares it with the password
 * field. It shows a check or a cross drawable at the start of the restriction TextView. Edits made
 * only to the password field do not trigger this watcher.
 */
package com.torsalia.urbani.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalia.urbani.R;

/**
 * Подсветка совпадения пароля и подтверждения
 */

public class PasswordConfirmBehavior implements TextWatcher {

    private final TextView restriction;
    private final EditText password;

    public PasswordConfirmBehavior(TextView restriction, EditText password) {
        this.restriction = restriction;
        this.password = password;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }


    @Override
    public void afterTextChanged(Editable editable) {
        checkEquals(editable.toString(), this.password.getText().toString());
    }

    /**
     * key is the confirmation text and must be non-null. The result is true only when key has at
     * least 8 characters and equals value exactly, case included. For example, "abc12345" matches
     * "abc12345", while "abc1234" fails even though it matches.
     */
    public boolean checkEquals(String key, String value) {
        boolean valid = false;
        if (key.length() >= 8
            && value != null
            && key.equals(value)) {
            valid = true;
            restriction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reg_check_active,0,0,0);
        }
        else {
            restriction.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reg_cross,0,0,0);

        }
        return valid;
    }

}
