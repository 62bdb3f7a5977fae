/*
 * Builds styled time-range labels for appointments. Each method formats a start and an end Date
 * with shared static formatters and joins them with a spaced em dash. It then shrinks the last two
 * characters of each part to 70% size, so a trailing AM/PM marker reads smaller. A server
 * timestamp pattern and a check-in lead time are exposed as public constants.
 */
package com.torsalia.urbani.utils;

import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppointmentsUtils {
	/**
	 * Fixed to Locale.US so server timestamps keep ASCII digits and the same layout whatever the
	 * device locale is.
	 */
	@SuppressLint("ConstantLocale")
	public static final SimpleDateFormat dateFormatServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * 15 × 60 × 1000 = 900000 ms, which is fifteen minutes.
	 */
	public static final int SHOW_CHECK_IN_MILLIS = 15 * 60 * 1000; //(ms)

	/**
	 * The display formatters are static and shared, and SimpleDateFormat keeps mutable state while
	 * formatting, so they should only be used from one thread at a time.
	 */
	@SuppressLint("ConstantLocale")
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
	@SuppressLint("ConstantLocale")
	private static SimpleDateFormat timeFormatNoAmPm = new SimpleDateFormat("hh:mm", Locale.getDefault());
	@SuppressLint("ConstantLocale")
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMMM dd, yyyy\nhh:mm aa", Locale.getDefault());
	@SuppressLint("ConstantLocale")
	private SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());

	/**
	 * Returns null when either date is null. Otherwise 09:30 AM and 10:15 AM give "09:30 AM —
	 * 10:15 AM", with both "AM" markers at 70% size.
	 */
	public static SpannableStringBuilder getTimeFormattedString(Date startDate, Date endDate) {
		if (null == startDate || null == endDate) {
			return null;
		}

		Spannable startDateStr = new SpannableString(timeFormat.format(startDate));
		Spannable endDateStr = new SpannableString(" \u2014 " + timeFormat.format(endDate));

		SpannableStringBuilder builder = new SpannableStringBuilder();

		// The span covers the last two characters. With a two-letter marker that is the marker
		// itself, but in a locale whose marker has another length it shrinks a different part of
		// the text.
		startDateStr.setSpan(new RelativeSizeSpan(0.7f), startDateStr.length() - 2, startDateStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		endDateStr.setSpan(new RelativeSizeSpan(0.7f), endDateStr.length() - 2, endDateStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		builder.append(startDateStr);
		builder.append(endDateStr);

		return builder;
	}

	/**
	 * Same as getTimeFormattedString, except the start shows the month name, day and year on a
	 * first line and its time on a second line; the end still shows only its time.
	 */
	public static SpannableStringBuilder getDateFormattedString(Date startDate, Date endDate) {
		if (null == startDate || null == endDate) {
			return null;
		}

		Spannable startDateStr = new SpannableString(dateTimeFormat.format(startDate));
		Spannable endDateStr = new SpannableString(" \u2014 " + timeFormat.format(endDate));

		SpannableStringBuilder builder = new SpannableStringBuilder();

		startDateStr.setSpan(new RelativeSizeSpan(0.7f), startDateStr.length() - 2, startDateStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		endDateStr.setSpan(new RelativeSizeSpan(0.7f), endDateStr.length() - 2, endDateStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		builder.append(startDateStr);
		builder.append(endDateStr);

		return builder;
	}
}
