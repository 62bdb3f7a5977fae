/*
 * Callback for phone number changes, as raw text or a parsed libphonenumber object.
 */
package com.hbb20;

import com.google.i18n.phonenumbers.Phonenumber;

public interface OnPhoneChangedListener {
    void onPhoneChanged(String phoneNumber);
    void onPhoneChanged(Phonenumber.PhoneNumber phonenumber);
}
