/*
 * Adds the date callback the month validators fire after a passing focus-loss check.
 */
package com.torsalia.urbani.validator;

import android.widget.EditText;

public interface OnDateChangedListener extends OnSexChangedListener {

    void onDateChanged(EditText editText);

}
