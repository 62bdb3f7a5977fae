package com.torsalia.urbani.presenter;

import android.text.TextUtils;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;

/**
 * Each entry has the form "Name|Code", e.g. "California|CA". The array is read when the class is
 * first used, so the Application context must exist by then.
 */
public final class StatePresenter {

    // Name|Code
    private static final String[] states = Application.getContext().getResources().getStringArray(R.array.state_name);

    /**
     * @param stateLong name of state, e.g. "Alaska"
     * @return state short name, e.g. "AK". When not found returns {@code stateLong}
     */
    public static String stateShortOrAsIs(final String stateLong) {
        if (!TextUtils.isEmpty(stateLong)) {
            for (String state : states) {
                // This is a prefix match: a partial name returns the code of the first entry that
                // starts with it.
                if (state.startsWith(stateLong)) {
                    return state.split("\\|")[1];
                }
            }
        }
        return stateLong;
    }

    /**
     * @param stateShort state short name, e.g. "AK"
     * @return state name, e.g. "Alaska". When not found returns {@code stateShort}
     */
    public static String getStateLongOrAsIs(final String stateShort) {
        if (!TextUtils.isEmpty(stateShort)) {
            for (String state : states) {
                // The match is made on the end of the whole entry, so "CA" matches
                // "California|CA".
                if (state.endsWith(stateShort)) {
                    return state(state);
                }
            }
        }
        return stateShort;
    }

    /**
     * Splits info string by "|" delimeter to state full name
     * @param info state info name|short name. E.g. California|CA
     * @return state full name
     */
    public static String state(final String info) {
        // Null input gives null. An entry without "|" comes back whole.
        return info != null ? info.split("\\|")[0] : null;
    }

    /**
     * The input can be a code or a full name; a name match ignores case. Unlike the methods above,
     * this returns "" when nothing matches, not the input.
     */
    public static String getUsStateFullName(final String state) {
        if (!TextUtils.isEmpty(state)) {
            for (String s : states) {
                if (s.endsWith(state) || state.equalsIgnoreCase(state(s))) {
                    return state(s);
                }
            }
        }
        return "";
    }

    public static String[] getStateInfos() {
        return states;
    }
}
