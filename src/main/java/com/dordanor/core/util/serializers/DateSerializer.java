/*
 * Gson adapter for java.util.Date in the API's timestamp format with a numeric zone offset.
 * Written dates are always rendered in UTC, while read dates honour whatever offset the text
 * carries.
 */
package com.dordanor.core.util.serializers;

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

/**
 * Reads and writes API dates as "yyyy-MM-dd'T'HH:mm:ssZ" (e.g. "2013-11-20T17:00:00+0000"). An
 * empty string is read as no date.
 */
public class DateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {

    public static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * SimpleDateFormat is not thread-safe, so each call builds its own instance instead of sharing
     * one. Locale.US keeps the digits and fields ASCII whatever the device locale is.
     */
    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // Output always ends in +0000 because the format's zone is set to UTC.
        return new JsonPrimitive(newFormat().format(src));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // Trimming means surrounding spaces never cause a parse error, and text of spaces only
        // counts as empty.
        String s = json.getAsString().trim();
        if (s.length() == 0) {
            return null;
        }
        try {
            // parse(String) stops once the pattern is matched, so trailing text after the offset
            // is accepted. A missing or malformed offset throws and is rewrapped with the text
            // that failed.
            return newFormat().parse(s);
        } catch (ParseException e) {
            throw new JsonParseException("Bad date: " + s, e);
        }
    }
}
