package com.torsalia.urbani.utils;

public class WordUtils {

    /**
     * Every whitespace-separated word gets an upper-case first letter and lower-case rest:
     * "start VISIT now" becomes "Start Visit Now". Null stays null.
     */
    public static String capitalizeFully(String string) {
        if (string == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(string.length());
        boolean wordStart = true;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (Character.isWhitespace(c)) {
                wordStart = true;
                builder.append(c);
            } else if (wordStart) {
                wordStart = false;
                builder.append(Character.toTitleCase(c));
            } else {
                builder.append(Character.toLowerCase(c));
            }
        }
        return builder.toString();
    }
}
