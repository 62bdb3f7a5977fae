package com.torsalia.urbani.utils;

import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Base64;

import com.torsalia.urbani.model.realm.Profile;
import com.torsalia.urbani.model.realm.Visit;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Orders the none entry before every other name: negative when only a is none, positive when
     * only b is, 0 when both or neither are.
     */
    public static int compareNoneFirst(String a, String b, String none) {
        return Boolean.compare(TextUtils.equals(b, none), TextUtils.equals(a, none));
    }

    public static String nullSafe(String string) {
        return string == null ? "" : string;
    }

    /**
     * Compares dotted version names part by part as numbers, so "10.9" is older than "10.18".
     * Only a part's leading digits count ("1245-dev" is 1245), and a missing part counts as 0.
     */
    public static int compareVersions(String first, String second) {
        String[] a = nullSafe(first).split("\\.");
        String[] b = nullSafe(second).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Long.compare(leadingNumber(a, i), leadingNumber(b, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static long leadingNumber(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceFirst("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * The 64-byte SHA-512 digest of the UTF-8 text, used as the Realm encryption key.
     */
    public static byte[] toSha512(String string) {
        return digest("SHA-512", string);
    }

    /**
     * Lower-case hex of the SHA-256 digest, so a user can be named in reports without the name.
     */
    public static String toSha256Str(String string) {
        StringBuilder builder = new StringBuilder();
        for (byte b : digest("SHA-256", string)) {
            builder.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    private static byte[] digest(String algorithm, String string) {
        try {
            return MessageDigest.getInstance(algorithm).digest(nullSafe(string).getBytes(UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64 text of the bytes; bytesFromString reverses it. No bytes give "".
     */
    public static String bytesToString(byte[] bytes) {
        return bytes == null ? "" : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Never null: missing or unreadable text gives an empty array.
     */
    public static byte[] bytesFromString(String string) {
        if (TextUtils.isEmpty(string)) {
            return new byte[0];
        }
        try {
            return Base64.decode(string, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Logger.w(e);
            return new byte[0];
        }
    }

    /**
     * Whole years from the birth date (milliseconds) to today, as text.
     */
    public static String getAge(long birthDate) {
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(birthDate);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH);
        int birthMonth = birth.get(Calendar.MONTH);
        if (todayMonth < birthMonth
                || (todayMonth == birthMonth && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return String.valueOf(Math.max(age, 0));
    }

    /**
     * An unknown birth date gives "".
     */
    public static String getAge(Date birthDate) {
        return birthDate == null ? "" : getAge(birthDate.getTime());
    }

    public static CharSequence html(String html) {
        return Html.fromHtml(nullSafe(html));
    }

    /**
     * The styled text without the blank lines Html adds after paragraphs.
     */
    public static SpannableStringBuilder toTrimmedSpannable(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(html(html));
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.delete(end, text.length());
    }

    public static String toTrimmedHtmlString(Editable text) {
        return text == null ? "" : Html.toHtml(text).trim();
    }

    public static String moneyString(float amount) {
        return String.format(Locale.US, "$%.2f", amount);
    }

    /**
     * Null or non-numeric text gives 0.
     */
    public static int stringToInt(String string) {
        try {
            return Integer.parseInt(nullSafe(string).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The service line form type names the visit form, e.g. "Urgent Care"; case and surrounding
     * spaces are ignored.
     */
    public static boolean visitIsUrgentCare(String formType, String urgentCareType) {
        return isFormType(formType, urgentCareType);
    }

    public static boolean visitIsNoDocumentation(String formType, String noDocumentationType) {
        return isFormType(formType, noDocumentationType);
    }

    private static boolean isFormType(String formType, String type) {
        return !TextUtils.isEmpty(formType) && formType.trim().equalsIgnoreCase(nullSafe(type).trim());
    }

    public static String getPharmacyAddress(Visit visit) {
        return getPharmacyAddress(visit.getPharmacyAddress(), visit.getPharmacyState(), visit.getPharmacyCity(),
                visit.getPharmacyZipCode());
    }

    /**
     * Street on the first line, then state, city and zip, as in the pharmacy list. Empty parts are
     * left out; all empty gives "".
     */
    public static String getPharmacyAddress(String address, String state, String city, String zip) {
        return join(",\n", address, join(" ", state, city, zip));
    }

    public static String getProfileAddress(Profile profile) {
        return getAddress(profile.getAddress1(), profile.getAddress2(), profile.getCity(), profile.getStateInfo(),
                profile.getZipCode(), profile.getCountry());
    }

    public static String getVisitAddress(Visit visit) {
        return getAddress(visit.getFacilityAddress1(), visit.getFacilityAddress2(), visit.getCity(), visit.getState(),
                visit.getZipCode(), visit.getCountry());
    }

    /**
     * "street, street 2" on the first line and "city, state zip, country" on the second.
     */
    private static String getAddress(String address1, String address2, String city, String state, String zip,
                                     String country) {
        return join("\n", join(", ", address1, address2), join(", ", join(" ", join(", ", city, state), zip), country));
    }

    private static String join(String separator, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part) && !TextUtils.isEmpty(part.trim())) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(part.trim());
            }
        }
        return builder.toString();
    }

    public static String removeHttpPrefix(String url) {
        String result = nullSafe(url);
        if (result.startsWith("https://")) {
            return result.substring("https://".length());
        }
        if (result.startsWith("http://")) {
            return result.substring("http://".length());
        }
        return result;
    }
}
