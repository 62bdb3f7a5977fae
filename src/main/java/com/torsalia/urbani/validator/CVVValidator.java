/*
 * Checks the CVV length against the card type typed into a second field: 4 characters for Amex,
 * matched case-insensitively, and 3 for any other type. The error message names the card type and
 * the expected length, or asks for the card type when that field is empty.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.visit_wizard.CreditCardFragment;
import com.torsalia.urbani.gui.view.EditTextWithFont;

public class CVVValidator extends Validator {

    private final EditText type;
    private final int errorResId;

    public CVVValidator(EditTextWithFont editText, EditTextWithFont type, TextView textView,
                        CreditCardFragment creditCardFragment,@StringRes int errorResId){
        super(editText, textView, creditCardFragment);
        this.errorResId = errorResId;
        this.type = type;
    }

    @Override
    public boolean isValid() {
        final int length;

        if ("Amex".equalsIgnoreCase(type.getText().toString())) {
            length =4;

        } else {
            length = 3;
        }

        // Only the trimmed length counts; the characters are not checked to be digits. An empty
        // type falls into the 3-character case.
        return editText.getText().toString().trim().length() == length;
    }

    @Override
    public String getErrorString() {
        String cardType = type.getText().toString();

        if (TextUtils.isEmpty(cardType)) {
            // With no card type entered, the generic field error is formatted with the card-type
            // label instead of the CVV message.
            return editText.getContext().getString(R.string.profile_field_error, editText.getContext().getString(R.string.card_type));
        }

        final int length;
        if ("Amex".equalsIgnoreCase(cardType)) {
            length =4;

        } else {
            length = 3;
        }

        // errorResId must take two format arguments, the type text and the length, e.g. ("Visa",
        // 3).
        return editText.getContext().getString(errorResId,cardType, length);
    }
}
