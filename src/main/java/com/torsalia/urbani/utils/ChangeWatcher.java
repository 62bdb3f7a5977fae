package com.torsalia.urbani.utils;

import android.text.TextWatcher;

/**
 * TextWatcher for listeners that only care about the text after a change.
 */
public abstract class ChangeWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
