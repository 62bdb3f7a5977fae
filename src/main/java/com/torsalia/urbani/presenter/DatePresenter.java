/*
 * Turns a millisecond timestamp into zero-padded day, month or year strings read in GMT, so the
 * result does not depend on the device time zone. All three methods reuse one static Calendar and
 * set its time and zone before each read.
 */
package com.torsalia.urbani.presenter;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DatePresenter {

    private static final Calendar CALENDAR = Calendar.getInstance();

    public static String day(long timestamp) {
        final Calendar cal = CALENDAR;
        cal.setTimeInMillis(timestamp);
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return String.format(Locale.getDefault(), "%02d", cal.get(Calendar.DAY_OF_MONTH));
    }

    public static String month(long timestamp) {
        final Calendar cal = CALENDAR;
        cal.setTimeInMillis(timestamp);
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return String.format(Locale.getDefault(), "%02d", cal.get(Calendar.MONTH) + 1); // Calendar.MONTH is 0 to 11
    }

    public static String year(long timestamp) {
        final Calendar cal = CALENDAR;
        cal.setTimeInMillis(timestamp);
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Example: timestamp 0 gives "01" from day, "01" from month and "1970" from year.
        return String.format(Locale.getDefault(), "%04d", cal.get(Calendar.YEAR));
    }
}
