/*
 * Builds and caches Gson instances configured by API version, an internal-fields flag and
 * exclusion strategies, and renders objects to JSON with them. Each instance maps camelCase fields
 * to lower_case_with_underscores keys, skips static fields, pretty-prints, uses the Date and
 * SaleImageType adapters and, unless internal fields are wanted, handles only @Expose fields.
 * Every getGson overload and render method ends in the synchronized three-argument getGson, the
 * only code touching the cache.
 */
package com.dordanor.core.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dordanor.core.util.deserializers.SaleImageTypeDeserializer;
import com.dordanor.core.util.serializers.DateSerializer;
import com.dordanor.enums.SaleImageType;

import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GsonUtil {

    protected static Map<String, String> STATUS_OK = new HashMap<String, String>();

    static{
        STATUS_OK.put("status", "OK");
    }

    protected static Map<String, String> STATUS_ERROR = new HashMap<String, String>();

    static{
        STATUS_ERROR.put("status", "error");
    }

    private static Map<String, Gson> gsons = new HashMap<>();

    public static Gson getGson(final double version, final ExclusionStrategy... strategies){

        return getGson(version, null, strategies);

    }

    public static String renderJsonV0(final Object data){

        return renderJsonForVersion(0, data);

    }

    public static String renderJsonV2(final Object data){

        return renderJsonForVersion(2, data);

    }

    public static String renderJsonForVersion(final double version, final Object data){

        final Gson gson = getGson(version, new ExclusionStrategy[0]);

        return gson.toJson(data);

    }

    public static Gson getGson(ExclusionStrategy... strategies){

        return getGson(1, true, strategies);

    }

    public static synchronized Gson getGson(final double version, final Boolean includeInternalApiFields, final ExclusionStrategy... strategies){

        Boolean includeInternalApiFields_ = includeInternalApiFields;

        if (includeInternalApiFields == null){

            includeInternalApiFields_ = false;

        }

        // Cache key: version, internal flag and strategy class names
        String gsonName = "" + version + "_" + (includeInternalApiFields_.booleanValue() == true ? 1 : 0);

        // Keys combine the version as a double, the flag and each strategy class name: getGson()
        // gives 1.0_1 and renderJsonV2 gives 2.0_0. Two strategy objects of one class produce the
        // same key and get the same cached instance.
        if (strategies != null){

            for (ExclusionStrategy strategy : strategies){

                gsonName += "_" + strategy.getClass().getName();

            }

        }

        Gson gson = gsons.get(gsonName);

        if (gson == null){

            final GsonBuilder gsonBuilder = new GsonBuilder()
                    .registerTypeAdapter(Date.class,  new DateSerializer())
                    .registerTypeAdapter(SaleImageType.class,  new SaleImageTypeDeserializer())
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .setVersion(version)
                    .excludeFieldsWithModifiers(Modifier.STATIC);

            gsonBuilder.setPrettyPrinting();

            if (!includeInternalApiFields_){

                gsonBuilder.excludeFieldsWithoutExposeAnnotation();

            }

            if (strategies != null && strategies.length > 0) {

                gsonBuilder.setExclusionStrategies(strategies);

            }

            gson = gsonBuilder.create();
            gsons.put(gsonName, gson);

        }

        return gson;

    }

}
