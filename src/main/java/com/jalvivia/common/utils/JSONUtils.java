/*
 * Wraps one shared Jackson ObjectMapper that writes an object as JSON text and reads a JSON object
 * into a string-keyed map; both methods pass Jackson's IOException on to the caller.
 */
package com.jalvivia.common.utils;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class JSONUtils {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static String obj2json(Object obj) throws IOException {
        return OBJECT_MAPPER.writeValueAsString(obj);
    }

    public static Map<String, Object> json2map(String json) throws IOException {
        // The anonymous TypeReference subclass keeps the generic map type at run time, so nested
        // objects come back as maps.
        return OBJECT_MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {
        });
    }
}
