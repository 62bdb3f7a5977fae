/*
 * onFieldInvalid returns whether the error was handled; Validator.validate(Collection) then stops
 * notifying later fields.
 */
package com.torsalia.urbani.validator;

public interface OnInvalidFieldListener {

    boolean onFieldInvalid(String error);

    void onFieldValid();

}
