/*
 * Matches a sex string against "Male" or "Female", ignoring case; null or any other value makes
 * both checks false.
 */
package com.torsalia.urbani.presenter;

public final class SexPresenter {
    public static final String MALE = "Male";
    public static final String FEMALE = "Female";

    public static boolean isMale(final String sex) {
        return sex != null && sex.equalsIgnoreCase(MALE);
    }

    public static boolean isFemale(final String sex) {
        return sex != null && sex.equalsIgnoreCase(FEMALE);
    }

}
