/*
 * Part of the stand-in of the shop's API server (see StubServer): small JSON helpers that build
 * the answers in the shapes the app's Gson beans read (lower-case names with underscores, dates as
 * "yyyy-MM-dd'T'HH:mm:ssZ" in UTC, money as numbers with two decimals).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Json {

    /** The format of the app's DateSerializer (and of API.java's request bodies). */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private Json() {
    }

    /** An object from name/value pairs; values may be null, numbers, booleans, dates, lists or JSON. */
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            j.add((String) kv[i], el(kv[i + 1]));
        }
        return j;
    }

    static JsonElement el(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof Date) {
            return new JsonPrimitive(date((Date) v));
        } else if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) {
                a.add(el(x));
            }
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** Rounds to cents, e.g. 8.2499 gives 8.25. */
    static BigDecimal money(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP);
    }

    static double round(double v) {
        return money(v).doubleValue();
    }

    /** The app posts one flat JSON object whose values are strings; anything else gives an empty map. */
    static Map<String, String> body(String text) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (text == null || text.trim().isEmpty()) {
            return m;
        }
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                    if (!en.getValue().isJsonNull()) {
                        m.put(en.getKey(), en.getValue().isJsonPrimitive() ? en.getValue().getAsString()
                                : en.getValue().toString());
                    }
                }
            }
        } catch (RuntimeException ex) {
            // not JSON: treated as no fields
        }
        return m;
    }

    /** Query strings and Stripe's form bodies: a=b&c=d, decoded. */
    static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return m;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception ex) {
                m.put(k, v);
            }
        }
        return m;
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
