/*
 * Converts java.util.Date values to and from JSON strings for Gson. Reading tries the pattern
 * yyyy-MM-dd HH:mm:ss first, then MM/dd/yyyy HH:mm:ss, both in GMT. An empty or unmatched string
 * becomes null. Writing always uses the slash pattern in GMT, and a null date becomes an empty
 * string. Both formatters are fields kept by each adapter instance and reused on every call, and
 * each call sets their time zone again before use.
 */
package com.torsalia.urbani.web.json;

import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    private final SimpleDateFormat slashDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    private final SimpleDateFormat dashDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String jsonString = json.getAsString();
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        } else {
            // The zone is set before every parse, so both patterns read wall-clock times as GMT.
            dashDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            slashDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                // A slash-form string fails this dash pattern with a ParseException and falls
                // through to the slash pattern.
                return dashDateFormat.parse(jsonString);
            } catch (ParseException e) {
                try {
                    return slashDateFormat.parse(jsonString);
                } catch (ParseException e1) {
                    // Neither pattern matched, so the date becomes null instead of failing the
                    // whole Gson parse.
                    return null;
                }
            }
        }
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null) {
            // An empty string is written so that deserialize reads it back as null.
            return new JsonPrimitive("");
        } else {
            // Written in GMT, as deserialize reads it, whatever ran before.
            slashDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return new JsonPrimitive(slashDateFormat.format(src));
        }
    }
}
