// Stand-in for the platform's common library: JSON helpers over Jackson 1.
package com.draleto.common.util;

import com.draleto.common.exceptions.ParseException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public final class JsonHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonHelper() {
    }

    public static JsonNode parse(String json) throws ParseException {
        return convertFromJson(json, JsonNode.class);
    }

    public static Object convertFromJson(String json, TypeDescriptor type) throws ParseException {
        return convertFromJson(json, Object.class);
    }

    public static <T> T convertFromJson(String json, Class<T> type) throws ParseException {
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new ParseException("Failed to parse JSON: " + e.getMessage());
        }
    }
}
