package com.torsalia.urbani.validator;

import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.visit_wizard.CreditCardFragment;
import com.torsalia.urbani.gui.view.EditTextWithFont;

import java.util.Calendar;

/**
 * Validates a card expiry from the year field, which this validator is attached to, while reading
 * the month from a second field. It marks the month field with an error background when the date
 * has passed and restores the original background otherwise. ExpirationMonthYearValidation does
 * the same with the two fields' roles swapped.
 */
public class ExpirationYearMonthValidator  extends Validator {

    private final EditText monthEditText;
    private final int errorResId;
    private final Drawable bgDrawable;
    private final int bottomPadding;


    public ExpirationYearMonthValidator(EditTextWithFont monthEditText, EditTextWithFont yearEditText,
                                        TextView textView, CreditCardFragment creditCardFragment, @StringRes int errorResId){
        super(yearEditText, textView, creditCardFragment);
        this.monthEditText = monthEditText;
        this.errorResId = errorResId;
        // The month field's original background is kept for restoring on a valid result. The
        // padding is reapplied after each background change because the new background can replace
        // it.
        this.bgDrawable = monthEditText.getBackground();
        this.bottomPadding = monthEditText.getContext().getResources().getDimensionPixelSize(R.dimen.text_input_bottom_padding);
    }


    public ExpirationYearMonthValidator(EditTextWithFont monthEditText, EditTextWithFont yearEditText, CreditCardFragment creditCardFragment,
                                        @StringRes int errorResId){
        this(monthEditText, yearEditText, null, creditCardFragment, errorResId);
    }

    @Override
    public boolean isValid() {

        // An empty month counts as valid whatever the year holds. With a month present, an empty
        // year makes parseInt throw, so it returns false.
        if (TextUtils.isEmpty(monthEditText.getText().toString())) {
            return true;
        }

        String strTxt = editText.getText().toString().trim();
        int enteredYear = -1;
        try {
            enteredYear = Integer.parseInt(strTxt);
        } catch (NumberFormatException nfe) {
            return false;
        }

        strTxt = monthEditText.getText().toString().trim();
        int enteredMonth = -1;
        try {
            enteredMonth = Integer.parseInt(strTxt);
        } catch (NumberFormatException nfe) {
            return false;
        }
        // Calendar.MONTH is zero-based and is compared directly with the typed month. With the
        // current month being May (4), typing 5 for the current year passes and 4 fails.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        boolean result = true;

        // Two-digit comparison: if the current year's last two digits are 30, typing 30 compares
        // months, 31 or higher passes, and 29 fails.
        if (enteredYear >= (currentYear%2000)) {
            if (enteredYear==(currentYear%2000)) {
                result = enteredMonth > currentMonth;
            } else {
                result = true;
            }
        } else {
            result = false;
        }

        if (!result) {
            // The error background goes on the month field, not on the year field this validator
            // is attached to.
            monthEditText.setBackgroundResource(R.drawable.incorrect_field_bg);
            monthEditText.setPadding(0,0,0,bottomPadding);
        } else {
            monthEditText.setBackground(bgDrawable);
            monthEditText.setPadding(0,0,0,bottomPadding);
        }
        return result;
    }

    @Override
    public String getErrorString() {
        return  editText.getContext().getString(errorResId);
    }
}
