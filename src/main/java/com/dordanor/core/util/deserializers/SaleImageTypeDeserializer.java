/*
 * Gson deserializer for SaleImageType: a null or JSON-null element becomes null, and any other
 * element is read as text and matched by SaleImageType.get.
 */
package com.dordanor.core.util.deserializers;

import com.dordanor.enums.SaleImageType;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads an image type by its value ("banner", "feature", ...) in any case; an unknown value gives
 * BANNER and a missing one null.
 */
public class SaleImageTypeDeserializer implements JsonDeserializer<SaleImageType> {

    @Override
    public SaleImageType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // A number or boolean primitive is turned into its text first, so the lookup always gets a
        // string.
        return SaleImageType.get(json.getAsString());
    }
}
