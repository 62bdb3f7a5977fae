package com.torsalia.urbani.utils;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logcat output under one tag. A message is a String.format pattern with its arguments. A message
 * that is not a pattern is still logged: arguments it has no place for are appended, so
 * d("Primus", "Received") logs "Primus Received", and a broken pattern is logged as it is.
 */
public class Logger {

    private static final String TAG = "Urbani";

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void d(Throwable throwable) {
        Log.d(TAG, String.valueOf(throwable), throwable);
    }

    public static void i(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void w(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void w(Throwable throwable) {
        Log.w(TAG, String.valueOf(throwable), throwable);
    }

    public static void e(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    private static String format(String message, Object... args) {
        if (message == null) {
            message = "null";
        }
        if (args == null || args.length == 0) {
            return message;
        }
        if (message.indexOf('%') < 0) {
            // Not a pattern: the arguments are simply joined to the message.
            StringBuilder builder = new StringBuilder(message);
            for (Object arg : args) {
                builder.append(' ').append(arg);
            }
            return builder.toString();
        }
        try {
            return String.format(Locale.US, message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }
}
