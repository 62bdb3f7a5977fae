/*
 * Checks a card number's trimmed length against the card type typed into a second field. Visa
 * allows 13 or 16 characters, Master Card and Discover 16, and Amex 15. Any other type fails. The
 * error message depends on the type: a prompt for the card type when it is empty, a dedicated
 * message for Visa, and a formatted type-and-length message otherwise.
 */
package com.torsalia.urbani.validator;

import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalia.urbani.R;

public class CreditCardNumberValidator extends Validator {

    private final int errorResIdVisa;
    private final int errorResIdOther;
    private EditText type;

    public CreditCardNumberValidator(EditText editText, EditText type, TextView textView,
                               OnInvalidFieldListener  listener, @StringRes int errorResIdVisa,
                               @StringRes int errorResIdOther){
        super(editText, textView, listener);
        this.errorResIdVisa = errorResIdVisa;
        this.errorResIdOther = errorResIdOther;
        this.type = type;
    }

    @Override
    public boolean isValid() {
        // Only the length is checked; the characters, including any inner spaces, are not checked
        // to be digits.
        String strTxt = editText.getText().toString().trim();
        String typeTxt = type.getText().toString();
        boolean retVal = false;
        // Type names are matched exactly and case-sensitively. An empty or unknown type matches no
        // branch, so retVal stays false.
        if (typeTxt.equals("Visa")) {
            retVal = strTxt.length() == 13 || strTxt.length() == 16;
        }
        if (typeTxt.equals("Master Card") || typeTxt.equals("Discover")) {
            retVal = strTxt.length() == 16;
        }
        if (typeTxt.equals("Amex")) {
            retVal = strTxt.length() == 15;
        }
        return retVal;
    }

    @Override
    public String getErrorString() {
        String cardType = type.getText().toString();
        if (TextUtils.isEmpty(cardType)){
            return editText.getContext().getString(R.string.profile_field_error, editText.getContext().getString(R.string.card_type));
        }

        if (cardType.equals("Visa")) {
            // Visa gets its own message with no arguments, since two lengths are allowed.
            return editText.getContext().getString(errorResIdVisa);
        }
        // Any type other than Amex gets 16 here, e.g. "Discover" formats errorResIdOther with
        // ("Discover", 16).
        int length = cardType.equals("Amex") ? 15 : 16;

        return editText.getContext().getString(errorResIdOther, cardType, length);
    }
}
