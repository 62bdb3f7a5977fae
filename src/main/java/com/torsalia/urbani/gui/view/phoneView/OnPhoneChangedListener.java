/*
 * Callback that receives a libphonenumber PhoneNumber each time an implementer reports a change.
 */
package com.torsalia.urbani.gui.view.phoneView;

import com.google.i18n.phonenumbers.Phonenumber;

public interface OnPhoneChangedListener {
    void onPhoneChanged(Phonenumber.PhoneNumber phoneNumber);
}
