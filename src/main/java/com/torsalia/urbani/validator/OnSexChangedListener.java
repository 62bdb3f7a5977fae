/*
 * Adds the callback SexValidator fires after each selection change.
 */
package com.torsalia.urbani.validator;

public interface OnSexChangedListener extends OnInvalidFieldListener {

    void onSexChanged();

}
