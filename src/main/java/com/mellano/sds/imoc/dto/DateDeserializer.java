/*
 * Gson deserializer that reads a date from the element's string form and hands the parsing to the
 * shared DateFormatter's ISO parse method.
 */
package com.mellano.sds.imoc.dto;

import com.mellano.sds.imoc.DateFormatter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String dateStr = json.getAsString();
        return DateFormatter.getInstance().parseIso(dateStr);
    }
}
