/*
 * Gson deserializer for Double that reads the element as text; an empty string yields 0.0, and
 * anything else goes to Double.valueOf, which throws NumberFormatException on non-numeric text.
 */
package com.mellano.sds.imoc.dto;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class DoubleDeserializer implements JsonDeserializer<Double> {

    @Override
    public Double deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String str = json.getAsString();
        return str.isEmpty() == true ? 0 : Double.valueOf(str);
    }
}
