package com.meldavik.vms.util.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * JSON through the project's default mapper (see {@link ObjectMapperFactory}: only annotated
 * members are read and written), written compactly. Failures come out unchecked.
 */
public class SerializationUtils {
    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper().disable(SerializationFeature.INDENT_OUTPUT);

    private SerializationUtils() {}

    public static String serialize(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A null text gives null.
     */
    public static <T> T deserialize(Class<T> clazz, String str) {
        if (str == null) {
            return null;
        }
        try {
            return mapper.readValue(str, clazz);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Turns a value into another type through its JSON form, for example a map read from JSON
     * into the object it describes, or an object into such a map.
     */
    public static <T> T convert(Class<T> clazz, Object value) {
        return mapper.convertValue(value, clazz);
    }
}
