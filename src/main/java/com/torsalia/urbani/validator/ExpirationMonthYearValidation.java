/*
 * Validates a card expiry from the month field, which this validator is attached to, while reading
 * the two-digit year from a second field. It marks the year field with an error background when
 * the date has passed and restores the original background otherwise. ExpirationYearMonthValidator
 * does the same with the two fields' roles swapped.
 */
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

public class ExpirationMonthYearValidation  extends Validator {

    private final EditText yearEditText;
    private final Drawable bgDrawable;
    private final int bottomPadding;
    private final int errorResId;


    public ExpirationMonthYearValidation(EditTextWithFont monthEditText, EditTextWithFont yearEditText,
                       TextView textView, CreditCardFragment creditCardFragment, @StringRes int errorResId){
        super(monthEditText, textView, creditCardFragment);
        this.yearEditText = yearEditText;
        this.errorResId = errorResId;
        // The year field's original background is captured once so a later valid result can
        // restore it. The padding is set again after every background change because a new
        // background can replace the view's padding.
        this.bgDrawable = yearEditText.getBackground();
        this.bottomPadding = yearEditText.getContext().getResources().getDimensionPixelSize(R.dimen.text_input_bottom_padding);

    }


    public ExpirationMonthYearValidation(EditTextWithFont monthEditText, EditTextWithFont yearEditText, CreditCardFragment creditCardFragment,
                                         @StringRes int errorResId){
        this(monthEditText, yearEditText, null, creditCardFragment, errorResId);
    }

    @Override
    public boolean isValid() {

        // An empty year counts as valid whatever the month holds, so a lone month passes until the
        // year is typed.
        if (TextUtils.isEmpty(yearEditText.getText().toString())) {
            return true;
        }

        String strTxt = editText.getText().toString().trim();
        int enteredMonth = -1;
        try {
            enteredMonth = Integer.parseInt(strTxt);
        } catch (NumberFormatException nfe) {
            return false;
        }

        strTxt = yearEditText.getText().toString().trim();
        int enteredYear = -1;
        try {
            enteredYear = Integer.parseInt(strTxt);
        } catch (NumberFormatException nfe) {
            return false;
        }
        // Calendar.MONTH is zero-based (January is 0) and is compared directly with the typed
        // month. With the current month being March (2), typing 3 for the current year passes and
        // 2 fails. The typed month is not range-checked.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        boolean result = true;

        // currentYear % 2000 is the year's last two digits for years 2000 to 2099. If that gives
        // 30, typing 30 falls to the month comparison, 31 passes and 29 fails.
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
            // Painting happens inside isValid, so every validation call also updates the year
            // field's look.
            yearEditText.setBackgroundResource(R.drawable.incorrect_field_bg);
            yearEditText.setPadding(0,0,0,bottomPadding);
        } else {
            yearEditText.setBackground(bgDrawable);
            yearEditText.setPadding(0,0,0,bottomPadding);
        }
        return result;
    }

    @Override
    public String getErrorString() {
        return  editText.getContext().getString(errorResId);
    }
}
