/*
 * Holds one ObjectMapper for the whole process and parses JSON text into a Jackson tree through
 * it, turning parse failures into an unchecked exception.
 */
package com.jf.serialscreen.service.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 共享的 ObjectMapper
 */
public class JacksonSingleton {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * @throws IllegalArgumentException 不是合法的 JSON
     */
    public static JsonNode toTree(String json) {
        try {
            return objectMapper.readTree(json);
        } catch (JsonProcessingException e) {
            // Wrapping spares callers the checked Jackson exception, and the parse error stays
            // attached as the cause.
            throw new IllegalArgumentException(e);
        }
    }
}
